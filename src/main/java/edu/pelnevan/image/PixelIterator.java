/*
 * Callback given each visited pixel's plane k, row j, column i and short value.
 */
package edu.pelnevan.image;

public interface PixelIterator {
    public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue);
}
