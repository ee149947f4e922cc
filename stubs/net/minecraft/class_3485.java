// Stand-in for the host (Minecraft): the structure template manager; the stand-in worlds use no templates.
package net.minecraft;

public class class_3485 {
}
