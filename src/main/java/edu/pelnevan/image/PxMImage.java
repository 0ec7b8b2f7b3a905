package edu.pelnevan.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lectura y escritura de imagenes PGM (P5) y PPM (P6) binarias de 8 bits.
 */
public class PxMImage {

    /**
     * Carga un PGM como imagen de grises (un plano) y un PPM como imagen RGB.
     */
    public static Image loadPxM(String fileName) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            String magic = readToken(in);
            if (!magic.equals("P5") && !magic.equals("P6"))
                throw new IOException("Formato PxM no soportado (" + magic + "): " + fileName);
            // readToken consumes exactly one whitespace byte after maxval, so the pixel data
            // starts at the next byte. Samples are not rescaled, so a maxval below 255 keeps its
            // own range.
            int width = readInt(in), height = readInt(in), maxval = readInt(in);
            if (maxval > 255)
                throw new IOException("Maxval mayor que 255 no soportado: " + fileName);

            boolean gray = magic.equals("P5");
            // P6 stores three interleaved bytes per pixel. For example, a 6x4 P6 image needs 72
            // bytes.
            byte[] data = new byte[(gray ? 1 : 3) * width * height];
            // read may return fewer bytes than asked, so this loops until the buffer is full. A
            // return of -1 means the file ended early.
            for (int off = 0, n; off < data.length; off += n)
                if ((n = in.read(data, off, data.length - off)) < 0)
                    throw new IOException("Fin de archivo inesperado: " + fileName);

            int[] samples = new int[data.length];
            for (int n = 0; n < data.length; n++)
                samples[n] = data[n] & 0xFF;
            BufferedImage image = new BufferedImage(width, height, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
            // setPixels takes samples row by row, interleaved per pixel, which matches the P5/P6
            // byte order.
            image.getRaster().setPixels(0, 0, width, height, samples);
            return image;
        }
    }

    /**
     * Guarda la imagen como P5 si tiene un plano, y como P6 (planos 0, 1, 2 = R, G, B) si no.
     */
    public static void saveAs(ImageMatrix image, String fileName) throws IOException {
        // Only plane 0, or planes 0..2, are written.
        int planes = (image.planes == 1) ? 1 : 3;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName))) {
            out.write(((planes == 1 ? "P5" : "P6") + "\n" + image.width + " " + image.height + "\n255\n").getBytes("US-ASCII"));
            for (int j = 0; j < image.height; j++)
                for (int i = 0; i < image.width; i++)
                    for (int k = 0; k < planes; k++)
                        out.write(image.imageData[k][j][i]);
        }
    }

    // Lee un numero de la cabecera.
    private static int readInt(InputStream in) throws IOException {
        String token = readToken(in);
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new IOException("Cabecera PxM no valida: " + token);
        }
    }

    // Lee un elemento de la cabecera, saltando espacios y comentarios '#'; consume el espacio
    // que lo termina.
    private static String readToken(InputStream in) throws IOException {
        StringBuilder token = new StringBuilder();
        int c = in.read();
        // A comment runs to the end of its line. The newline that ends it is then skipped as
        // whitespace.
        while (c == '#' || Character.isWhitespace(c)) {
            if (c == '#')
                while (c != '\n' && c != '\r' && c != -1) c = in.read();
            c = in.read();
        }
        for (; c != -1 && !Character.isWhitespace(c); c = in.read())
            token.append((char) c);
        // The token must be followed by a whitespace byte. End of file right after it is an error
        // even if the token is complete.
        if (c == -1)
            throw new IOException("Fin de archivo inesperado en la cabecera");
        return token.toString();
    }
}
