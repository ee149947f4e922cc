// Stand-in for the host (Minecraft): a random source.
package net.minecraft;

public interface class_5819 {
    int method_43048(int bound);
}
