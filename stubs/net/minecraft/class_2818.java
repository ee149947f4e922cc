// Stand-in for the host (Minecraft): a chunk loaded in the running world, made from a generated chunk.
package net.minecraft;

import java.util.Map;

public class class_2818 extends class_2791 implements class_8527 {
    private final class_6762 blockTicks = new class_6762();
    private final class_6762 fluidTicks = new class_6762();

    public class_2818(class_3218 level, class_2839 generated, Object postLoad) {
        super(generated.method_12004(), level, generated.method_12006(), generated.method_12038());
        for (Map.Entry<class_2902.class_2903, class_2902> entry : generated.method_12011()) {
            if (class_2806.field_12803.method_12160().contains(entry.getKey())) {
                method_12037(entry.getKey(), entry.getValue().method_12598());
            }
        }
        blockEntities.putAll(generated.method_12309());
        pendingBlockEntities.putAll(generated.method_12316());
        System.arraycopy(generated.method_12012(), 0, postProcessing, 0, postProcessing.length);
        structureStarts = generated.method_12016();
        structureReferences = generated.method_12179();
    }

    /** Drops the chunk's block entities from the world. */
    public void method_38289() {
        blockEntities.clear();
    }

    /** Takes over the chunk's scheduled ticks as of the given game time; their times are kept as they are here. */
    public void method_20530(long gameTime) {
    }

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }

    public class_6762 method_12013() {
        return blockTicks;
    }

    public class_6762 method_12014() {
        return fluidTicks;
    }

    /** Block entities start ticking: nothing ticks in the stand-in world. */
    public void method_31713() {
    }

    /** Runs the post-processing marked while the chunk generated. */
    public void method_12221() {
        synchronized (postProcessing) {
            java.util.Arrays.fill(postProcessing, null);
        }
    }
}
