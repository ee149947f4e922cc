// Stand-in for the host (Minecraft): makes the random source of a position.
package net.minecraft;

public interface class_6574 {
    class_5819 method_38418(int x, int y, int z);
}
