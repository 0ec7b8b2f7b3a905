package edu.pelnevan.image;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * ImageMatrixFP es un tipo de estructura de datos de manejo de imagenes de <code>double</code>.
 * Mantiene una matriz tridimensional de datos.
 *
 * @see ImageMatrix
 * @see PixelIteratorFP
 * @see ImageMatrixEnumeration
 */
public class ImageMatrixFP {
    // Constructor:

    public ImageMatrixFP(int planes, int width, int height) { initialize(planes, width, height); }

    /**
     * Throws Error when the file cannot be read or decoded; a .pgm or .ppm suffix (any case) goes
     * through PxMImage, anything else through the AWT toolkit.
     */
    public ImageMatrixFP(String fileName) { loadBitmap(fileName); }

    // Datos:

    // cant de planos.
    public short planes;

    // width
    public int width;

    // height
    public int height;

    /**
     * Los datos de la imagen. El primer indice indica el plano, el
     * segundo la fila (y) y el tercero la columna (x).
     */
    public double[][][] imageData;

    /**
     * Canvas para mostrar la imagen. El canvas lo fabricamos la
     * primera vez que sea necesario.
     */
    ImageMatrixCanvas canvas;

    //por orden secuencial
    public static final int ITERATE_RASTER = 1;

    // por curva hilbert
    public static final int ITERATE_HILBERT = 2;

    // por bloques
    public static final int ITERATE_BLOCKS = 4;

    // Mascara para los argumentos de algunos modos de iteracion.
    public static final int ITERATE_ARGS_MASK = ~0x3ff; // -1024

    // Tamaño bloque (8x8)
    public static final int ITERATE_BLOCKS_SIZE_8 = 8 << 7 | ITERATE_BLOCKS;

    // Tamaño bloque (16x16)
    public static final int ITERATE_BLOCKS_SIZE_16 = 16 << 7 | ITERATE_BLOCKS;

    // Tamaño bloque (32x32)
    public static final int ITERATE_BLOCKS_SIZE_32 = 32 << 7 | ITERATE_BLOCKS;

    // Tamaño bloque (64x64)
    public static final int ITERATE_BLOCKS_SIZE_64 = 64 << 7 | ITERATE_BLOCKS;

    // Funciones de soporte para fabrica de imagenes...
    public void initialize(int planes, int width, int height) {
        // planes is stored as a short, so counts above Short.MAX_VALUE wrap; the array below is
        // still sized with the int argument.
        this.planes = (short) planes;
        this.width = width;
        this.height = height;
        // Allocates fresh zeroed data in plane, row, column order, dropping any previous contents;
        // the cached canvas is not reset.
        imageData = new double[planes][height][width];
    }

    // Devuelve la imagen en formato RGB int.
    public BufferedImage getImage() {
        // Pixels are interleaved per pixel (all planes of one pixel, then the next), which is the
        // order WritableRaster.setPixels expects.
        int[] buffer = new int[planes * height * width];
        int idx = 0;

        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++) {
                for (int k = 0; k < planes; k++)
                    buffer[idx++] = (int) imageData[k][j][i];
            }

        // Exactly one plane gives a gray image; any other count gives INT_RGB, whose raster takes
        // three samples per pixel, so the buffer size only matches with one or three planes.
        BufferedImage tempImage = new BufferedImage(width, height, (planes == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB));
        WritableRaster raster = tempImage.getRaster();
        // Values are truncated to int with no scaling or clamping, so data outside 0..255 is not
        // remapped here; toImageMatrix does the rescaling.
        raster.setPixels(0, 0, width, height, buffer);

