/*
 * Holds one visited sample's plane, row, column and value, with a setter that writes back into the
 * image.
 */
package edu.pelnevan.image;

public class ImageMatrixEnumerationItem {
	public ImageMatrix image;
	public int k;
	public int j;
	public int i;
	public short pixelValue;
	
	public ImageMatrixEnumerationItem(ImageMatrix image, int k, int j, int i, short pixelValue) {
		this.image = image;
		this.k = k;
		this.j = j;
		this.i = i;
		this.pixelValue = pixelValue;
	}
	
	/**
	 * Writes into the image at the stored position; the pixelValue field keeps its old value.
	 */
	public void setPixelValue(short pixelValue) {
		image.imageData[k][j][i] = pixelValue ;
	}
}
