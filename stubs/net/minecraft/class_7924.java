// Stand-in for the host (Minecraft): the keys of the registries.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.of("minecraft:root", "minecraft:worldgen/biome");
    public static final class_5321<class_2378<class_1937>> DIMENSION = class_5321.of("minecraft:root", "minecraft:dimension");

    private class_7924() {
    }
}
