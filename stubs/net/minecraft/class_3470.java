// Stand-in for the host (Minecraft): a structure piece placed from a template.
package net.minecraft;

public class class_3470 {
}
