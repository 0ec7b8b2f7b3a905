/*
 * Stretches the histogram of each plane of a short-valued image into 0..255. stretch builds
 * per-plane histograms and drops descarte per mille of the pixels from each end to find a range
 * left..right. It then either maps linearly over that range or, in grey-world mode, maps the
 * median to mid-grey with separate linear pieces below and above it. computePixel can replace each
 * value by a weighted average with its four neighbours, and both the grey-world histogram and the
 * mapping use it. main parses options, loads the input, runs stretch and saves salida.
 */
package edu.pelnevan.image;

import java.io.File;

public class ACS {
    boolean useVicinity;
    boolean greyWorld=true;
    /**
     * Share of the pixels, in thousandths, that is trimmed from each end of the histogram.
     */
    int descarte;
    ImageMatrix image;
    ImageMatrix salida;

    public ACS(ImageMatrix image, int descarte, boolean useVicinity, boolean greyWorld) {
        this.image = image;
        this.descarte=descarte;
        this.useVicinity=useVicinity;
        this.greyWorld=greyWorld;
    }
    
    /**
     * The weights in computePixel add up to 8: 4 for the centre plus 2 per axis.
     */
    public static double PIXEL_TOTAL_WEIGHT=8;
    /**
     * The centre counts 4 and each axis 2, either both neighbours once or, at a border, the single
     * neighbour twice; centre 100, up 80, down 120, left 90, right 110 gives (400+200+200)/8=100.
     */
    public double computePixel(ImageMatrix image, int k, int j, int i, short pixelValue) {
        if (!useVicinity)
            return pixelValue;
        int newValue = pixelValue << 2;
        if (j > 0)
            if (j < image.height - 1)
                newValue += image.imageData[k][j - 1][i]
                        + image.imageData[k][j + 1][i];
            else
                newValue += image.imageData[k][j - 1][i] << 1;
        else
            newValue += image.imageData[k][j + 1][i] << 1;
        if (i > 0)
            if (i < image.width - 1)
                newValue += image.imageData[k][j][i - 1]
                        + image.imageData[k][j][i + 1];
            else
                newValue += image.imageData[k][j][i - 1] << 1;
        else
            newValue += image.imageData[k][j][i + 1] << 1;

        return newValue / PIXEL_TOTAL_WEIGHT;
    }
        
