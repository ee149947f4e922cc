/*
 * Checks FastImprovedNoise built from a 256-entry permutation table that is shuffled from a seed.
 * The noise must be zero at integer lattice points and continuous across cell borders, and its
 * values must span a plausible range. Its three constructor offsets must be added to the input
 * position, and a different table must give different values. The five-argument noise must
 * quantise the local y by the y scale and cap it by the y max.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class FastImprovedNoiseTest {
    /**
     * A Fisher-Yates shuffle of 0 to 255 with a seeded Random. Entries 128 to 255 are stored as
     * negative bytes.
     */
    private static byte[] permutation(long seed) {
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) table[i] = (byte) i;
        Random random = new Random(seed);
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte swap = table[i];
            table[i] = table[j];
            table[j] = swap;
        }
        return table;
    }

    /**
     * With all offsets at 0, noise(x, y, z) samples the table at the given position unchanged.
     */
    private final FastImprovedNoise noise = new FastImprovedNoise(permutation(42), 0, 0, 0);

    @Test
    void isZeroAtLatticePointsAndContinuousAcrossCellBorders() {
        Random random = new Random(7);
        double largest = 0;
        for (int i = 0; i < 2000; i++) {
            int x = random.nextInt(600) - 300;
            int y = random.nextInt(600) - 300;
            int z = random.nextInt(600) - 300;
            assertEquals(0.0, noise.noise(x, y, z), 1e-12);
            double a = random.nextDouble();
            double b = random.nextDouble();
            // Values taken 1e-9 on each side of an integer plane must agree to within 1e-6.
            double e = 1e-9;
            assertEquals(noise.noise(x - e, y + a, z + b), noise.noise(x + e, y + a, z + b), 1e-6, "x border");
            assertEquals(noise.noise(x + a, y - e, z + b), noise.noise(x + a, y + e, z + b), 1e-6, "y border");
            assertEquals(noise.noise(x + a, y + b, z - e), noise.noise(x + a, y + b, z + e), 1e-6, "z border");
            // z + a * b keeps the sampled point off the lattice, so the largest magnitude reflects
            // values inside cells.
            largest = Math.max(largest, Math.abs(noise.noise(x + a, y + b, z + a * b)));
        }
        assertTrue(largest > 0.3 && largest <= 1.1, "values span the noise's range: " + largest);
    }

    @Test
    void theOffsetsShiftThePosition() {
        FastImprovedNoise shifted = new FastImprovedNoise(permutation(42), 10.25, -3.5, 7.75);
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) {
            double x = random.nextDouble() * 100 - 50;
            double y = random.nextDouble() * 100 - 50;
            double z = random.nextDouble() * 100 - 50;
            // The shifted noise at (x, y, z) equals the plain one at (x + 10.25, y - 3.5, z +
            // 7.75), so each offset is added to its coordinate.
            assertEquals(noise.noise(x + 10.25, y - 3.5, z + 7.75), shifted.noise(x, y, z), 1e-9);
        }
        // Seed 43 gives a different table and so a different value at (0.5, 0.5, 0.5).
        assertNotEquals(noise.noise(0.5, 0.5, 0.5), new FastImprovedNoise(permutation(43), 0, 0, 0).noise(0.5, 0.5, 0.5));
    }

    @Test
    void yScaleQuantisesTheGradientYAndYMaxCapsIt() {
        // At a local y of 0.7 a y scale of 0.5 quantises to 0.5, one of 0.3 to 0.6; the result is linear in that step.
        double x = 12.3;
        double y = 3.7;
        double z = -8.6;
        double plain = noise.noise(x, y, z);
        double half = noise.noise(x, y, z, 0.5, -1);
        double tenths = noise.noise(x, y, z, 0.3, -1);
        assertNotEquals(plain, half);
        // The quantised steps are 0.6 for the 0.3 scale and 0.5 for the 0.5 scale, and 0.6 / 0.5 =
        // 1.2. A y max of -1 leaves both steps uncapped.
        assertEquals(1.2 * (half - plain), tenths - plain, 1e-9);
        assertEquals(plain, noise.noise(x, y, z, 0.5, 0.2), 1e-12, "y max below the local y caps it: quantised to 0");
        assertEquals(half, noise.noise(x, y, z, 0.5, 0.9), 1e-12, "y max above the local y leaves it");
        assertEquals(plain, noise.noise(x, y, z, 1.0, -1), 1e-12, "a scale of a whole cell quantises to 0");
    }
}
