package edu.pelnevan.image;

/** Funcion D de maximo */
class MaximumD implements FunctionD {
    public double d(int pX, int pY, int jX, int jY) {
        // The larger axis distance; example: (0,0) to (3,4) gives 4.
        return Math.max(Math.abs(jX - pX), Math.abs(jY - pY));
    }
}
