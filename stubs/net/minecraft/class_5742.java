// Stand-in for the host (Minecraft): quart (4-block) coordinate helpers.
package net.minecraft;

public final class class_5742 {
    private class_5742() {
    }

    public static int method_33101(int quart) {
        return quart << 2;
    }
}