        return tempImage;
    }

    /**
     * Obtiene el canvas en el que se muestra actualmente la imagen actual.
     * Esto es para evitar crear canvases en forma innecesaria.
     */
    public ImageMatrixCanvas getCanvas() {
        // The canvas is built from a snapshot the first time and then reused, so later edits to
        // imageData do not show on it.
        return (canvas == null ? (canvas = new ImageMatrixCanvas(toImageMatrix())) : canvas);
    }

    /**
     * Convierte el formato de la imagen de ImageMatrixFP a ImageMatrix.
     */
    public ImageMatrix toImageMatrix() {
        // Each plane is stretched on its own so its minimum maps to 0 and its maximum to 255;
        // example: min 10, max 520 gives step 2, so 520 becomes 255.
        ImageMatrix image = new ImageMatrix(planes, width, height);

        for (int k = 0; k < planes; k++) {
            // calculamos en valor max y min
            double max = -Double.MAX_VALUE;
            // Starting bounds sit at the opposite extremes so the first sample always replaces
            // both.
            double min = Double.MAX_VALUE;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    if (imageData[k][j][i] > max) {
                        max = imageData[k][j][i];
                    }
                    if (imageData[k][j][i] < min) {
                        min = imageData[k][j][i];
                    }
                }
            }

            // A constant plane gives max - min = 0; the division below is then 0/0, NaN, which
            // casts to 0.
            double step = (max - min) / 255.0;
            // Prints max, min and step for every plane on standard output.
            System.out.println("ToImageMatrix: " + max + " - " + min + " - " + step);

            // y copiamos, truncando
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // The cast truncates toward zero, so only the exact maximum reaches 255.
                    image.imageData[k][j][i] = (short) ((imageData[k][j][i] - min) / (max - min) * 255);
                }
            }
        }

        return image;
    }

    /**
     * Cargamos un bitmap en el formato que sea...
     */
    public void loadBitmap(String fileName) {

        // Stays null when a PxM read throws, which then leads to the Error below.
        Image image = null;

        try {
            // si es pgm o ppm...
            if (fileName.toLowerCase().endsWith(".pgm") || fileName.toLowerCase().endsWith(".ppm"))
                image = PxMImage.loadPxM(fileName);
            else
                image = Toolkit.getDefaultToolkit().getImage(fileName);
        }
        catch (IOException e) {
            // The IOException is only printed; the null image turns it into an Error.
            System.err.println(e.toString());
        }
        if (image == null)
            throw new Error("No se puede cargar la imagen: " + fileName);

        // Planes, width and height all come from the decoded image.
        initializeFromImage(image);
    }

    /**
     * Inicializa la imagen con los datos contenidos en un objeto
     * Image ya cargado en memoria.
     */
    public void initializeFromImage(Image image) {
        int[] vector;

        // chequea si es una imagen en escala de grises...
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_BYTE_GRAY) {
            BufferedImage bufferedImage = (BufferedImage) image;
            initialize(1, bufferedImage.getWidth(), bufferedImage.getHeight());
            Raster raster = bufferedImage.getData();
            vector = new int[height * width];
            raster.getPixels(0, 0, width, height, vector);

            int idx = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // The mask keeps each sample in 0..255.
                    imageData[0][j][i] = vector[idx++] & 0xFF;
                }
            }
        }
        else {
            // sino se espera la carga y se toman los pixels RGB

            Component observer = new Component() {
            };
            // Toolkit images load asynchronously, so the tracker blocks until loading ends; before
            // that the size may still read as -1.
            MediaTracker tracker = new MediaTracker(observer);
            tracker.addImage(image, 0);
            try {
                // On interruption the wait just ends and loading goes on with whatever is ready.
                tracker.waitForID(0);
            }
            catch (InterruptedException e) {
                // se ignora la interrupcion
            }
            if (tracker.isErrorID(0))
                throw new Error("No se puede cargar la imagen");

            // Always three planes, even for gray sources on this path.
            initialize(3, image.getWidth(observer), image.getHeight(observer));

            vector = new int[width * height];
            // Pixels arrive in the default ARGB model, one int per pixel, row by row with scan
            // width equal to width.
            PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, vector, 0, width);
            try {
                pixelGrabber.grabPixels();
            }
            catch (InterruptedException e) {
                // se ignora la interrupcion
            }

            int k = 0;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Bits 16..23 are red, 8..15 green, 0..7 blue; alpha is dropped.
                    int pixel = vector[k++];
                    // separar los componentes RGB del pixel
                    imageData[0][j][i] = (pixel >> 16) & 0xFF;
                    imageData[1][j][i] = (pixel >> 8) & 0xFF;
                    imageData[2][j][i] = pixel & 0xFF;
                }
            }
        }
    }

    /**
     * Obtiene la cantidad de pixels de la imagen.
     */
    public int getCantPixels() {
        // Counts samples over all planes, not pixel positions; example: 3 planes of 4x4 gives 48.
        return planes * width * height;
    }

    // Operaciones de iteracion, aplicacion y composicion de filtros.

    // Crea una enumeración para iterar en varias formas sobre la imagen.
    public ImageMatrixEnumeration getPixelEnumerator(int iterateType) {
        // Enumerates a rescaled short copy, so writes made through it do not reach this image.
        return new ImageMatrixEnumeration(toImageMatrix(), iterateType);
    }

    // Crea un objeto PixelIterator que aplica un filtro.
    public static PixelIteratorFP getApplyFilterIterator() {
        return new PixelIteratorFP() {
            public void processPixel(ImageMatrixFP image, int k, int j, int i, double pixel) {
                // Writes the received value straight back into the target image at the same
                // position.
                image.imageData[k][j][i] = pixel;
            }
        };
    }

    /**
     * Itera por la imagen en algun modo en particular...
     */
    public void iterate(int iterateType, PixelIteratorFP iterator) {

        // The low 10 bits pick the mode; the upper bits hold the block size for ITERATE_BLOCKS.
        switch (iterateType & ~ITERATE_ARGS_MASK) {
            case ITERATE_RASTER:
                iterateRaster(iterator);
                break;

            case ITERATE_HILBERT:
                iterateHilbert(iterator);
                break;

            case ITERATE_BLOCKS:
                iterateBlocks(iterator, iterateType & ITERATE_ARGS_MASK);
                break;

            default:
                // Unknown mode bits or a zero mode throw here.
                throw new IllegalArgumentException("Unrecognized iterate type: " + iterateType);
        }
    }

    /**
     * Itera por la imagen en sub-imágenes de un tamaño menor al total.
     */
    public void iterateCompose(int iterateTypeF, int iterateTypeG, int widthG, int heightG, PixelIteratorFP iterator) {
        // The template image is used only for its size, so iterateTypeG walks one widthG by
        // heightG block.
        final ImageMatrixFP tempImage = new ImageMatrixFP(1, widthG, heightG);
        // A coarse grid with one cell per block, rounded up; example: width 100, widthG 16 gives 7
        // columns, the last one partial.
        final ImageMatrixFP iterateImage = new ImageMatrixFP(planes, (width + widthG - 1) / widthG,
            (height + heightG - 1) / heightG);

        iterateImage.iterate(iterateTypeF, new PixelIteratorFP() {
            public void processPixel(ImageMatrixFP image, int k, int j, int i, double pixelValue) {
                // averiguar coordenadas dentro de la imagen
                final int fromY = j * heightG;
                final int fromX = i * widthG;
                final int curK = k;

                // recorrer el bloque
                tempImage.iterate(iterateTypeG, new PixelIteratorFP() {
                    public void processPixel(ImageMatrixFP image, int k, int j, int i, double pixelValue) {
                        // ignorar los pixels fuera de la imagen
                        if (fromY + j >= height || fromX + i >= width)
                            return;

                        // The caller always gets this image and the real full-size coordinates,
                        // not the block-local ones.
                        iterator.processPixel(ImageMatrixFP.this, curK, fromY + j, fromX + i, imageData[curK][fromY + j][fromX + i]);
                    }
                });
            }
        });
    }

    /**
     * Itera por la imagen en bloques del tamaño indicado en arg.
     */
    private void iterateBlocks(PixelIteratorFP iterator, int arg) {
        // With no size bits the size defaults to 8.
        if (arg == 0) arg = ITERATE_BLOCKS_SIZE_8;

        // The size is stored shifted left by 7; example: SIZE_16 is 16<<7|4, and 2052>>7 gives 16.
        int ITERATE_BLOCKS_SIZE = arg >> 7;

        for (int k = 0; k < planes; k++) {
            // Integer division drops partial blocks, so edge pixels beyond a multiple of the block
            // size are never visited.
            for (int j = 0; j < height / ITERATE_BLOCKS_SIZE; j++)
                for (int i = 0; i < width / ITERATE_BLOCKS_SIZE; i++)
                    for (int y = 0; y < ITERATE_BLOCKS_SIZE; y++)
                        for (int x = 0; x < ITERATE_BLOCKS_SIZE; x++)
                            iterator.processPixel(this, k, j * ITERATE_BLOCKS_SIZE + y, i * ITERATE_BLOCKS_SIZE + x, imageData[k][j * ITERATE_BLOCKS_SIZE + y][i * ITERATE_BLOCKS_SIZE + x]);
        }
    }

    /**
     * Itera por las lineas de barrido (raster) de la imagen.
     */
    private void iterateRaster(PixelIteratorFP iterator) {
        // Plane by plane, then rows top to bottom, then columns left to right.
        for (int k = 0; k < planes; k++)
            for (int j = 0; j < height; j++)
                for (int i = 0; i < width; i++)
                    iterator.processPixel(this, k, j, i, imageData[k][j][i]);
    }

    /**
     * Itera por las lineas de Hilbert.
     */
    private void iterateHilbert(PixelIteratorFP iterator) {
        // adivinemos en que dimension debemos comenzar
        int hilbertSize = (int) log2(Math.min(width, height));

        // un plano por vez...
        for (int curK = 0; curK < planes; curK++) {
            // The walk starts at the top-left corner of a square of side 2^hilbertSize, the
            // largest power of two not above the smaller dimension.
            Point hilbertPos = new Point(0, 0);

            // WARNING: This assumes every iterator does NOT change the imageData.
            iterator.processPixel(this, curK, hilbertPos.y, hilbertPos.x, imageData[curK][hilbertPos.y][hilbertPos.x]);

            // The values handed to the iterator are read one by one as the walk reaches each
            // pixel.
            if (hilbertSize > 0)
                doHilbert(iterator, curK, hilbertPos, hilbertSize, HILBERT_UP);

            // rellenar las dos zonas donde no habiamos pasado
            int curSize = (int) Math.pow(2, hilbertSize);

            // Rows below the Hilbert square, at full width, in raster order.
            for (int j = curSize; j < height; j++)
                for (int i = 0; i < width; i++)
                    iterator.processPixel(this, curK, j, i, imageData[curK][j][i]);

            // The strip right of the square over its rows, so every pixel is visited exactly once.
            for (int j = 0; j < curSize; j++)
                for (int i = curSize; i < width; i++)
                    iterator.processPixel(this, curK, j, i, imageData[curK][j][i]);
        }
    }

    /*  Constantes que determinan las direcciones posibles de la curva
        de hilbert. */
    private static final int HILBERT_UP = 0;
    /**
     * The directions are image moves: UP lowers y, DOWN raises y.
     */
    private static final int HILBERT_DOWN = 1;
    private static final int HILBERT_LEFT = 2;
    private static final int HILBERT_RIGHT = 3;

    /**
     * Funcion recursiva para crear los puntos en la curva de Hilbert.
     */
    private void doHilbert(PixelIteratorFP iterator, int curK, Point hilbertPos, int hilbertSize, int hilbertDir) {
        // Order 1 is three moves over a 2x2 cell; the caller or an earlier move has already
        // visited its first pixel.
        if (hilbertSize == 1) {
            // modulo final
            switch (hilbertDir) {
                case HILBERT_UP:
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    break;

                case HILBERT_DOWN:
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    break;

                case HILBERT_LEFT:
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    break;

                case HILBERT_RIGHT:
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    break;
            }
        }
        else {
            // Los 4 sub-modulos en orden, recursando.
            switch (hilbertDir) {
                // Four sub-curves joined by three moves; each move steps into the next quadrant
                // and visits its first pixel.
                case HILBERT_UP:
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_LEFT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_UP);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_UP);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_RIGHT);
                    break;

                case HILBERT_DOWN:
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_RIGHT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_DOWN);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_DOWN);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_LEFT);
                    break;

                case HILBERT_LEFT:
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_UP);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_LEFT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_LEFT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_DOWN);
                    break;

                case HILBERT_RIGHT:
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_DOWN);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_RIGHT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_RIGHT);
                    hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                    doHilbert(iterator, curK, hilbertPos, hilbertSize - 1, HILBERT_UP);
                    break;
            }
        }
    }

    /**
     * Agrega un punto a la curva de Hilbert...
     */
    private void hilbertMove(PixelIteratorFP iterator, int curK, Point hilbertPos, int hilbertDir) {
        // The position is moved first and then the pixel is visited; the shared Point carries the
        // position through the whole recursion.
        switch (hilbertDir) {
            case HILBERT_UP:
                hilbertPos.translate(0, -1);
                break;

            case HILBERT_DOWN:
                hilbertPos.translate(0, 1);
                break;

            case HILBERT_LEFT:
                hilbertPos.translate(-1, 0);
                break;

            case HILBERT_RIGHT:
                hilbertPos.translate(1, 0);
                break;
        }

        // WARNING: This assumes every iterator does NOT change the imageData.
        iterator.processPixel(this, curK, hilbertPos.y, hilbertPos.x, imageData[curK][hilbertPos.y][hilbertPos.x]);
    }

    /**
     * Devuelve el logaritmo en base 2 de un valor.
     */
    private double log2(double value) {
        // Non-powers give fractions that callers floor with an int cast; a value of 0 gives
        // negative infinity.
        return Math.log(value) / Math.log(2);
    }

    /**
     * Devuelve una instancia nueva de la imagen.
     */
    public ImageMatrixFP newSameSize() {
        // The new image has the same dimensions but is filled with zeros; pixel data is not
        // copied.
        return new ImageMatrixFP(planes, width, height);
    }

    /**
     * Utility function: show an image.
     */
    public void showImage(String title) {
        // The window shows the per-plane rescaled copy.
        ImageCanvas.showImage(title, toImageMatrix().getImage());
    }
}
