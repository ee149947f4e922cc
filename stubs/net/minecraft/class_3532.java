// Stand-in for the host (Minecraft): math helpers.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Maps {@code value} from [fromMin, fromMax] to [toMin, toMax], clamped to the ends. */
    public static double method_32854(double value, double fromMin, double fromMax, double toMin, double toMax) {
        double t = method_15350((value - fromMin) / (fromMax - fromMin), 0.0, 1.0);
        return toMin + t * (toMax - toMin);
    }

    public static int method_15357(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /** The improved-noise fade curve 6t^5 - 15t^4 + 10t^3. */
    public static double method_16435(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Trilinear interpolation of the eight corner values. */
    public static double method_16438(double tx, double ty, double tz, double v000, double v100, double v010,
                                      double v110, double v001, double v101, double v011, double v111) {
        return lerp(tz, lerp(ty, lerp(tx, v000, v100), lerp(tx, v010, v110)),
                lerp(ty, lerp(tx, v001, v101), lerp(tx, v011, v111)));
    }

    public static int method_48116(int value, int divisor) {
        return Math.floorDiv(value, divisor);
    }
}
