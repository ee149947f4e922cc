// Stand-in for the host (Minecraft): a boolean operation on two shapes.
package net.minecraft;

public interface class_247 {
    /** Space in the first shape and not in the second. */
    class_247 field_16892 = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
