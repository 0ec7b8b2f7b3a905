/*
 * Divides its argument by 255, so 255 maps to rMax, 1.0.
 */
package edu.pelnevan.image;

/** Funcion R Lineal */
class LinearR implements FunctionR {
    public double r(double arg) {
        return (arg / 255);
    }


    public double rMax() {
        return 1.0;
    }
}
