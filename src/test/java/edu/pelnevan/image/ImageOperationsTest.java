/*
 * Exercises ImageOperations on pattern images: mixing halves and quarters of two images, gray
 * averaging with cropping, nearest-neighbour scaling, and block, image and plane copies clipped at
 * the image edge.
 */
package edu.pelnevan.image;

import static edu.pelnevan.image.ImageMatrixTest.pattern;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

public class ImageOperationsTest {

    @Test
    public void mixTakesLeftColumnsFromTheSecondAndSwapsBottomQuarters() {
        ImageMatrix first = pattern(1, 8, 8), second = pattern(1, 8, 8);
        // Adding 100 moves the second image to 100..163, apart from the first's 0..63, so each
        // output sample shows its source.
        for (short[] row : second.imageData[0])
            for (int i = 0; i < 8; i++)
                row[i] += 100;
        ImageMatrix mixed = ImageOperations.mixImages(first, second, 1, 0.5);

        for (int j = 0; j < 8; j++)
            for (int i = 0; i < 8; i++) {
                // Rows 4..7 read the column 4 away, wrapping, and any source column below 4 comes
                // from the second image; for j = 6, i = 1 the expected value is first[6][5].
                int fromI = j < 4 ? i : (i + 4) % 8;
                ImageMatrix from = (fromI < 4) ? second : first;
                assertEquals(from.imageData[0][j][fromI], mixed.imageData[0][j][i]);
            }
        try {
            ImageOperations.mixImages(pattern(3, 8, 8), second, 1, 0.5);
            fail("Mezclo una imagen en color con una en grises");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void squaredSizeAveragesPlanesAndCrops() {
        ImageMatrix image = pattern(3, 5, 3);
        ImageMatrix gray = ImageOperations.assureSquaredSize(image);
        assertEquals(1, gray.planes);
        assertEquals(2, gray.width);
        assertEquals(2, gray.height);
        // At (1,1) the planes hold 6, 76 and 146, so the gray sample is 228 / 3 = 76.
        assertEquals((image.imageData[0][1][1] + image.imageData[1][1][1] + image.imageData[2][1][1]) / 3, gray.imageData[0][1][1]);

        ImageMatrix colour = ImageOperations.assureSquaredSize(image, false);
        assertEquals(3, colour.planes);
        assertEquals(image.imageData[2][1][1], colour.imageData[2][1][1]);
    }

    @Test
    public void scalingUsesTheNearestNeighbour() {
        ImageMatrix image = pattern(2, 8, 8);
        ImageMatrix up = ImageOperations.scaleUp(image, 3), down = ImageOperations.scaleDown(image, 3);
        // The asserts fit a factor of 4 for argument 3: 8 × 4 = 32, 23 / 4 = 5, 11 / 4 = 2 and 8 /
        // 4 = 2, while argument 1 returns the same object.
        assertEquals(32, up.width);
        assertEquals(image.imageData[1][5][2], up.imageData[1][23][11]);
        assertEquals(2, down.height);
        assertEquals(image.imageData[1][4][4], down.imageData[1][1][1]);
        assertSame(image, ImageOperations.scaleDown(image, 1));
    }

    @Test
    public void blocksAndCopiesAreClippedToTheImage() {
        ImageMatrix image = pattern(1, 4, 4), original = ImageOperations.copyImage(image);
        assertNotSame(image.imageData[0][0], original.imageData[0][0]);
        // Placed at (3,3) the 2×2 block keeps only its 1×1 corner, so only (0,0) and (3,3) swap
        // and (0,1) stays.
        ImageOperations.swapBlock(image, new Rectangle(0, 0, 2, 2), new Point(3, 3));
        assertEquals(original.imageData[0][3][3], image.imageData[0][0][0]);
        assertEquals(original.imageData[0][0][0], image.imageData[0][3][3]);
        assertEquals(original.imageData[0][0][1], image.imageData[0][0][1]);

        ImageMatrix small = new ImageMatrix(1, 3, 3);
        ImageOperations.copyBlock(original, small, new Rectangle(1, 1, 3, 3), new Point(1, 1));
        // Source rows and columns 1..3 fit only 2×2 at (1,1) in the 3×3 target; with value 4j + i
        // those are 5, 6, 9 and 10.
        assertArrayEquals(new short[][] {{0, 0, 0}, {0, 5, 6}, {0, 9, 10}}, small.imageData[0]);

        ImageMatrix large = new ImageMatrix(3, 5, 5);
        ImageOperations.copyImage(original, large);
        ImageOperations.copyPlane(original, 0, large, 2);
        assertEquals(original.imageData[0][3][3], large.imageData[0][3][3]);
        assertEquals(original.imageData[0][3][3], large.imageData[2][3][3]);
        // The 4×4 copy fills only its own area of the 5×5 planes, so (4,4) stays zero.
        assertEquals(0, large.imageData[0][4][4]);
    }
}
