// Stand-in for the host (Minecraft): an entity.
package net.minecraft;

public abstract class class_1297 {
}
