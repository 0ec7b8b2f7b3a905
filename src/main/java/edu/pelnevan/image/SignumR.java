/*
 * Maps the argument to its sign, -1.0, 0.0 or 1.0, so rMax is 1.
 */
package edu.pelnevan.image;

/** Funcion R signo */
class SignumR implements FunctionR {
    public double r(double arg) {
        return Math.signum(arg);
    }


    public double rMax() {
        return 1.0;
    }
}
