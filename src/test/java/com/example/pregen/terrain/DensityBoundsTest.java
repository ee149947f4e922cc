/*
 * Checks that DensityBounds.compile and evaluate bound a density tree over one cell of 4 x 8 x 4
 * blocks. Every known node kind, alone and nested, is sampled block by block across 64 cells, and
 * the samples are compared with the compiled bounds. maxAbs must cover the largest magnitude and
 * stay finite, and allPositive and allNonPositive must not claim a side that some sample
 * contradicts. A node type the bounds do not know makes the result unbounded and undecided. A
 * structure piece added through class_5817 makes cells within its reach unknown, while far cells
 * keep the gradient's bounds.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3341;
import net.minecraft.class_3780;
import net.minecraft.class_5216;
import net.minecraft.class_5817;
import net.minecraft.class_5847;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;

import org.junit.jupiter.api.Test;

class DensityBoundsTest {
    private static final int WIDTH = 4;
    private static final int HEIGHT = 8;
    private static final int MIN_Y = -32;
    private static final int CELL_X = 1;
    /** The cells' grid starts here, where {@link #STEEP} rises with x and z. */
    private static final int GRID_X = -8;
    private static final int GRID_Z = -16;

    /**
     * By the checks in positiveAndNonPositiveCellsAreDecided, LOW stays above -1.5 in y cell 0,
     * below 1.5 in y cell 15, and crosses zero within y cell 4.
     */
    private static final class_6910 LOW = class_6916.method_40481(-40, 40, -1.0, 1.0);
    private static final class_6910 HIGH = class_6916.method_40481(0, 64, 2.0, -3.0);
    private static final class_6910 NOISE = class_6916.method_40487(class_6916.method_40479(), class_6916.method_40479(), 0.7,
            class_6880.method_40223(new class_5216.class_5487(0, 0.8, 0.4)));
    /** Changes a lot within a cell in x and z. */
    private static final class_6910 STEEP = class_6916.method_40487(class_6916.method_40479(), class_6916.method_40479(), 1.3,
            class_6880.method_40223(new class_5216.class_5487(2, 1.0)));

    /**
     * The three helpers only shorten the class_6916 calls used to build the trees.
     */
    private static class_6910 add(class_6910 a, class_6910 b) {
        return class_6916.method_40486(a, b);
    }

    private static class_6910 mul(class_6910 a, class_6910 b) {
        return class_6916.method_40500(a, b);
    }

    private static class_6910 constant(double value) {
        return class_6916.method_40480(value);
    }

    private static double sample(class_6910 density, int x, int y, int z) {
        return density.method_40464(new class_6910.class_6914(x, y, z));
    }

    /**
     * A fresh DensityBounds is compiled for every call, then evaluated at the cell's block origin.
     * For cellY 2 and cellZ 1 that origin is (-8 + 4, -32 + 16, -16 + 4) = (-4, -16, -12), with
     * width 4 and height 8.
     */
    private static DensityBounds bounds(class_6910 density, int cellY, int cellZ) {
        DensityBounds bounds = DensityBounds.compile(density, class_6748.method_39336());
        bounds.evaluate(cellY, cellZ, GRID_X + CELL_X * WIDTH, MIN_Y + cellY * HEIGHT, GRID_Z + cellZ * WIDTH, WIDTH, HEIGHT);
        return bounds;
    }

    /** Every value sampled in a cell lies within the bounds compiled for it (to the decision margin). */
    private static void assertBoundsHold(class_6910 density) {
        // Sixteen y cells cover y -32 to 95 and four z cells cover z -16 to -1, all at x -4 to -1.
        for (int cellY = 0; cellY < 16; cellY++) {
            for (int cellZ = 0; cellZ < 4; cellZ++) {
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                for (int x = GRID_X + CELL_X * WIDTH; x < GRID_X + (CELL_X + 1) * WIDTH; x++) {
                    for (int y = MIN_Y + cellY * HEIGHT; y < MIN_Y + (cellY + 1) * HEIGHT; y++) {
                        for (int z = GRID_Z + cellZ * WIDTH; z < GRID_Z + (cellZ + 1) * WIDTH; z++) {
                            double value = sample(density, x, y, z);
                            min = Math.min(min, value);
                            max = Math.max(max, value);
                        }
                    }
                }
                String where = density + " in cell " + cellY + ", " + cellZ;
                DensityBounds bounds = bounds(density, cellY, cellZ);
                assertTrue(bounds.maxAbs() >= Math.max(Math.abs(min), Math.abs(max)), where);
                assertTrue(bounds.maxAbs() < Double.POSITIVE_INFINITY, where);
                // Shifting by -min puts the lowest sample at exactly 0, and shifting by -max puts
                // the highest sample at 0. In both cases the test expects neither decision, so a
                // true result would mean a bound had passed a sample.
                assertFalse(bounds(add(density, constant(-min)), cellY, cellZ).allPositive(), "low bound above a sample: " + where);
                assertFalse(bounds(add(density, constant(-max)), cellY, cellZ).allNonPositive(), "high bound below a sample: " + where);
            }
        }
    }

    @Test
    void sampledValuesLieWithinTheBoundsOfEveryKnownNode() {
        class_6910 sum = add(LOW, HIGH);
        // The interpolated node is given the same grid origin and cell sizes as the test, with 16
        // and 4 cell counts matching the y and z loops. fillSlices(CELL_X) is called on it before
        // any tree is sampled.
        class_6568.class_5917 interpolated = new class_6568.class_5917(add(mul(LOW, HIGH), STEEP), GRID_X, MIN_Y, GRID_Z, WIDTH, HEIGHT, 16, 4);
        interpolated.fillSlices(CELL_X);
        // The list covers sums, products, both two-argument class_6916 combinators, constant
        // scaling, each unary method on sum, method_40468 and method_40485, method_40512, noise,
        // the interpolated node, and one mix nesting several of these.
        List<class_6910> trees = List.of(sum, mul(LOW, HIGH), class_6916.method_40505(LOW, HIGH), class_6916.method_40508(LOW, HIGH),
                mul(constant(2.5), LOW), add(HIGH, constant(-0.5)), mul(HIGH, constant(-1.5)),
                sum.method_40471(), sum.method_40472(), sum.method_40473(), sum.method_40474(), sum.method_40475(),
                mul(sum, constant(0.7)).method_40476(), LOW.method_40472(), HIGH.method_40471(),
                sum.method_40468(-0.5, 0.7), class_6916.method_40485(LOW, -0.2, 0.3, HIGH, mul(LOW, LOW)),
                class_6916.method_40512(sum), NOISE, interpolated,
                class_6916.method_40508(add(interpolated, LOW.method_40474()), mul(class_6916.method_40512(HIGH), LOW.method_40473())));
        for (class_6910 tree : trees) {
            assertBoundsHold(tree);
        }
    }

    @Test
    void positiveAndNonPositiveCellsAreDecided() {
        // Cell 0 covers y -32 to -25, cell 15 covers y 88 to 95, and cell 4 covers y 0 to 7.
        assertTrue(bounds(add(LOW, constant(1.5)), 0, 0).allPositive());
        assertTrue(bounds(add(LOW, constant(-1.5)), 15, 0).allNonPositive());
        DensityBounds crossing = bounds(LOW, 4, 0);
        assertFalse(crossing.allPositive() || crossing.allNonPositive());
    }

    /** A density function from outside the game. */
    private record Outside(double value) implements class_6910 {
        public double method_40464(class_6910.class_6912 context) {
            return value;
        }

        public void method_40470(double[] values, class_6910.class_6911 contexts) {
            contexts.method_40478(values, this);
        }

        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(this);
        }

        public double comp_377() {
            return value;
        }

        public double comp_378() {
            return value;
        }

        public class_7243<? extends class_6910> method_41062() {
            return null;
        }
    }

    @Test
    void aNodeItDoesNotKnowIsUnbounded() {
        // The unknown node makes the bounds unbounded whether it stands alone, in a sum, or in a
        // product with a known node.
        for (class_6910 tree : List.of(new Outside(5.0), add(new Outside(5.0), constant(1.0)), mul(LOW, new Outside(-2.0)))) {
            DensityBounds bounds = bounds(tree, 0, 0);
            assertEquals(Double.POSITIVE_INFINITY, bounds.maxAbs());
            assertFalse(bounds.allPositive() || bounds.allNonPositive());
        }
    }

    @Test
    void structurePiecesMakeTheirCellsUnknownAndLeaveOthersAtZero() {
        // One piece fills x and z 40 to 50 and y 0 to 10. The second iterator passed to class_5817
        // is empty.
        class_3341 box = new class_3341(40, 0, 40, 50, 10, 50);
        class_5817 beardifier = new class_5817(
                new ObjectArrayList<>(List.of(new class_5817.class_7301(box, class_5847.BEARD, 0))).iterator(),
                new ObjectArrayList<class_3780>().iterator());
        class_6910 density = add(LOW, beardifier);
        // isSumWith must find the beardifier as one term of the sum with LOW.
        assertTrue(DensityBounds.isSumWith(density, beardifier));
        DensityBounds far = DensityBounds.compile(density, class_6748.method_39336());
        // Cells are evaluated here with explicit origins rather than through bounds(), so they can
        // be placed far from the piece and next to it.
        far.evaluate(15, 0, 0, 88, 0, WIDTH, HEIGHT);
        assertTrue(far.allPositive(), "the gradient alone, above the piece's reach");
        DensityBounds near = DensityBounds.compile(density, class_6748.method_39336());
        near.evaluate(0, 0, 60, 20, 60, WIDTH, HEIGHT);
        // The cell at origin (60, 20, 60) lies within the piece's reach, and there maxAbs becomes
        // infinite.
        assertEquals(Double.POSITIVE_INFINITY, near.maxAbs());
    }
}
