/*
 * Computes an ACE-style colour correction in two passes. calcularRC fills RC for each plane and
 * pixel with a distance-weighted average of a contrast function r, applied to the differences with
 * the other pixels in a square window. calcularOC then rescales RC plane by plane into 0..255
 * shorts in OC. calcularRC must run before calcularOC, because OC takes its size and values from
 * RC. main parses options that choose r, d, the window half-size and batch mode, loads the input,
 * runs both passes and writes OC to the output file.
 */
package edu.pelnevan.image;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

public class ACE {
    /**
     * Selects the BigDecimal accumulation path in calcularRC; while it is false, the plain double
     * sums are used.
     */
    boolean USE_BIG_DECIMAL=false;
    boolean USE_ALL_IMAGE = true;
    /**
     * With USE_ALL_IMAGE true, both half-sizes default to 5000, so in images up to that size every
     * pixel is compared with the whole plane and the pass grows quadratically with pixel count.
     */
    int SIZE_X = USE_ALL_IMAGE?5000:200;
    int SIZE_Y = USE_ALL_IMAGE?5000:200;
    ImageMatrixFP image;
    /**
     * RC holds the raw double results of calcularRC and OC the clamped 0..255 output of
     * calcularOC; both stay null until their method has run.
     */
    ImageMatrixFP RC;
    ImageMatrix OC;
    FunctionR r;
    FunctionD d;
    
    
    public ACE(ImageMatrixFP image, FunctionR r, FunctionD d) {
        this.image = image;
        this.r = r;
        this.d = d;
    }
    
    /**
     * radio replaces both window half-sizes; main always builds ACE through this constructor,
     * passing 5000 unless -pNNN is given.
     */
    public ACE(ImageMatrixFP image, FunctionR r, FunctionD d, int radio) {
        this.image = image;
        this.r = r;
        this.d = d;
        SIZE_X=radio;
        SIZE_Y=radio;
    }
    
    /** Calcula Rc para una imagen dada
     */
    public void calcularRC() {
        System.out.println("Aplicando ajuste cromatico/espacial");
        RC= image.newSameSize();
        final MathContext context = MathContext.DECIMAL128;
        // rMax is converted to BigDecimal once here, while the double path calls r.rMax() again
        // for every neighbour.
        final BigDecimal rMax = new BigDecimal(r.rMax(),context);
        // Results go into the separate RC matrix, so every pixel is compared with the original
        // input values rather than with already corrected ones.
        image.iterate(ImageMatrixFP.ITERATE_RASTER, new PixelIteratorFP() {
            public void processPixel(ImageMatrixFP image, int k, int j, int i, double pixelValue) {
                double sumJ = 0, divJ = 0;
                BigDecimal bsumJ = BigDecimal.ZERO, bdivJ = BigDecimal.ZERO;
                // The window spans rows j-SIZE_Y up to j+SIZE_Y-1, and columns likewise, clipped
                // to the image; with SIZE 1 at i=2, j=0 in a 10-wide image this gives row 0 and
                // columns 1..2, leaving the single neighbour (1,0) once the centre is skipped.
                int fromY = j-SIZE_Y, toY= j+SIZE_Y, fromX=i-SIZE_X, toX=i+SIZE_X;

                if (fromY<0) fromY=0; if (toY>image.height) toY=image.height;
                if (fromX<0) fromX=0; if (toX>image.width) toX=image.width;
                
                for (int jj=fromY; jj<toY; jj++) {
                    for (int ji=fromX; ji<toX; ji++) {
                        // Skipping the centre pixel avoids the zero distance that EuclideanD
                        // returns for identical points.
                        if (jj==j && ji==i) continue;
                        final double jpixelValue = image.imageData[k][jj][ji];
                        final double dpj=d.d(i, j, ji, jj);
                        if (USE_BIG_DECIMAL) {
                            final BigDecimal bdpj = new BigDecimal(dpj,context);
                            // Here r's result enters BigDecimal exactly, without the context, and
                            // only the divisions are rounded to DECIMAL128.
                            bsumJ=bsumJ.add(new BigDecimal(r.r(pixelValue - jpixelValue)).divide(bdpj,context));
                            bdivJ=bdivJ.add(rMax.divide(bdpj,context));                            
                        }
                        else {
                            // Each neighbour adds r(p-q)/d to the numerator and rMax/d to the
                            // denominator, so the final ratio is the 1/d-weighted mean of
                            // r(p-q)/rMax, with closer pixels counting more.
                            sumJ+=r.r(pixelValue-jpixelValue)/dpj;
                            divJ+=r.rMax()/dpj;
                        }
                    }
                }
                
                if (USE_BIG_DECIMAL) {
                    RC.imageData[k][j][i]=bsumJ.divide(bdivJ,context).doubleValue();
                }
                else {
                    RC.imageData[k][j][i]=sumJ/divJ;                
                }        
                
                // The carriage return keeps the progress on one console line, overwritten for each
                // pixel with its plane and row.
                System.out.print(k +": ("+j+")" + "    \r");
            }                    
        });        
    }
    
