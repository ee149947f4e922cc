// Stand-in for the host (Minecraft): a chunk being generated, with its generation status.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_2839 extends class_2791 implements class_8527 {
    private volatile class_2806 status = class_2806.field_16423;
    private final List<class_2487> entities = new CopyOnWriteArrayList<>();
    private class_3227 lightEngine;

    public class_2839(class_1923 pos, class_2843 upgradeData, class_3218 level, class_2378<class_1959> biomes,
                      Object blendingData) {
        super(pos, level, emptySections(level, biomes), upgradeData);
        this.blendingData = blendingData;
    }

    private static class_2826[] emptySections(class_3218 level, class_2378<class_1959> biomes) {
        class_2826[] sections = new class_2826[level.method_32890()];
        for (int i = 0; i < sections.length; i++) {
            // Each section takes the registry's first biome, where Minecraft fills missing
            // sections with plains.
            sections[i] = new class_2826(new class_2841<>(class_2248.field_10651,
                    class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569), biomes.first());
        }
        return sections;
    }

    public class_2806 method_12009() {
        return status;
    }

    public void method_12308(class_2806 status) {
        this.status = status;
    }

    public void method_17032(class_3227 lightEngine) {
        this.lightEngine = lightEngine;
    }

    public class_2680 method_8320(class_2338 pos) {
        return blockAt(pos.method_10263() & 15, pos.method_10264(), pos.method_10260() & 15);
    }

    public class_2487 method_20598(class_2338 pos) {
        return pendingBlockEntities.get(pos);
    }

    public List<class_2487> method_12295() {
        return entities;
    }

    public Map<class_2338, class_2487> method_12316() {
        return pendingBlockEntities;
    }

    public Map<class_2338, class_2586> method_12309() {
        return blockEntities;
    }

    /** The height the chunk's noise is clamped to. */
    public class_2791 method_39460() {
        return this;
    }
}
