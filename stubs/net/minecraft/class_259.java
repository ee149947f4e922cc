// Stand-in for the host (Minecraft): shape helpers.
package net.minecraft;

public final class class_259 {
    private static final class_265 FULL = new class_265(true);

    private class_259() {
    }

    public static class_265 method_1077() {
        return FULL;
    }

    /** Whether the operation leaves any space of the two shapes. */
    public static boolean method_1074(class_265 first, class_265 second, class_247 operation) {
        return operation.apply(first.full, second.full);
    }
}
