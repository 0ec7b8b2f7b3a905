package edu.pelnevan.image;

/* funciones posibles de caracteristicas de contraste */
interface FunctionR {
    /* el parametro llegará entre -255 y +255 */
    double r(double x);
    /**
     * This is used as the normaliser in ACE, so it should bound the absolute value of r over the
     * input range.
     */
    double rMax();
}
