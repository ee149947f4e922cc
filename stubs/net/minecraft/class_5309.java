// Stand-in for the host (Minecraft): the height range and cell size of generator noise.
package net.minecraft;

public record class_5309(int comp_173, int comp_174, int method_39545) {
    /** The settings limited to the height of {@code chunk}. */
    public class_5309 method_42368(class_2791 chunk) {
        int minY = Math.max(comp_173, chunk.method_31607());
        int maxY = Math.min(comp_173 + comp_174, chunk.method_31600());
        return new class_5309(minY, maxY - minY, method_39545);
    }
}
