// Stand-in for the host (Minecraft): how the terrain adjusts around a structure piece.
package net.minecraft;

public enum class_5847 {
    /** No adjustment. */
    field_28922,
    /** Ground raised under the piece. */
    BEARD
}
