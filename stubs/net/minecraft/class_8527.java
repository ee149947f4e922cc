// Stand-in for the host (Minecraft): a chunk the light engine can read.
package net.minecraft;

public interface class_8527 {
}
