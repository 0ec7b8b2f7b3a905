package edu.pelnevan.image;

/* funciones posibles de distancia: euclidea, Manhattan, Maximum */
interface FunctionD {
    /**
     * p is the centre pixel and j is the compared pixel; ACE passes x before y.
     */
    double d(int pX, int pY, int jX, int jY);
}
