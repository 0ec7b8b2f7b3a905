package edu.pelnevan.image;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Clase de manejo de operaciones simples de imagenes.
 *
 * Hay metodos para mezclar imagenes, hacerlas cuadradas, reducir,
 * escalar e intercambiar bloques.
 *
 */
public class ImageOperations {

    /**
     * Reduce las imagenes al mismo tamaño y
     * las mezcla. Las columnas cuya posicion relativa es menor que ratio
     * se toman de inImage2 y el resto de inImage1.
     * Ademas se intercambian los bloques inferior izquierdo e inferior derecho.
     *
     * @param inImage1 la primera imagen.
     * @param inImage2 la segunda imagen.
     * @param scaleFactor la proporcion de tamaño de la imagen resultante.
     * @param ratio la posicion relativa del corte entre las dos imagenes.
     * @return una imagen mezcla de inImage1 e inImage2.
     */
    public static ImageMatrix mixImages(ImageMatrix inImage1, ImageMatrix inImage2, int scaleFactor, final double ratio) {
        // Each input is scaled down, then cropped to the largest power-of-two square, keeping its
        // color planes.
        ImageMatrix image1 = assureSquaredSize(scaleDown(inImage1, scaleFactor), false);
        ImageMatrix image2 = assureSquaredSize(scaleDown(inImage2, scaleFactor), false);

        // assertar que las imagenes sean del mismo tamaño...
        if (image1.width != image2.width || image1.height != image2.height || image1.planes != image2.planes)
            throw new IllegalArgumentException("Las imagenes no son de size compatible");

        ImageMatrix imageMixed = image1.newSameSize();
        imageMixed.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {
            public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue) {
                // Columns with i/width below ratio come from image2, the rest from image1;
                // example: width 8, ratio 0.5 takes columns 0..3 from image2.
                image.imageData[k][j][i] = ((double) i / image.width >= ratio ? image1.imageData[k][j][i] : image2.imageData[k][j][i]);
            }
        });

        // Invertir bloques !
        // Inferior izquierdo con inferior derecho.
        swapBlock(imageMixed, new Rectangle(0, imageMixed.height / 2, imageMixed.width / 2, imageMixed.height / 2), new Point(imageMixed.width / 2, imageMixed.height / 2));

        // The bottom-left and bottom-right quarters have been swapped.
        return imageMixed;
    }

    /**
     * Hace una imagen cuadrada <b>por defecto a grises!</b>.
     */
    public static ImageMatrix assureSquaredSize(ImageMatrix image) {
        // The single-argument form always also converts to gray.
        return assureSquaredSize(image, true);
    }

    /**
     * Hace una imagen cuadrada.
     */
    public static ImageMatrix assureSquaredSize(ImageMatrix image, boolean setGrayscale) {
        // grises por defecto en color y siempre cuadrado en tamaño
        if (setGrayscale && image.planes != 1) {
            ImageMatrix temp = new ImageMatrix(1, image.width, image.height);

            // convertir a una imagen en escala de grises realizando un promedio...
            // hay otras formas mas complejas de convertir, esto es lo mas rapido...
            for (int j = 0; j < image.height; j++)
                for (int i = 0; i < image.width; i++) {
                    // Planes are summed in an int, so short values cannot overflow.
                    int sum = 0;
                    for (int k = 0; k < image.planes; k++)
                        sum += image.imageData[k][j][i];

                    // Integer division rounds the average down.
                    temp.imageData[0][j][i] = (short) (sum / image.planes);
                }
            image = temp;
        }

        // The largest power of two not above the smaller side; example: 300x200 gives 128.
        int size = (int) Math.pow(2, (int) (Math.log(Math.min(image.width, image.height)) / Math.log(2)));

        // si ya es cuadrada y de un tamaño que se aguanta...
        if (image.width == image.height && image.width == size)
            return image;

        // crear la nueva imagen a procesar
        final ImageMatrix temp = new ImageMatrix(image.planes, size, size);
        // Copied into a final local so the iterator can read it.
        final ImageMatrix im = image;

        // copiar la esquina superior izquierda
        temp.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {
            public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue) {
                // Only the top-left size by size corner is kept; the rest is dropped.
                temp.imageData[k][j][i] = im.imageData[k][j][i];
            }
        });

        // A new image; the input is left unchanged.
        return temp;
    }

    /**
     * Intercambie dos bloques de valores.
     */
    public static void swapBlock(ImageMatrix image, Rectangle from, Point to) {
        // limitar al tamaño de las imagenes
        from.width = Math.min(from.width, image.width - from.x);
        // The block is shrunk so both the source and the target rectangles fit in the image.
        from.width = Math.min(from.width, image.width - to.x);
        from.height = Math.min(from.height, image.height - from.y);
        from.height = Math.min(from.height, image.height - to.y);

        // Overlapping rectangles give mixed results, since swaps in place can read cells already
        // written.
        for (int k = 0; k < image.planes; k++)
            for (int j = 0; j < from.height; j++)
                for (int i = 0; i < from.width; i++) {
                    // guardar el valor del destino
                    short tempValue = image.imageData[k][to.y + j][to.x + i];

                    // e intercambiar from y to
                    image.imageData[k][to.y + j][to.x + i] = image.imageData[k][from.y + j][from.x + i];
                    // Modifies both the image and the passed Rectangle.
                    image.imageData[k][from.y + j][from.x + i] = tempValue;
                }
    }

    /**
     * Copia un bloque a otra posicion de la imagen.
     */
    public static void copyBlock(ImageMatrix source, ImageMatrix dest, Rectangle from, Point to) {
        // limitar el bloque a la imagen
        from.width = Math.min(from.width, source.width - from.x);
        // Clips against both images; the caller's Rectangle is modified.
        from.width = Math.min(from.width, dest.width - to.x);
        from.height = Math.min(from.height, source.height - from.y);
        from.height = Math.min(from.height, dest.height - to.y);

        // Loops over the source planes, so dest needs at least as many planes.
        for (int k = 0; k < source.planes; k++)
            for (int j = 0; j < from.height; j++)
                for (int i = 0; i < from.width; i++)
                    dest.imageData[k][to.y + j][to.x + i] = source.imageData[k][from.y + j][from.x + i];
    }

    /**
     * Devuelve una copia de la imagen.
     */
    public static ImageMatrix copyImage(ImageMatrix image) {
        // Deep copy: each sample goes into a new array.
        ImageMatrix outImage = new ImageMatrix(image.planes, image.width, image.height);

        for (int k = 0; k < image.planes; k++)
            for (int j = 0; j < image.height; j++)
                for (int i = 0; i < image.width; i++)
                    outImage.imageData[k][j][i] = image.imageData[k][j][i];

        return outImage;
    }

    /**
     * Copiar algunos pixels de una imagen a otra.
     */
    public static void copyImage(ImageMatrix source, ImageMatrix dest) {
        // se copia segun las dimensiones de source
        for (int k = 0; k < source.planes; k++)
            for (int j = 0; j < source.height; j++)
                for (int i = 0; i < source.width; i++)
                    dest.imageData[k][j][i] = source.imageData[k][j][i];
    }

    /**
     * Copiar el plano indicado de la imagen.
     */
    public static void copyPlane(ImageMatrix source, int sourcePlane, ImageMatrix dest, int destPlane) {
        // Iterates over the source dimensions; dest must be at least that large.
        for (int j = 0; j < source.height; j++)
            for (int i = 0; i < source.width; i++)
                dest.imageData[destPlane][j][i] = source.imageData[sourcePlane][j][i];
    }

    /**
     * Usa el vecino mas proximo para escalar una imagen o un bloque.
     */
    public static ImageMatrix scaleUp(ImageMatrix image, int scaleFactor) {
        // The factor is a level count, not a multiplier: factor 3 doubles twice, giving 4x. Values
        // of 1 or less return the same instance.
        if (scaleFactor > 1) {
            // Each source pixel is repeated over a 2^lev by 2^lev block.
            final int lev = scaleFactor - 1;
            final ImageMatrix processImage = new ImageMatrix(image.planes, image.width << lev, image.height << lev);

            processImage.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {
                public void processPixel(ImageMatrix img, int k, int j, int i, short pixelValue) {
                    img.imageData[k][j][i] = image.imageData[k][j >> lev][i >> lev];
                }
            });
            return processImage;
        }
        return image;
    }

    /**
     * Reduce una imagen o un bloque segun un factor dado.
     */
    public static ImageMatrix scaleDown(ImageMatrix image, int scaleFactor) {
        // The factor is a level count: factor 2 halves. Values of 1 or less return the same
        // instance, not a copy.
        if (scaleFactor > 1) {
            final int lev = scaleFactor - 1;
            // Odd trailing rows and columns are dropped by the shift.
            final ImageMatrix processImage = new ImageMatrix(image.planes, image.width >> lev, image.height >> lev);

            processImage.iterate(ImageMatrix.ITERATE_RASTER, new PixelIterator() {
                public void processPixel(ImageMatrix img, int k, int j, int i, short pixelValue) {
                    // Takes the top-left sample of each 2^lev block, with no averaging.
                    img.imageData[k][j][i] = image.imageData[k][j << lev][i << lev];
                }
            });
            return processImage;
        }
        return image;
    }
}
