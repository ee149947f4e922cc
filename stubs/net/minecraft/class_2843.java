// Stand-in for the host (Minecraft): data for upgrading a chunk from an older version; none here.
package net.minecraft;

public final class class_2843 {
    public static final class_2843 field_12950 = new class_2843();

    private class_2843() {
    }
}
