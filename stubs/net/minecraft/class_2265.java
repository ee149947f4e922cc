// Stand-in for the host (Minecraft): a column position, x and z.
package net.minecraft;

public record class_2265(int comp_638, int comp_639) {
}
