// Stand-in for the host (Minecraft): the list of stronghold pieces being laid out.
package net.minecraft;

public class class_6626 {
}
