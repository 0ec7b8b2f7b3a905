/*
 * Runs the ACE and ACS programs in batch mode on small PxM files in a temporary folder and checks
 * the written images against an in-process ACE run and hand-computed stretch values, plus their
 * exit on bad arguments in child JVMs.
 */
package edu.pelnevan.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the ASCII header and the raw bytes with no check that they agree, so broken files can
     * be built too.
     */
    static File writePxM(File file, String header, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.getBytes("US-ASCII"));
            out.write(data);
        }
        return file;
    }

    @Test
    public void aceWritesTheEqualisedImage() throws Exception {
        byte[] data = new byte[6 * 4 * 3];
        for (int n = 0; n < data.length; n++)
            data[n] = (byte) (40 + (n * 37) % 150);
        // The input header has a '#' comment line; the expected output header checked below has
        // none.
        String in = writePxM(tmp.newFile("in.ppm"), "P6\n# comentario\n6 4\n255\n", data).getPath();
        String out = new File(tmp.getRoot(), "out.ppm").getPath();

        ACE.main(new String[] {"-b", in, out});

        // ISO-8859-1 maps each byte to one char, so the binary body cannot break the prefix check.
        assertTrue(new String(Files.readAllBytes(new File(out).toPath()), "ISO-8859-1").startsWith("P6\n6 4\n255\n"));
        // The test passes only if these arguments and calcularRC followed by calcularOC give
        // exactly what ACE.main wrote with -b; OC is compared with the file.
        ACE ace = new ACE(new ImageMatrixFP(in), new SlopeR(5), new EuclideanD(), 5000);
        ace.calcularRC();
        ace.calcularOC();
        ImageMatrix written = new ImageMatrix(out);
        assertArrayEquals(ace.OC.imageData, written.imageData);
        for (int k = 0; k < 3; k++)
            assertEquals(255, max(written, k));
    }

    @Test
    public void acsStretchesWithAndWithoutGreyWorld() throws Exception {
        // Valores n*n/66 para n = 0..99: la mitad de los pixels quedan por debajo de 37.
        byte[] data = new byte[100];
        for (int n = 0; n < 100; n++)
            data[n] = (byte) (n * n / 66);
        // Header fields are separated by spaces alone; samples reach at most 99 × 99 / 66 = 148.
        String in = writePxM(tmp.newFile("in.pgm"), "P5 10 10 255\n", data).getPath();
        String grey = new File(tmp.getRoot(), "grey.pgm").getPath(), linear = new File(tmp.getRoot(), "ng.pgm").getPath();

        ACS.main(new String[] {"-b", in, grey});
        ACS.main(new String[] {"-b", "-ng", in, linear});

        ImageMatrix greyOut = new ImageMatrix(grey), linearOut = new ImageMatrix(linear);
        for (ImageMatrix out : new ImageMatrix[] {greyOut, linearOut}) {
            assertEquals(1, out.planes);
            assertEquals(0, out.imageData[0][0][0]);
            assertEquals(255, max(out, 0));
        }
        // El pixel 50 (valor 37): gris medio con grey world, 255*37/148 en forma lineal.
        assertEquals(127, greyOut.imageData[0][5][0]);
        assertEquals(63, linearOut.imageData[0][5][0]);

        // Con vecindario el pixel 50 pesa (4*37 + 24 + 54 + 2*39)/8 = 38; el maximo sigue en 255 y
        // el pixel 2, que pesa 4/8, queda a 0.25 del limite inferior 2/8, en 0.
        ACS.main(new String[] {"-b", "-r", in, grey});
        ACS.main(new String[] {"-b", "-r", "-ng", in, linear});
        greyOut = new ImageMatrix(grey);
        assertEquals(255, max(greyOut, 0));
        assertEquals(0, greyOut.imageData[0][0][2]);
        // 255 × 38 / 148 = 65.47, truncated to 65.
        assertEquals(255 * 38 / 148, new ImageMatrix(linear).imageData[0][5][0]);
    }

    @Test
    public void programsExitOnMissingArgumentsOrInput() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("java.class.path");
        for (String program : new String[] {"edu.pelnevan.image.ACE", "edu.pelnevan.image.ACS"}) {
            assertTrue(run(java, "-cp", cp, program, "solo.ppm").contains("USO: " + program));
            assertTrue(run(java, "-cp", cp, program, "-b", "no.ppm", "out.ppm").contains("No existe el archivo de entrada: no.ppm"));
        }
    }

    // Ejecuta el programa en otra JVM, ya que termina con System.exit; exige codigo de salida 1.
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter makes the whole output one token; reading it before waitFor keeps the
        // child from blocking on a full pipe.
        String output = new java.util.Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, process.waitFor());
        return output;
    }

    static int max(ImageMatrix image, int k) {
        // Starts at Integer.MIN_VALUE, which is returned for a plane with no rows.
        int max = Integer.MIN_VALUE;
        for (short[] row : image.imageData[k])
            for (short value : row)
                max = Math.max(max, value);
        return max;
    }
}
