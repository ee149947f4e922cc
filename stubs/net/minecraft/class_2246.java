// Stand-in for the host (Minecraft): the blocks. The upper-case ones are used only by the stand-in world generator.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248("minecraft:air", false, false);
    /**
     * This block has a single state here, while in Minecraft lava and water have one state per
     * fluid level.
     */
    public static final class_2248 field_10164 = new class_2248("minecraft:lava", true, false);
    public static final class_2248 field_10382 = new class_2248("minecraft:water", true, false);
    public static final class_2248 STONE = new class_2248("minecraft:stone", false, false);
    public static final class_2248 GRASS = new class_2248("minecraft:grass_block", false, false);
    public static final class_2248 NETHERRACK = new class_2248("minecraft:netherrack", false, false);
    public static final class_2248 END_STONE = new class_2248("minecraft:end_stone", false, false);
    public static final class_2248 LOG = new class_2248("minecraft:oak_log", false, false);
    public static final class_2248 LEAVES = new class_2248("minecraft:oak_leaves", false, false);

    private class_2246() {
    }
}
