/*
 * Checks FlatClimateIndex.of against a brute-force nearest search over 70 random entries, each
 * made of seven parameter ranges, using 3000 random six-value targets. Only the distance of the
 * entry found is compared, not the entry itself, since several entries can tie at the nearest
 * distance.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_6544;

import org.junit.jupiter.api.Test;

class FlatClimateIndexTest {
    private static long axis(long value, class_6544.class_6546 range) {
        // This is the squared distance from the value to the range, and it is 0 inside the range.
        // With comp_103 = 10 and comp_104 = 20, a value of 25 gives 25, 5 gives 25, and 15 gives
        // 0.
        long distance = value > range.comp_104() ? value - range.comp_104() : Math.max(range.comp_103() - value, 0);
        return distance * distance;
    }

    private static long distance(class_6544.class_6546[] ranges, long[] target) {
        long total = 0;
        // The seventh range is measured against 0, because a target has only six values.
        for (int i = 0; i < 7; i++) total += axis(i < 6 ? target[i] : 0, ranges[i]);
        return total;
    }

    @Test
    void findsTheNearestEntryAsABruteForceSearchDoes() {
        Random random = new Random(9);
        List<class_6544.class_6546[]> parameters = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            class_6544.class_6546[] ranges = new class_6544.class_6546[7];
            for (int p = 0; p < 7; p++) {
                // Each seventh range starts at 0, so the 0 it is measured against always lies
                // inside it and that axis always adds 0.
                long min = p < 6 ? random.nextInt(20000) - 10000 : 0;
                ranges[p] = new class_6544.class_6546(min, min + random.nextInt(p < 6 ? 3000 : 500));
            }
            parameters.add(ranges);
            values.add(i);
        }
        // of can return null, and the test requires an index for this list.
        FlatClimateIndex index = FlatClimateIndex.of(new class_6544.class_6547<>(parameters, values));
        assertNotNull(index);
        for (int i = 0; i < 3000; i++) {
            long[] target = new long[6];
            // Targets reach up to 12000 either way, a little past the -10000 to 12998 span the
            // entries cover.
            for (int p = 0; p < 6; p++) target[p] = random.nextInt(24000) - 12000;
            Object found = index.findValue(new class_6544.class_6553(target[0], target[1], target[2], target[3], target[4], target[5]));
            long nearest = parameters.stream().mapToLong(ranges -> distance(ranges, target)).min().orElseThrow();
            // The found value is the entry's index in parameters, so its ranges can be measured
            // against the brute-force minimum.
            assertEquals(nearest, distance(parameters.get((Integer) found), target));
        }
    }
}
