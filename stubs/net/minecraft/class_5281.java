// Stand-in for the host (Minecraft): a level that structure pieces are placed in.
package net.minecraft;

public class class_5281 {
}
