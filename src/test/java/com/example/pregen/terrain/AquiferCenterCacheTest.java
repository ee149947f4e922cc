/*
 * Checks AquiferCenterCache against a brute-force search over the twelve cells around a position.
 * center places one seeded, repeatable point in each 16 x 12 x 16 cell, and level derives a fluid
 * level from it. The test uses 20000 random positions and compares three things: the three nearest
 * squared distances, the nearest and third positions where ties cannot reorder them, and
 * isAboveAllFluid.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class AquiferCenterCacheTest {
    /** A center in every 16 x 12 x 16 cell, at a random offset of that cell. */
    private static long center(int x, int y, int z) {
        // The seed mixes the cell coordinates, so every call for the same cell gives the same
        // center. The offsets are 0 to 9 in x and z and 0 to 8 in y.
        Random random = new Random(x * 341873128712L + y * 132897987541L + z);
        return class_2338.method_10064(x * 16 + random.nextInt(10), y * 12 + random.nextInt(9), z * 16 + random.nextInt(10));
    }

    private static int level(long center) {
        // The level runs from the center's y minus 4 to y plus 2. For example, a center at y 30
        // whose packed value mod 7 is 5 gets level 31.
        return class_2338.method_10071(center) - 4 + (int) Math.floorMod(center, 7L);
    }

    /** The twelve candidate centers of a position, nearest first. */
    private static List<long[]> bruteForce(int x, int y, int z) {
        List<long[]> candidates = new ArrayList<>();
        // Subtracting 5 in x and z and adding 1 in y picks the base cell. Two cells in x and z and
        // three in y then give 2 * 3 * 2 = 12 candidates. For example, x 20 gives floorDiv(15, 16)
        // = 0, so cells 0 and 1 are searched; y 10 gives floorDiv(11, 12) = 0, so cells -1 to 1
        // are searched.
        int gx = Math.floorDiv(x - 5, 16);
        int gy = Math.floorDiv(y + 1, 12);
        int gz = Math.floorDiv(z - 5, 16);
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    long c = center(gx + dx, gy + dy, gz + dz);
                    long ex = class_2338.method_10061(c) - x;
                    long ey = class_2338.method_10071(c) - y;
                    long ez = class_2338.method_10083(c) - z;
                    // Each entry holds the squared distance first and the packed center second.
                    // The sort is stable, so tied entries keep the order of the loops.
                    candidates.add(new long[] {ex * ex + ey * ey + ez * ez, c});
                }
            }
        }
        candidates.sort(Comparator.comparingLong(candidate -> candidate[0]));
        return candidates;
    }

    @Test
    void findsTheSameNearestCentersAndFluidLevelsAsABruteForceSearch() {
        AquiferCenterCache cache = new AquiferCenterCache(AquiferCenterCacheTest::center, AquiferCenterCacheTest::level);
        Random random = new Random(11);
        for (int i = 0; i < 20000; i++) {
            int x = random.nextInt(400) - 200;
            int y = random.nextInt(200) - 100;
            int z = random.nextInt(400) - 200;
            List<long[]> expected = bruteForce(x, y, z);
            cache.findNearest(x, y, z);
            String at = x + ", " + y + ", " + z;
            assertEquals(expected.get(0)[0], cache.firstDistance, at);
            assertEquals(expected.get(1)[0], cache.secondDistance, at);
            assertEquals(expected.get(2)[0], cache.thirdDistance, at);
            // A position is compared only when its distance has no tie with its neighbours in the
            // sorted list, since the cache may order equal distances differently.
            if (expected.get(0)[0] != expected.get(1)[0]) assertEquals(expected.get(0)[1], cache.firstPosition, at);
            if (expected.get(2)[0] != expected.get(1)[0] && expected.get(2)[0] != expected.get(3)[0]) {
                assertEquals(expected.get(2)[1], cache.thirdPosition, at);
            }
            // The highest level among all twelve candidates, not only the nearest three, decides
            // whether the position is above all fluid by AIR_MARGIN_ABOVE_FLUID.
            int highest = expected.stream().mapToInt(candidate -> level(candidate[1])).max().orElseThrow();
            assertEquals(y >= highest + AquiferCenterCache.AIR_MARGIN_ABOVE_FLUID, cache.isAboveAllFluid(x, y, z), at);
        }
    }
}
