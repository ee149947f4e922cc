// Stand-in for the host (Minecraft): a folder of the world save.
package net.minecraft;

public record class_5218(String relativePath) {
    /** The world's root folder. */
    public static final class_5218 field_24188 = new class_5218(".");
}
