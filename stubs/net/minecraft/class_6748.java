// Stand-in for the host (Minecraft): blends new terrain into chunks of older versions; there are none here.
package net.minecraft;

public final class class_6748 {
    private static final class_6748 EMPTY = new class_6748();

    private class_6748() {
    }

    public static class_6748 method_39336() {
        return EMPTY;
    }

    public static class_6748 method_39342(class_3233 region) {
        return EMPTY;
    }
}
