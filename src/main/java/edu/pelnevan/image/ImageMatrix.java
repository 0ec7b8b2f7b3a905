/*
 * Holds an image as short samples split into planes (one for grey, three for red, green and blue).
 * It loads from PGM/PPM files through PxMImage or from other files through the AWT toolkit, and
 * converts back to a BufferedImage. Pixel-visiting code hands each sample to a PixelIterator
 * callback in an order chosen by a flag word: plane-by-plane raster, a Hilbert walk over the
 * largest top-left power-of-two square followed by the leftover strips, or fixed-size square
 * blocks. iterateCompose nests two such orders, walking tiles in one order and the pixels inside
 * each tile in another. The dimensions and imageData must be set by initialize, directly or
 * through a loader, before any iteration.
 */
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

public class ImageMatrix {
	/**
	 * Number of sample planes; the loaders set 1 for grey images and 3 for colour ones, and
	 * getImage picks a grey or RGB buffer from it.
	 */
	public short planes;
	
	public int width;
	
	public int height;
	
	public short imageData[][][]; //[planes][height][width]
	
	/**
	 * Created lazily by getCanvas and then reused for this matrix.
	 */
	ImageMatrixCanvas canvas;
	
        /**
         * The low ten bits of an iterate flag pick the order; iterate rejects any value there
         * other than exactly one of these three, so combining RASTER and HILBERT (3) throws.
         */
        public static final int ITERATE_RASTER = 0x01 ;
        public static final int ITERATE_HILBERT = 0x02 ;
    public static final int ITERATE_BLOCKS = 0x04 ;
        
        /**
         * Bits above the low ten carry an argument; for blocks, shifting it right by 7 gives the
         * block side, e.g. 0x800 >> 7 = 16 and 0x2000 >> 7 = 64.
         */
        public static final int ITERATE_ARGS_MASK = 0xFFFFFC00 ;
        public static final int ITERATE_BLOCKS_SIZE_8 = 0x400 | ITERATE_BLOCKS ;
        public static final int ITERATE_BLOCKS_SIZE_16 = 0x800 | ITERATE_BLOCKS ;
        public static final int ITERATE_BLOCKS_SIZE_32 = 0x1000 | ITERATE_BLOCKS ;
        public static final int ITERATE_BLOCKS_SIZE_64 = 0x2000 | ITERATE_BLOCKS ;
        
        
	public ImageMatrix(int planes, int width, int height) {
		initialize(planes, width, height);
	}
	
	public ImageMatrix(String fileName) {
		loadBitmap(fileName);
	}
	
	/**
	 * Replaces any existing samples with a fresh zero-filled array; a negative width, height or
	 * plane count makes the array allocation throw.
	 */
	public void initialize(int planes, int width, int height) {
		this.planes = (short)planes;
		this.width = width;
		this.height = height;
		imageData = new short[planes][height][width];
	}
	
	public BufferedImage getImage() {
                // Packs samples pixel by pixel with all planes of a pixel adjacent, the layout
                // Raster.setPixels expects: with 3 planes the pixel at row 0, column 1 fills
                // buffer[3..5].
                int buffer[] = new int[planes*height*width];
                
                int idx = 0;
                for(int j=0 ; j<height ; j++) {
                    for(int i=0 ; i<width ; i++) {
                        for(int k=0 ; k<planes ; k++) {
                            buffer[idx++] = imageData[k][j][i];
                        }
                    }
                }
                
		// One plane gives an 8-bit grey image and any other count an RGB one, so the plane count
		// has to match the band count of the chosen type for setPixels to fill it.
		BufferedImage tempImage = new BufferedImage(width, height, planes==1?BufferedImage.TYPE_BYTE_GRAY:BufferedImage.TYPE_INT_RGB);
                WritableRaster raster = tempImage.getRaster();
		raster.setPixels(0, 0, width,height, buffer);
		
		return tempImage;
	}
	
	public ImageMatrixCanvas getCanvas() {
		if (canvas == null) {
			canvas = new ImageMatrixCanvas(this);
		}
		return canvas;
	}
	
