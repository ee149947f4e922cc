/*
 * Hooks the noise chunk's final wrapping step for density functions. When the wrapped result is a
 * shifted-noise node and the terrain worker context allows it, ColumnCachedDensity may replace it
 * with a wrapper cached per column for this chunk. The chunk origin is passed in block coordinates
 * so the wrapper can locate columns.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_5742;
import net.minecraft.class_6568;
import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Caches 2D-only noise fields within the current chunk pass. */
@Mixin(class_6568.class)
public abstract class NoiseChunkMixin {

    // The chunk's origin in quart coordinates, converted to block coordinates below.
    @Shadow @Final int field_34603; // firstNoiseX
    @Shadow @Final int field_34604; // firstNoiseZ

    /**
     * Wraps the final wrapped function of column-constant shifted-noise nodes.
     */
    @Inject(method = "method_40533", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(class_6910 function, CallbackInfoReturnable<class_6910> cir) {
        class_6910 wrapped = cir.getReturnValue();
        // Only shifted-noise nodes are candidates; every other function keeps its normal wrapped
        // form.
        if (!(wrapped instanceof ShiftedNoiseAccessor)) return;
        if (!TerrainGenerationContext.isActive()) return;
        if (!WorldgenCompat.fastNoiseFillAllowed()) return;
        class_6910 column = ColumnCachedDensity.wrapIfColumnConstant(
                wrapped,
                class_5742.method_33101(field_34603),
                class_5742.method_33101(field_34604));
        // The return value is replaced only when wrapIfColumnConstant hands back a different
        // object from the one it was given.
        if (column != wrapped) cir.setReturnValue(column);
    }
}