    public void stretch() {
        salida= image.newSameSize();
        // With the neighbourhood, values range up to 256*8, so 2048 buckets hold the
        // histogram scaled by PIXEL_TOTAL_WEIGHT.
        int pixValues=256,bucketSize = (useVicinity) ? (int) (pixValues * PIXEL_TOTAL_WEIGHT) : pixValues;
        // Indexed as [plane][bucket].
        final int [][] histograma=new int[image.planes][bucketSize];
        System.out.println("Calculando histograma");
        image.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {            
            public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue) {
                // In this case the bucket is the undivided weighted sum (0..2047 for 0..255
                // inputs); otherwise the raw value is counted, even when the neighbourhood is
                // enabled.
                if (greyWorld && useVicinity)
                    histograma[k][(int) (PIXEL_TOTAL_WEIGHT * computePixel(image,k,j,i,pixelValue))]++;
                else                
                histograma[k][pixelValue]++;
            }                    
        });
        
        int totalPixels=image.width*image.height;
        // For example, 1000x1000 pixels with descarte 10 gives 10000 pixels trimmed at each end.
        int pixelsFuera=(int)(totalPixels*(descarte/1000.0));
        System.out.println("Total "+totalPixels+" - descarte: "+pixelsFuera);
        // These arrays have room for at most three planes.
        int [] left=new int[3],right=new int[3],rango=new int [3],greyWorldMedian=new int[3];
        for (int k=0; k<image.planes; k++) {
            System.out.println("Calculando rango plano "+k);
            left[k]=0;
            right[k]=bucketSize-1;
            // The post-increment overshoots, so the decrement below steps back to the bucket where
            // the running count first reaches pixelsFuera; counts 5,7 with pixelsFuera 10 stop at
            // 2 and end at 1. With pixelsFuera 0 nothing moves and left stays 0.
            for(int sum=0; sum<pixelsFuera; )sum+=histograma[k][left[k]++];
            if (left[k]>0) left[k]--;
            for(int sum=0; sum<pixelsFuera; )sum+=histograma[k][right[k]--];
            if (right[k]<bucketSize-1) right[k]++;
            rango[k]=right[k]-left[k];
            System.out.println("Rango: "+left[k]+" - "+right[k]+" => "+rango[k]);                
            //mitad de los pixels
            if (greyWorld) {
                int greyWorldPixels=(totalPixels>>1);
                greyWorldMedian[k]=0;
                // There is no step back here, so the index ends just after the bucket where the
                // running count reaches half the pixels.
                for(int sum=0; sum<greyWorldPixels; )sum+=histograma[k][greyWorldMedian[k]++];
                System.out.println("Median: "+greyWorldMedian[k]);                
            }
        }
                
        image.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {            
            public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue) {

                if (greyWorld) {
                    //grey world
                    double kgreyWorldMedian=greyWorldMedian[k]/(bucketSize/256.0),kleft=left[k]/(bucketSize/256.0),kright = right[k]/(bucketSize/256.0);
                    double curPixel=computePixel(image,k,j,i,pixelValue);
                    // Values below the median map left..median to 0..0.5, and the rest map
                    // median..right to 0.5..1; with left 20, median 100 and right 220, the value
                    // 60 gives 0.25 → 63 and 160 gives 0.75 → 191.
                    if (curPixel<kgreyWorldMedian)
                        curPixel = (curPixel-kleft)/(kgreyWorldMedian-kleft)/2;
                    else
                        curPixel = 1-0.5*((kright-curPixel)/(kright-kgreyWorldMedian));
                    // The cast truncates, and values outside left..right land beyond 0..1 and are
                    // clamped.
                    short newPixel = (short)(255*curPixel);                    
                    salida.imageData[k][j][i]=(newPixel<0)?0:(newPixel>255)?255:newPixel;
                }
                else {
                    //aplicar formula normal
                    short newPixel = (short)(255.0*(computePixel(image,k,j,i,pixelValue)-left[k])/rango[k]);
                    salida.imageData[k][j][i]=(newPixel<0)?0:(newPixel>255)?255:newPixel;
                }                
            }                    
        });
    }    
    
    public static void main(String args[]) {
        try {
            System.out.println("ACS v1.0, (u)2011 Pablo Rivera");
            System.out.println();
            // The default of 10 per mille trims 1% from each end.
            int descarte = 10;       
            boolean isBatch=false, useVicinity=false, greyWorld=true;

            //procesar argumentos
            int curArg=0;
            for (; curArg<args.length && args[curArg].startsWith("-"); curArg++) {
                String arg=args[curArg].toLowerCase();
                if (arg.startsWith("-p")) {
                    descarte=Integer.parseInt(arg.substring(2));
                }
                else if (arg.equals("-r")) {
                    useVicinity=true;
                }
                else if (arg.equals("-b")) {
                    isBatch=true;
                }
                else if (arg.equals("-ng")) {
                    greyWorld=false;
                }
                else {
                    System.out.println("ERROR procesando argumento:"+arg);                    
                }
            }
            // Input and output names must follow the options; extra arguments are ignored.
            if (curArg > args.length-2) {
                System.out.println("USO: edu.pelnevan.image.ACS [argumentos] ImagenEntrada ImagenSalida");
                System.out.println("\nArgumentos:");                
                System.out.println("\t-pNN  descartar NN por mil del histograma para encontrar rango");
                System.out.println("\t-r    utilizar vecindario para cada pixel");
                System.out.println("\t-ng   no usar modo 'grey world'");
                System.out.println("\t-b    indica modo batch (no muestra las imagenes)");
                System.out.println("\nValores por defecto: -p10 \n\n");
                System.exit(1);
            }
            
            //leer argumentos
            final String nomIn = args[curArg], nomOut = args[curArg+1];
            System.out.println("Archivo de entrada: "+nomIn);
            System.out.println("Archivo de salida: "+nomOut);
            System.out.println();
            if (!(new File(nomIn)).exists()) {
                System.out.println("No existe el archivo de entrada: "+nomIn);
                System.exit(1);
            }
            
            ImageMatrix imageIn = new ImageMatrix(nomIn);
            if (!isBatch) imageIn.showImage("Entrada");
            System.out.println("Tamaño imagen entrada: "+imageIn.width+" x "+imageIn.height);
            
            ACS acs = new ACS(imageIn,descarte,useVicinity,greyWorld);
            acs.stretch();
            if (!isBatch) acs.salida.showImage("Resultado ACS");

            PxMImage.saveAs(acs.salida, nomOut);            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }
}