	/**
	 * Picks the reader by a case-insensitive extension check; an IOException is only printed,
	 * leaving image null so the Error below reports the failure.
	 */
	public void loadBitmap(String fileName) {
		Image image = null;
		
		try {
			if (fileName.toLowerCase().endsWith(".pgm") || fileName.toLowerCase().endsWith(".ppm")) {
				image = PxMImage.loadPxM(fileName);
			} else {
				// The toolkit loads lazily, so a bad file here surfaces later as a MediaTracker
				// error in initializeFromImage.
				image = Toolkit.getDefaultToolkit().getImage(fileName);
			}
		} catch (IOException ioe) {
				System.err.println(ioe.toString());
		}

		if (image == null) throw new Error("No se puede cargar la imagen: " + fileName);
		
		initializeFromImage(image);
	}
	
	/**
	 * Grey BufferedImages are copied straight into one plane; any other image is fully loaded
	 * through a MediaTracker and split into three colour planes.
	 */
	public void initializeFromImage(java.awt.Image image) {
                if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_BYTE_GRAY) {
                        BufferedImage bufferedImage = (BufferedImage) image;
			initialize(1, bufferedImage.getWidth(), bufferedImage.getHeight());
                        Raster raster = bufferedImage.getData();
                        int[] vector = new int[height*width];
                        raster.getPixels(0, 0, width, height, vector);
                        int idx = 0 ;
                        for(int j=0 ; j<height ; j++) {
                                for(int i=0 ; i<width ; i++) {
                                        // Keeps only the low 8 bits of each grey sample, so stored
                                        // values stay in 0..255.
                                        imageData[0][j][i] = (short)(vector[idx++]&0xFF);
                                }
                        }
                } else {
			// An empty anonymous Component serves only as the observer that MediaTracker and the
			// size queries require.
			Component observer = new Component(){};
			MediaTracker tracker = new MediaTracker(observer);
			
			tracker.addImage(image, 0);
			try {
				// Blocks until loading finishes, so the width and height read below are known.
				tracker.waitForID(0);
			} catch (InterruptedException e) {
			}
			if (tracker.isErrorID(0)) throw new Error("No se puede cargar la imagen");

			initialize(3, image.getWidth(observer), image.getHeight(observer));
			int vector[] = new int[width*height];
			// Fills vector row-major with scan width equal to width, each int packed in the
			// default ARGB layout.
			PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, vector, 0, width);
			try {
				pixelGrabber.grabPixels();
			} catch (InterruptedException e) {
			}
			int k = 0;
			for(int j=0 ; j<height ; j++) {
				for(int i=0 ; i<width ; i++) {
					int pixel = vector[k++];
					// Splits the packed ARGB int into red, green and blue planes and drops alpha,
					// e.g. 0xFF336699 gives 0x33, 0x66 and 0x99.
					imageData[0][j][i] = (short)((pixel>>16)&0xFF);
					imageData[1][j][i] = (short)((pixel>>8)&0xFF);
					imageData[2][j][i] = (short)((pixel>>0)&0xFF);
				}
			}
		}
	}
	
	/**
	 * Counts samples, not pixels: 3 planes of 4×2 give 24.
	 */
	public int getCantPixels() {
		return planes*width*height;
	}
	
	public ImageMatrixEnumeration getPixelEnumerator(int iterateType) {
		return new ImageMatrixEnumeration(this, iterateType);
	}
	
        /**
         * Returns a callback that writes each value it receives back into the image it is handed,
         * at the same plane, row and column.
         */
        public static PixelIterator getApplyFilterIterator()
        {
            return new PixelIterator() {
                public void processPixel(ImageMatrix image, int k, int j, int i, short pixel ) {
                        image.imageData[k][j][i] = pixel;
                }
            } ;
        }
        
    /**
     * Example: ITERATE_BLOCKS_SIZE_16 is 0x804; the low bits give 0x004, so iterateBlocks runs
     * with argument 0x800.
     */
    public void iterate(final int iterateType, PixelIterator iterator) {
        switch ( iterateType & (~ITERATE_ARGS_MASK) )
        {
            case ITERATE_RASTER:
                iterateRaster(iterator);
                break ;
            case ITERATE_HILBERT:
                iterateHilbert(iterator);
                break ;
            case ITERATE_BLOCKS:
                iterateBlocks(iterator, (iterateType&ITERATE_ARGS_MASK) );
                break ;
            default:
                throw new IllegalArgumentException("Unrecognized iterate type: " + iterateType);
        }
    }
        
    /**
     * Splits this image into widthG×heightG tiles: order F walks a grid image with one cell per
     * tile and per plane, and for each cell order G walks a one-plane tile-sized image whose
     * coordinates are offset into this image. Both helper images serve only for their coordinates;
     * the callback gets this image and its real sample.
     */
    public void iterateCompose(final int iterateTypeF, final int iterateTypeG, final int widthG, final int heightG, final PixelIterator iterator) {
        final ImageMatrix tempImage = new ImageMatrix(1, widthG, heightG);
        // Rounds the tile count up, e.g. width 10 with widthG 4 gives 3 tile columns, so partial
        // tiles exist at the right and bottom edges.
        ImageMatrix iterateImage = new ImageMatrix(planes, (width+widthG-1)/widthG, (height+heightG-1)/heightG);
        
        iterateImage.iterate(iterateTypeF, new PixelIterator() {           
            public void processPixel(ImageMatrix image, int k, int j, final int i, short pixelValue ) {                
                final int fromY = j*heightG ;
                final int fromX = i*widthG ;                
                final int curK = k;
                
                tempImage.iterate(iterateTypeG, new PixelIterator() {
                    public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue ) {
                        // Skips tile positions that fall past the image edge in those partial
                        // tiles.
                        if ( fromY + j >= height )
                            return ;
                        if ( fromX + i >= width )
                            return ;
                        iterator.processPixel(ImageMatrix.this, curK, fromY + j, fromX + i, imageData[curK][fromY + j][fromX + i]);
                    }
                });
            }
        });
    }
    
        /**
         * Visits each plane in row-major block order, row-major inside each block. Only whole
         * blocks are visited: with side 8 and width 20, columns 0 to 15 are covered.
         */
        private void iterateBlocks(PixelIterator iterator, int arg)
        {   
            // A zero argument (plain ITERATE_BLOCKS) falls back to side 8, since 0x404 >> 7 is 8.
            if ( arg == 0 )
                arg = ImageMatrix.ITERATE_BLOCKS_SIZE_8 ;
            
            // block side length is encoded in the argument bits
            int ITERATE_BLOCKS_SIZE = arg >> 7 ;
        
            for (int k=0 ; k<planes ; k++) {
                    for ( int j=0 ; j<(height/ITERATE_BLOCKS_SIZE) ; j++ ) {
                            for ( int i=0 ; i<(width/ITERATE_BLOCKS_SIZE) ; i++ ) {
                                    for ( int y=0 ; y<ITERATE_BLOCKS_SIZE ; y++ ) {
                                            for ( int x=0 ; x<ITERATE_BLOCKS_SIZE ; x++ ) {   
                                                    iterator.processPixel(this, k, j*ITERATE_BLOCKS_SIZE+y, i*ITERATE_BLOCKS_SIZE+x, imageData[k][j*ITERATE_BLOCKS_SIZE+y][i*ITERATE_BLOCKS_SIZE+x]);
                                            }
                                    }
                            }
                    }
            }
        }

        /**
         * Plane by plane, rows top to bottom, columns left to right.
         */
        private void iterateRaster(PixelIterator iterator)
        {
            for (int k=0 ; k<planes ; k++) {
                    for ( int j=0 ; j<height ; j++ ) {
                            for ( int i=0 ; i<width ; i++ ) {
                                iterator.processPixel(this, k, j, i, imageData[k][j][i]);
                            }
                    }
            }
        }
        private void iterateHilbert(PixelIterator iterator)
        {
            // Largest n with 2^n not above the smaller side, via truncation: a smaller side of 10
            // gives log2 of about 3.32, so n is 3 and the curve covers 8×8.
            int hilbertSize = (int)log2(Math.min(width,height));
            
            for (int curK=0 ; curK<planes ; curK++) {
                    Point hilbertPos = new Point(0,0);
                    // The walk reports only pixels it moves onto, so the start pixel is visited
                    // here first.
                    iterator.processPixel(this, curK, hilbertPos.y, hilbertPos.x, imageData[curK][hilbertPos.y][hilbertPos.x]);
                    
                    if ( hilbertSize > 0 )
                        doHilbert(iterator, curK, hilbertPos, hilbertSize, HILBERT_UP);
                    
                    int curSize = (int)Math.pow(2, hilbertSize);
                    
                    // Covers what the square missed: first every row below it at full width, then
                    // the strip to its right.
                    for ( int j=curSize ; j<height ; j++ ) {
                        for ( int i=0 ; i<width ; i++ ) {
                            iterator.processPixel(this, curK, j, i, imageData[curK][j][i]);
                        }
                    }
                    
                    for ( int j=0 ; j<curSize ; j++ ) {
                        for ( int i=curSize ; i<width ; i++ ) {
                            iterator.processPixel(this, curK, j, i, imageData[curK][j][i]);
                        }
                    }
            }
        }
        
        /**
         * Direction codes used both for the orientation of a sub-curve and for the single step
         * hilbertMove takes; UP lowers the row index.
         */
        final private static int HILBERT_UP = 0 ;
        final private static int HILBERT_DOWN = 1 ;
        final private static int HILBERT_LEFT = 2 ;
        final private static int HILBERT_RIGHT = 3 ;
        
        /**
         * Walks a 2^n×2^n curve by advancing the shared cursor hilbertPos. Each order-n curve is
         * four order n-1 curves joined by three unit moves, so moves M(n) = 4·M(n-1)+3 with M(1) =
         * 3, giving 4^n−1 moves; with the start pixel that is 4^n visits. Each sub-curve must
         * leave the cursor where the next joining move expects it.
         */
        private void doHilbert(PixelIterator iterator, int curK, Point hilbertPos, int hilbertSize, int hilbertDir)
        {
            // The recursion bottoms out at 1; iterateHilbert skips the walk when the smaller side
            // is 1.
            if ( hilbertSize == 1 ) {
                switch ( hilbertDir ) {
                    case HILBERT_UP:
                        // From (0,0) facing UP this visits row 1 column 0, then row 1 column 1,
                        // then row 0 column 1, ending at the top-right corner.
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN) ;
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT) ;
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP) ;
                        break ;
                    case HILBERT_DOWN:
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                        break ;
                    case HILBERT_LEFT:
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        break ;
                    case HILBERT_RIGHT:
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                        break ;
                }
            } else {
                switch ( hilbertDir ) {
                    case HILBERT_UP:
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_LEFT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN) ;
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_UP) ;
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT) ;
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_UP);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_RIGHT);
                        break ;
                    case HILBERT_DOWN:
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_RIGHT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_DOWN);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_DOWN);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_LEFT);
                        break ;
                    case HILBERT_LEFT:
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_UP);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_LEFT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_DOWN);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_LEFT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_DOWN);
                        break ;
                    case HILBERT_RIGHT:
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_DOWN);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_LEFT);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_RIGHT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_UP);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_RIGHT);
                        hilbertMove(iterator, curK, hilbertPos, HILBERT_RIGHT);
                        doHilbert(iterator, curK, hilbertPos, hilbertSize-1, HILBERT_UP);
                        break ;
                }
            }
        }
        
        /**
         * Steps the cursor one pixel and reports the pixel it lands on; Point.x is the column and
         * Point.y the row.
         */
        private void hilbertMove(PixelIterator iterator, int curK, Point hilbertPos, int hilbertDir)
        {
            switch ( hilbertDir ) {
                case HILBERT_UP:
                    hilbertPos.translate(0, -1) ;
                    break ;
                case HILBERT_DOWN:
                    hilbertPos.translate(0, 1) ;
                    break ;
                case HILBERT_LEFT:
                    hilbertPos.translate(-1, 0) ;
                    break ;
                case HILBERT_RIGHT:
                    hilbertPos.translate(1, 0) ;
                    break ;
            }
            iterator.processPixel(this, curK, hilbertPos.y, hilbertPos.x, imageData[curK][hilbertPos.y][hilbertPos.x]);
        }
        
        /**
         * Ratio of natural logarithms; the caller truncates it to an int.
         */
        private double log2(double value)
        {
            return Math.log(value) / Math.log(2.0D);
        }
        
	/**
	 * Same plane count and size, with zero-filled samples.
	 */
	public ImageMatrix newSameSize() {
		return new ImageMatrix(planes, width, height);
	}

	public void showImage(String title) {
		// Builds a fresh BufferedImage on each call, so later edits to imageData show only in a
		// later call.
		ImageCanvas.showImage(title, this.getImage());
	}
}