    /** obtener OC = 127.5[1+RC/Mc]
     */
    public void calcularOC() {
        //calcular Mc
        OC=new ImageMatrix(RC.planes,RC.width, RC.height);
        boolean INDEPENDENT=true;
        // max and min start at the extreme doubles, so the first value read replaces both.
        double max=-Double.MAX_VALUE, min=Double.MAX_VALUE,Mc,mc;
        
        for (int k=0; k<RC.planes; k++) {
            for (int j=0; j<RC.height; j++) {
                for (int i=0; i<RC.width; i++) {
                    if (RC.imageData[k][j][i]>max) max=RC.imageData[k][j][i];
                    if (RC.imageData[k][j][i]<min) min=RC.imageData[k][j][i];
                }
            }

            if (INDEPENDENT) {
                // This branch uses only Mc: 127.5+127.5*RC/Mc maps RC=Mc to 255, RC=0 to
                // round(127.5)=128 and RC=-Mc to 0, and values below -Mc are clamped to 0.
                Mc=max; mc=min;
                double sc=(255.0)/(Mc-mc);
                for (int j=0; j<RC.height; j++) {
                    for (int i=0; i<RC.width; i++) {
                        short pixelValue = (short)Math.round(127.5+127.5* (RC.imageData[k][j][i])/Mc); 
                        if (pixelValue <0) pixelValue=0;
                        else if (pixelValue>255) pixelValue=255;
                        OC.imageData[k][j][i] = pixelValue;
                    }
                }                                
                // The extremes are reset so that the next plane is scaled by its own maximum.
                max=-Double.MAX_VALUE; min=Double.MAX_VALUE;                
            }
        }
 
        // With INDEPENDENT false, the extremes are collected over all planes and one scale of
        // 255/(Mc-mc) is applied around 127.5.
        if (!INDEPENDENT) {
            Mc=max; mc=min;
            double sc=255.0/(Mc-mc);
            for (int k=0; k<RC.planes; k++) 
                for (int j=0; j<RC.height; j++) {
                    for (int i=0; i<RC.width; i++) {
                        short pixelValue = (short)Math.round(127.5+sc*(RC.imageData[k][j][i]));
                        if (pixelValue <0) pixelValue=0;
                        else if (pixelValue>255) pixelValue=255;
                        OC.imageData[k][j][i] = pixelValue;
                    }
                }
                
        }
    }
    
    public static void main(String args[]) {
        try {
            System.out.println("ACE v1.0, (u)2011 Pablo Rivera");
            System.out.println();
            FunctionR funcR = new SlopeR(5);
            FunctionD funcD = new EuclideanD();
            int radio=5000;
            boolean isBatch=false;

            //procesar argumentos
            int curArg=0;
            // Options are read until the first argument that does not start with '-', lowercased;
            // an unknown one prints an error and parsing continues.
            for (; curArg<args.length && args[curArg].startsWith("-"); curArg++) {
                String arg=args[curArg].toLowerCase();
                if (arg.startsWith("-p")) {
                    // Any option beginning with -p sets the half-size; a non-numeric suffix throws
                    // NumberFormatException, which the catch at the end of main reports.
                    radio=Integer.parseInt(arg.substring(2));
                }
                else if (arg.equals("-rs")) {
                    funcR=new SignumR();
                }
                else if (arg.equals("-rl")) {
                    funcR=new LinearR();
                }
                else if (arg.startsWith("-rsl")) {
                    // Only -rsl prefixes reach this branch, since -rs and -rl are matched exactly
                    // above; -rsl5 gives SlopeR(5).
                    funcR=new SlopeR(Integer.parseInt(arg.substring(4)));
                }
                else if (arg.equals("-de")) {
                    funcD = new EuclideanD();
                }
                else if (arg.equals("-dm")) {
                    funcD=new ManhattanD();                
                }
                else if (arg.equals("-dmax")) {
                    funcD=new MaximumD();
                }
                else if (arg.equals("-b")) {
                    isBatch=true;
                }
                else {
                    System.out.println("ERROR procesando argumento:"+arg);                    
                }
            }
            // At least two non-option arguments, input then output, must remain; any further ones
            // are ignored.
            if (curArg > args.length-2) {
                System.out.println("USO: edu.pelnevan.image.ACE [argumentos] ImagenEntrada ImagenSalida");
                System.out.println("\nArgumentos:");                
                System.out.println("\t-pNNN  utilizar NNN pixels de lado para el conjunto");
                System.out.println("\t-r{s|l|slNN}  indica la funcion R: s=signo, l=lineal, slNN=slope con pendiente NN");
                System.out.println("\t-d{e|m|max}  indica la funcion de distancia: e=euclidea, m=Manhattan, max=Maximum");
                System.out.println("\t-b   indica modo batch (no muestra las imagenes)");
                System.out.println("\nValores por defecto: r=slope(5) y d=euclidea\n\n");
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
            
            ImageMatrixFP imageIn = new ImageMatrixFP(nomIn);
            if (!isBatch) imageIn.showImage("Entrada");
            System.out.println("Tamaño imagen entrada: "+imageIn.width+" x "+imageIn.height);
            
            ACE ace = new ACE(imageIn,funcR,funcD,radio);
            // RC must be computed before calcularOC runs, because that method reads it.
            ace.calcularRC();
            if (!isBatch) ace.RC.showImage("Rc");
            ace.calcularOC();
            if (!isBatch) ace.OC.showImage("Resultado ACE");

            PxMImage.saveAs(ace.OC, nomOut);            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }
}
