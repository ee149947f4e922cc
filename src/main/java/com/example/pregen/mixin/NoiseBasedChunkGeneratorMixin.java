/*
 * Takes over method_33754, the generator's noise fill, on the terrain worker. When fast fill is
 * enabled, the context is active and compatibility allows it, FastNoiseFill fills the chunk from
 * its noise chunk, and that result replaces the normal one. The aquifer's fill phase must end on
 * either route, so pregen$endFill runs on the fast path and again at the method's return. The
 * aquifer side ignores repeat calls.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.FastNoiseFill;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_2791;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_5284;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The noise-terrain acceleration's entry point. */
@Mixin(class_3754.class)
public abstract class NoiseBasedChunkGeneratorMixin {

    /**
     * Settings holder of this generator. Its comp_349().comp_475() value is handed to
     * FastNoiseFill.fill.
     */
    @Shadow @Final private class_6880<class_5284> field_24774;

    @Shadow
    private class_6568 method_41537(
            class_2791 chunk,
            class_5138 structureAccessor,
            class_6748 blender,
            class_7138 randomState) {
        throw new AssertionError();
    }

    /**
     * Replace the cell pipeline with the column-cached fill when the current chunk is eligible.
     */
    @Inject(method = "method_33754", at = @At("HEAD"), cancellable = true)
    private void pregen$fastFill(
            class_6748 blender,
            class_5138 structureManager,
            class_7138 randomState,
            class_2791 chunk,
            int minCellY,
            int slotCount,
            CallbackInfoReturnable<class_2791> cir) {
        // All three gates must pass; otherwise the normal fill runs.
        if (!FastNoiseFill.enabled) return;
        if (!TerrainGenerationContext.isActive()) return;
        if (!WorldgenCompat.fastNoiseFillAllowed()) return;

        // Gets the chunk's noise chunk, supplying method_41537 with this call's arguments as the
        // way to create it.
        class_6568 noiseChunk = chunk.method_38255(
            c -> method_41537(c, structureManager, blender, randomState));

        class_2791 filled = FastNoiseFill.fill(
            noiseChunk,
            randomState,
            field_24774.comp_349().comp_475(),
            chunk, minCellY, slotCount);
        // A null result means the chunk was not handled here, so the normal fill runs and the
        // RETURN hook ends the fill phase instead.
        if (filled != null) {
            // Cancelling skips the RETURN hook, so the aquifer's fill phase is ended here.
            if (noiseChunk.method_38354() instanceof AquiferAirProof proof) proof.pregen$endFill();
            cir.setReturnValue(filled);
        }
    }

    /**
     * Finalize the aquifer state after the normal fill phase. Safe to call more than once.
     */
    @Inject(method = "method_33754", at = @At("RETURN"))
    private void pregen$endFill(
            class_6748 blender,
            class_5138 structureManager,
            class_7138 randomState,
            class_2791 chunk,
            int minCellY,
            int slotCount,
            CallbackInfoReturnable<class_2791> cir) {
        // Looked up the same way as in the head hook. The aquifer's own guards make a second
        // endFill a no-op.
        class_6568 noiseChunk = chunk.method_38255(
            c -> method_41537(c, structureManager, blender, randomState));
        if (noiseChunk.method_38354() instanceof AquiferAirProof proof) proof.pregen$endFill();
    }
}
