/*
 * Collects each pixel that ImageMatrix.iterate visits for the given type into a list during
 * construction, then hands the items out in that same order through a plain Enumeration; the
 * iterate type is passed straight to iterate.
 */
package edu.pelnevan.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Enumera los pixels de una imagen en el orden en que los visita ImageMatrix.iterate.
 */
public class ImageMatrixEnumeration implements Enumeration<ImageMatrixEnumerationItem> {
    private final Enumeration<ImageMatrixEnumerationItem> items;

    public ImageMatrixEnumeration(ImageMatrix image, int iterateType) {
        final List<ImageMatrixEnumerationItem> list = new ArrayList<ImageMatrixEnumerationItem>();
        image.iterate(iterateType, new PixelIterator() {
            public void processPixel(ImageMatrix image, int k, int j, int i, short pixelValue) {
                list.add(new ImageMatrixEnumerationItem(image, k, j, i, pixelValue));
            }
        });
        // The whole list is built before the first nextElement, so memory holds one item per
        // visited sample.
        items = Collections.enumeration(list);
    }

    public boolean hasMoreElements() {
        return items.hasMoreElements();
    }

    public ImageMatrixEnumerationItem nextElement() {
        return items.nextElement();
    }
}
