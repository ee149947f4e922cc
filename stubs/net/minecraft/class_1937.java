// Stand-in for the host (Minecraft): a world.
package net.minecraft;

public abstract class class_1937 {
}
