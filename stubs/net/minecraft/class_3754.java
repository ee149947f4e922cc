// Stand-in for the host (Minecraft): the noise-based chunk generator of the overworld; same terrain as its parent,
// reachable through the invoker the fused terrain path calls.
package net.minecraft;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;

public class class_3754 extends class_2794 implements NoiseBasedChunkGeneratorInvoker {
    private final class_6880<class_5284> settings;

    public class_3754(long seed, class_2248 ground, class_2248 top, int baseHeight, class_5284 settings) {
        super(seed, ground, top, baseHeight);
        this.settings = class_6880.method_40223(settings);
    }

    public class_6880<class_5284> method_41541() {
        return settings;
    }

    @Override
    public class_2791 callDoFill(class_6748 blender, class_5138 structureManager, class_7138 randomState,
                                 class_2791 chunk, int minCellY, int slotCount) {
        int cellHeight = settings.comp_349().comp_474().method_39545();
        fillNoise(chunk, minCellY * cellHeight, (minCellY + slotCount) * cellHeight);
        return chunk;
    }

    /** Biomes stay as the chunk was made with: one biome per dimension. */
    @Override
    public void callDoCreateBiomes(class_6748 blender, class_7138 randomState, class_5138 structureManager,
                                   class_2791 chunk) {
    }
}
