// Stand-in for the host (Minecraft): a block shape, either the full cube or empty.
package net.minecraft;

public final class class_265 {
    final boolean full;

    class_265(boolean full) {
        this.full = full;
    }
}
