// Stand-in for the host (Minecraft): a structure type.
package net.minecraft;

public abstract class class_3195 {
    /** What a structure is generated with. */
    public static final class class_7149 {
    }
}
