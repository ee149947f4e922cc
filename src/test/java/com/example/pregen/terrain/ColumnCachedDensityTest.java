/*
 * Checks ColumnCachedDensity.wrapIfColumnConstant. A shifted noise whose two shift inputs are
 * flat() nodes, with no y dependence, must come back as a new object that gives exactly the same
 * value at every sampled position. Three variants, each differing from that shape in one input,
 * must come back as the very same object.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Random;

import net.minecraft.class_5216;
import net.minecraft.class_6568;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.junit.jupiter.api.Test;

class ColumnCachedDensityTest {
    private static final int MIN_X = -48;
    private static final int MIN_Z = 32;

    private static class_6880<class_5216.class_5487> noise(int octave) {
        return class_6880.method_40223(new class_5216.class_5487(octave, 1.0, 0.5));
    }

    private static class_6910 flat(int octave) {
        // Both shifts come from method_40479 and are wrapped in class_6568.class_6951 at the same
        // MIN_X and MIN_Z that are later passed to wrapIfColumnConstant.
        class_6910 function = class_6916.method_40487(class_6916.method_40479(), class_6916.method_40479(), 0.3, noise(octave));
        return new class_6568.class_6951(function, MIN_X, MIN_Z);
    }

    @Test
    void aColumnConstantShiftedNoiseIsWrappedAndGivesTheSameValues() {
        // Each shift input uses its own octave, so the two flat() nodes are not equal.
        class_6910 shifted = class_6916.method_40487(flat(1), flat(2), 0.25, noise(-1));
        class_6910 wrapped = ColumnCachedDensity.wrapIfColumnConstant(shifted, MIN_X, MIN_Z);
        assertNotSame(shifted, wrapped);
        Random random = new Random(5);
        for (int i = 0; i < 5000; i++) {
            // x and z run from 8 below the minimum corner to 23 above it, so positions on both
            // sides of MIN_X and MIN_Z are compared.
            int x = MIN_X - 8 + random.nextInt(32);
            int y = random.nextInt(128) - 64;
            int z = MIN_Z - 8 + random.nextInt(32);
            class_6910.class_6914 at = new class_6910.class_6914(x, y, z);
            // The values are compared with no tolerance, so the wrapper must reproduce them
            // exactly.
            assertEquals(shifted.method_40464(at), wrapped.method_40464(at), x + ", " + y + ", " + z);
        }
    }

    @Test
    void shiftedNoiseThatVariesWithYOrWithoutFlatShiftsIsLeftAlone() {
        // Unlike the wrapped shape, this one uses the class_6940 constructor with 1.0 as its fifth
        // argument.
        class_6910 withY = new class_6916.class_6940(flat(1), class_6916.method_40480(0.0), flat(2), 0.25, 1.0, noise(0));
        assertSame(withY, ColumnCachedDensity.wrapIfColumnConstant(withY, MIN_X, MIN_Z));
        // A constant in place of the first flat() shift is enough to keep the node unwrapped.
        class_6910 notFlat = class_6916.method_40487(class_6916.method_40480(1.0), flat(2), 0.25, noise(0));
        assertSame(notFlat, ColumnCachedDensity.wrapIfColumnConstant(notFlat, MIN_X, MIN_Z));
        // Here the second input is a method_40481 node instead of a constant, and the fifth
        // argument is 0.0.
        class_6910 yShifted = new class_6916.class_6940(flat(1), class_6916.method_40481(0, 10, 0, 1), flat(2), 0.25, 0.0, noise(0));
        assertSame(yShifted, ColumnCachedDensity.wrapIfColumnConstant(yShifted, MIN_X, MIN_Z));
    }
}
