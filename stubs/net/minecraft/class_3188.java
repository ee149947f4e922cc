// Stand-in for the host (Minecraft): the stronghold structure.
package net.minecraft;

public class class_3188 {
}
