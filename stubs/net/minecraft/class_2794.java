// Stand-in for the host (Minecraft): a chunk generator. Not Minecraft's terrain: ground up to a height that
// varies with x, z and the seed, one top block, and one small tree per chunk at its east edge, whose leaves
// reach into the next chunk.
package net.minecraft;

import java.util.SplittableRandom;

public class class_2794 {
    private final long seed;
    private final class_2680 ground;
    private final class_2680 top;
    private final int baseHeight;

    public class_2794(long seed, class_2248 ground, class_2248 top, int baseHeight) {
        this.seed = seed;
        this.ground = ground.method_9564();
        this.top = top.method_9564();
        this.baseHeight = baseHeight;
    }

    /** The first free Y above the ground of column x, z. */
    public int heightAt(int x, int z) {
        double phase = (seed & 0xFFFF) / 1000.0;
        return baseHeight + (int) Math.round(6 * Math.sin(x / 23.0 + phase) + 6 * Math.cos(z / 19.0 - phase));
    }

    /** Fills the ground between {@code minY} and {@code maxY}; sections wholly underground become uniform. */
    public void fillNoise(class_2791 chunk, int minY, int maxY) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int[] heights = new int[256];
        for (int i = 0; i < 256; i++) {
            heights[i] = heightAt(chunk.method_12004().method_8326() + (i & 15), chunk.method_12004().method_8328() + (i >> 4));
            lowest = Math.min(lowest, heights[i]);
            highest = Math.max(highest, heights[i]);
        }
        class_2826[] sections = chunk.method_12006();
        for (int index = 0; index < sections.length; index++) {
            int bottom = chunk.method_31604(index) << 4;
            if (bottom < minY || bottom + 16 > maxY || bottom >= highest) continue;
            if (bottom + 16 <= lowest) {
                sections[index] = new class_2826(new class_2841<>(class_2248.field_10651, ground,
                        class_2841.class_6563.field_34569), sections[index].method_38294());
                continue;
            }
            for (int i = 0; i < 256; i++) {
                for (int y = bottom; y < Math.min(bottom + 16, heights[i]); y++) {
                    sections[index].method_12256(i & 15, y & 15, i >> 4, ground, false);
                }
            }
        }
        class_2902.method_16684(chunk, class_2806.field_12804.method_12160());
    }

    /** Builds the surface: the top block of every column. */
    public void method_12110(class_3233 region, class_5138 structures, class_7138 random, class_2791 chunk) {
        if (top == ground) return;
        for (int i = 0; i < 256; i++) {
            int x = chunk.method_12004().method_8326() + (i & 15);
            int z = chunk.method_12004().method_8328() + (i >> 4);
            chunk.method_12010(new class_2338(x, heightAt(x, z) - 1, z), top, false);
        }
    }

    /** Places the chunk's tree, through the region so that its leaves reach the neighbouring chunks. */
    public void decorate(class_3233 region, class_2791 chunk) {
        class_1923 pos = chunk.method_12004();
        SplittableRandom random = new SplittableRandom(seed ^ (pos.method_8324() * 0x9E3779B97F4A7C15L));
        int x = pos.method_8326() + 14 + random.nextInt(2);
        int z = pos.method_8328() + random.nextInt(16);
        int y = heightAt(x, z);
        class_2680 leaves = class_2246.LEAVES.method_9564();
        for (int dy = 0; dy < 4; dy++) region.setBlock(x, y + dy, z, class_2246.LOG.method_9564());
        for (int dy = 3; dy <= 4; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (region.blockAt(x + dx, y + dy, z + dz).method_26215()) region.setBlock(x + dx, y + dy, z + dz, leaves);
                }
            }
        }
        region.setBlock(x, y + 5, z, leaves);
    }
}
