/*
 * Checks ImageMatrix and ImageMatrixFP against files, the canvas and the iteration orders: round
 * trips through PxMImage and ImageIO, load errors, painting, Hilbert and block coverage, refusal
 * of unknown iterate types, composed iteration, the enumeration with write-back, and per-plane
 * stretching in toImageMatrix. ImageOperationsTest reuses pattern.
 */
package edu.pelnevan.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageMatrixTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Imagen de prueba con un valor distinto en cada muestra. */
    static ImageMatrix pattern(int planes, int width, int height) {
        ImageMatrix image = new ImageMatrix(planes, width, height);
        for (int k = 0; k < planes; k++)
            for (int j = 0; j < height; j++)
                for (int i = 0; i < width; i++)
                    image.imageData[k][j][i] = (short) ((k * 70 + j * width + i) % 256);
        return image;
    }

    @Test
    public void filesAreWrittenAndReadBack() throws Exception {
        ImageMatrix gray = pattern(1, 5, 3), colour = pattern(3, 5, 3);
        File pgm = tmp.newFile("a.pgm"), ppm = tmp.newFile("a.PPM"), png = tmp.newFile("a.png");
        PxMImage.saveAs(gray, pgm.getPath());
        PxMImage.saveAs(colour, ppm.getPath());
        ImageIO.write(colour.getImage(), "png", png);

        assertArrayEquals(gray.imageData, new ImageMatrix(pgm.getPath()).imageData);
        assertArrayEquals(colour.imageData, new ImageMatrix(ppm.getPath()).imageData);
        assertArrayEquals(colour.imageData, new ImageMatrix(png.getPath()).imageData);
        // With a delta of 0, ImageMatrixFP must keep the 0..255 sample unscaled, here 154.
        assertEquals(colour.imageData[2][2][4], new ImageMatrixFP(ppm.getPath()).imageData[2][2][4], 0);
    }

    @Test
    public void unreadablePxMFilesEndInError() throws Exception {
        // Each content is broken differently: P3 is not an accepted magic number, the P5 body has
        // 3 of the 16 bytes a 4×4 image needs, and the last header ends before the height.
        String[] contents = {"P3\n1 1\n255\n0 0 0\n", "P5\n4 4\n255\nabc", "P5\n4 # sin alto"};
        for (String content : contents) {
            // The lengths 17, 14 and 15 give each file a distinct name, which
            // TemporaryFolder.newFile needs.
            File file = ProgramsTest.writePxM(tmp.newFile(content.length() + ".pgm"), content, new byte[0]);
            try {
                new ImageMatrix(file.getPath());
                fail("Cargo " + content);
            } catch (Error e) {
                assertEquals("No se puede cargar la imagen: " + file.getPath(), e.getMessage());
            }
        }
    }

    @Test
    public void canvasShowsTheMatrixPixels() {
        ImageMatrix image = pattern(3, 4, 3);
        ImageMatrixCanvas canvas = image.getCanvas();
        // The canvas is painted straight into an off-screen image, so no window opens; its size
        // comes from the matrix image.
        BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        canvas.paint(g);
        g.dispose();

        assertEquals(4, shot.getWidth());
        assertEquals(3, shot.getHeight());
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 4; i++)
                assertEquals(image.imageData[0][j][i] << 16 | image.imageData[1][j][i] << 8 | image.imageData[2][j][i],
                    shot.getRGB(i, j) & 0xFFFFFF);
    }

    @Test
    public void hilbertVisitsEveryPixelOnce() {
        for (int[] size : new int[][] {{12, 7}, {1, 5}}) {
            final int[][][] visits = new int[2][size[1]][size[0]], visitsFP = new int[2][size[1]][size[0]];
            new ImageMatrix(2, size[0], size[1]).iterate(ImageMatrix.ITERATE_HILBERT, (image, k, j, i, v) -> visits[k][j][i]++);
            new ImageMatrixFP(2, size[0], size[1]).iterate(ImageMatrixFP.ITERATE_HILBERT, (image, k, j, i, v) -> visitsFP[k][j][i]++);
            for (int k = 0; k < 2; k++)
                for (int j = 0; j < size[1]; j++)
                    for (int i = 0; i < size[0]; i++) {
                        assertEquals(1, visits[k][j][i]);
                        assertEquals(1, visitsFP[k][j][i]);
                    }
        }
    }

    @Test
    public void blocksLeaveOutThePartialEdge() {
        ImageMatrix image = new ImageMatrix(1, 40, 17);
        int[] types = {ImageMatrix.ITERATE_BLOCKS, ImageMatrix.ITERATE_BLOCKS_SIZE_16, ImageMatrix.ITERATE_BLOCKS_SIZE_32};
        // The counts read as 8, 16 and 32 pixel blocks over the first 16 rows of a 40-wide image:
        // 5 across times 2 block rows times 64, then 2 blocks of 256 with the last 8 columns left
        // out, and none for 32 as only 17 rows exist.
        int[] expected = {5 * 2 * 64, 2 * 256, 0};
        for (int t = 0; t < types.length; t++) {
            final int[] count = {0};
            image.iterate(types[t], (img, k, j, i, v) -> {
                if (j < 16) count[0]++;
            });
            assertEquals(expected[t], count[0]);
        }
    }

    @Test
    public void unknownIterateTypesAreRefused() {
        Runnable[] calls = {
            () -> new ImageMatrix(1, 2, 2).iterate(ImageMatrix.ITERATE_RASTER | ImageMatrix.ITERATE_HILBERT, (img, k, j, i, v) -> { }),
            () -> new ImageMatrixFP(1, 2, 2).iterate(0, (img, k, j, i, v) -> { }),
            () -> new ImageMatrix(1, 2, 2).getPixelEnumerator(0x08)};
        for (Runnable call : calls) {
            try {
                // fail() throws an AssertionError, which the IllegalArgumentException catch lets
                // through, so a call that does not throw ends the test.
                call.run();
                fail();
            } catch (IllegalArgumentException e) {
                // esperado
            }
        }
    }

    @Test
    public void composedIterationHandsEveryPixelToTheFilter() {
        ImageMatrix source = pattern(2, 10, 9), copy = source.newSameSize();
        PixelIterator apply = ImageMatrix.getApplyFilterIterator();
        // Hilbert order over 4×4 blocks with raster order inside, on a 10×9 image that 4 does not
        // divide; equality needs every sample copied, apart from the zero at plane 0 origin that
        // copy already holds.
        source.iterateCompose(ImageMatrix.ITERATE_HILBERT, ImageMatrix.ITERATE_RASTER, 4, 4,
            (img, k, j, i, v) -> apply.processPixel(copy, k, j, i, v));
        assertArrayEquals(source.imageData, copy.imageData);
    }

    @Test
    public void enumerationFollowsIterateAndWritesBack() {
        ImageMatrix image = pattern(2, 6, 5);
        List<String> visited = new ArrayList<String>(), enumerated = new ArrayList<String>();
        image.iterate(ImageMatrix.ITERATE_HILBERT, (img, k, j, i, v) -> visited.add(k + "," + j + "," + i + "=" + v));
        ImageMatrixEnumeration pixels = image.getPixelEnumerator(ImageMatrix.ITERATE_HILBERT);
        ImageMatrixEnumerationItem item = null;
        while (pixels.hasMoreElements()) {
            item = pixels.nextElement();
            enumerated.add(item.k + "," + item.j + "," + item.i + "=" + item.pixelValue);
        }
        assertEquals(visited, enumerated);

        // item is the last enumerated pixel; setting it must change the matrix itself.
        item.setPixelValue((short) 200);
        assertEquals(200, image.imageData[item.k][item.j][item.i]);
    }

    @Test
    public void toImageMatrixStretchesEachPlane() {
        ImageMatrixFP image = new ImageMatrixFP(2, 3, 1);
        image.imageData[0][0] = new double[] {0, 0.5, 1.1};
        image.imageData[1][0] = new double[] {5, -3, 1};
        ImageMatrix stretched = image.toImageMatrix();
        // Each plane is stretched between its own minimum and maximum and truncated: 0.5 / 1.1 ×
        // 255 = 115.9 gives 115, and in plane 1 the range −3..5 maps 1 to 4 / 8 × 255 = 127.5,
        // kept as 127.
        assertArrayEquals(new short[] {0, 115, 255}, stretched.imageData[0][0]);
        assertArrayEquals(new short[] {255, 0, 127}, stretched.imageData[1][0]);
    }
}
