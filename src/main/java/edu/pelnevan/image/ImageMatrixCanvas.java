package edu.pelnevan.image;

/**
 * Canvas que muestra los pixels de un ImageMatrix.
 */
public class ImageMatrixCanvas extends ImageCanvas {
    /**
     * The canvas size comes from the image getImage returns at construction.
     */
    public ImageMatrixCanvas(ImageMatrix imageMatrix) {
        super(imageMatrix.getImage());
    }
}
