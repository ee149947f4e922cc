/*
 * Replaces octave noise sampling with a loop over the same octaves that asks each octave's fast
 * noise source instead of its normal sampler. Octave i is sampled at the base frequency doubled i
 * times, with inputs wrapped by method_16452. It is weighted by its amplitude times the base
 * persistence halved i times. With fast noise off, the normal method runs.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.FastNoiseSource;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.class_3537;
import net.minecraft.class_3756;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When fast noise is enabled, samples each octave through its fast noise source while keeping the
 * original octave order, input wrapping and amplitude weighting.
 */
@Mixin(class_3537.class)
public abstract class PerlinNoiseMixin {

    @Shadow @Final private class_3756[] field_15744;
    @Shadow @Final private DoubleList field_26445;
    @Shadow @Final private double field_20660;
    @Shadow @Final private double field_20659;

    @Inject(method = "method_16453(DDDDDZ)D", at = @At("HEAD"), cancellable = true)
    private void pregen$sampleMirroredPermutation(
            double x, double y, double z, double yScale, double yMax, boolean useOriginY,
            CallbackInfoReturnable<Double> cir) {
        if (!TerrainGenerationContext.isFastNoiseEnabled()) return;
        double value = 0.0;
        double lacunarity = this.field_20660;
        double persistence = this.field_20659;
        // Frequency and weight advance even past null octaves, so later octaves keep their scales.
        // For example, lacunarity 0.25 and persistence 1 give octave 0 frequency 0.25 with weight
        // 1, and octave 1 frequency 0.5 with weight 0.5.
        for (int i = 0; i < this.field_15744.length; ++i) {
            class_3756 sampler = this.field_15744[i];
            if (sampler != null) {
                // The cast requires every non-null sampler to implement FastNoiseSource; otherwise
                // it throws ClassCastException.
                FastNoiseSource fast = (FastNoiseSource) sampler;
                double sample = fast.pregen$getFastNoise().noise(
                        class_3537.method_16452(x * lacunarity),
                        useOriginY ? -sampler.field_16589 : class_3537.method_16452(y * lacunarity),
                        class_3537.method_16452(z * lacunarity), yScale * lacunarity, yMax * lacunarity);
                value += this.field_26445.getDouble(i) * sample * persistence;
            }
            lacunarity *= 2.0;
            persistence /= 2.0;
        }
        cir.setReturnValue(value);
    }
}
