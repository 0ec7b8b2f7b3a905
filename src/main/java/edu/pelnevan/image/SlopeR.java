/*
 * Scales the argument by 1/255, multiplies it by slope and clamps the result to -1..1.
 */
package edu.pelnevan.image;

/** Funcion R de pendiente */
class SlopeR implements FunctionR {
    public SlopeR(double slope) {
        this.slope = slope;
        this.invSlope = 1 / slope;
    }


    public double r(double arg) {
        arg = (arg / 255);

        // invSlope is where arg*slope reaches ±1; for slope 2, 255 gives 1 and 51 gives 0.4.
        if (arg <= -invSlope) return -1;
        if (arg >= invSlope) return 1;

        return arg * slope;
    }


    public double rMax() {
        return 1.0;
    }

    /** Pendiente de la funcion r. */
    public double slope;
    public double invSlope;
}
