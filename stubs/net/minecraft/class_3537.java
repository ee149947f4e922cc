// Stand-in for the host (Minecraft): octaves of improved noise.
package net.minecraft;

public class class_3537 {
    private static final double WRAP = 33554432.0;

    private class_3537() {
    }

    /** Wraps a coordinate into a range of 2^25 around zero, so that large ones keep their precision. */
    public static double method_16452(double value) {
        return value - Math.floor(value / WRAP + 0.5) * WRAP;
    }
}
