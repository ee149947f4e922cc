// Stand-in for the host (Minecraft): the ore vein filler.
package net.minecraft;

public class class_6955 {
}
