package edu.pelnevan.image;

/** Funcion D de manhattan */
class ManhattanD implements FunctionD {
    public double d(int pX, int pY, int jX, int jY) {
        // The sum of axis distances; example: (0,0) to (3,4) gives 7.
        return Math.abs(jX - pX) + Math.abs(jY - pY);
    }
}
