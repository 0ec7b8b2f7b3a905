package edu.pelnevan.image;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Canvas que muestra una imagen en su tamaño original.
 */
public class ImageCanvas extends Canvas {
    Image image;

    public ImageCanvas(Image image) {
        this.image = image;
        // The canvas size is fixed here from the image. Image.getWidth returns -1 while the size
        // is not yet known, so the image must already be loaded.
        setSize(image.getWidth(this), image.getHeight(this));
    }

    public void paint(Graphics g) {
        // Passing this as observer lets the canvas repaint as more image data arrives.
        g.drawImage(image, 0, 0, this);
    }

    /**
     * Abre una ventana con la imagen; al cerrarla se libera, asi el programa termina al cerrar la
     * ultima.
     */
    public static void showImage(String title, Image image) {
        final Frame frame = new Frame(title);
        frame.add(new ImageCanvas(image));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
