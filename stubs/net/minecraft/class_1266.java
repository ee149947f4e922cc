// Stand-in for the host (Minecraft): the local difficulty at a position.
package net.minecraft;

public record class_1266(int difficulty, long dayTime, long inhabitedTime, float moonBrightness) {
}
