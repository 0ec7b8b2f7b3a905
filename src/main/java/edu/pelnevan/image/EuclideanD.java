/*
 * Returns the straight-line distance between two integer pixel coordinates.
 */
package edu.pelnevan.image;

class EuclideanD implements FunctionD {
    public double d(int pX, int pY, int jX, int jY) {
        return Math.sqrt((jX - pX) * (jX - pX) + (jY - pY) * (jY - pY));
    }
}
