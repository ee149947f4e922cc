// Stand-in for the host (Minecraft): the string tag type.
package net.minecraft;

public final class class_2519 {
    /** Type id of a string tag. */
    public static final int field_21045 = 8;

    private class_2519() {
    }
}
