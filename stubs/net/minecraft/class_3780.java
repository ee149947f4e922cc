// Stand-in for the host (Minecraft): a junction of a structure piece.
package net.minecraft;

public record class_3780(int method_16610, int method_16611, int method_16609) {
}
