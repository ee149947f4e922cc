// Stand-in for the host (Minecraft): a biome.
package net.minecraft;

public record class_1959(String name) {
}
