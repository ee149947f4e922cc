// Stand-in for the host (Minecraft): the random source of world generation.
package net.minecraft;

public class class_2919 {
}
