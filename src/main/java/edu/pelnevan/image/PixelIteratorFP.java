/*
 * Callback that ImageMatrixFP.iterate calls per pixel with plane k, row j, column i and double
 * value.
 */
package edu.pelnevan.image;

public interface PixelIteratorFP {
    public void processPixel(ImageMatrixFP image, int k, int j, int i, double pixelValue);
}
