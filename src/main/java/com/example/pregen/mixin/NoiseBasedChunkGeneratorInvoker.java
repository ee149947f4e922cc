/*
 * Invokers that let code outside class_3754 call its private noise fill, method_33754, and its
 * biome creation, method_38327.
 */
package com.example.pregen.mixin;

import net.minecraft.class_2791;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the internals that the acceleration rewrites around. */
@Mixin(class_3754.class)
public interface NoiseBasedChunkGeneratorInvoker {

    /**
     * Returns the filled chunk. The arguments pass straight through to method_33754, minCellY and
     * slotCount included.
     */
    @Invoker("method_33754")
    class_2791 callDoFill(class_6748 blender, class_5138 structureManager,
                          class_7138 randomState,
                          class_2791 chunk, int minCellY, int slotCount);

    /**
     * Runs biome creation for the chunk with the given blender, random state and structure
     * manager.
     */
    @Invoker("method_38327")
    void callDoCreateBiomes(class_6748 blender,
                            class_7138 randomState,
                            class_5138 structureManager, class_2791 chunk);
}
