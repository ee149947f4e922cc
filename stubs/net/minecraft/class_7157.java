// Stand-in for the host (Minecraft): what command arguments are built with.
package net.minecraft;

public class class_7157 {
}
