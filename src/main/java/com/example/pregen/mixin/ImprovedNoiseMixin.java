/*
 * Mixin on class_3756 that, after each instance is constructed, builds a FastImprovedNoise from
 * its byte table and three double fields. Callers reach that copy by casting a class_3756 instance
 * to FastNoiseSource.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.FastImprovedNoise;
import com.example.pregen.terrain.FastNoiseSource;

import net.minecraft.class_3756;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3756.class)
public abstract class ImprovedNoiseMixin implements FastNoiseSource {

    /**
     * Shadowed final fields, read only in the constructor hook, after the constructor has assigned
     * them.
     */
    @Shadow @Final private byte[] field_16590;
    @Shadow @Final public double field_16591;
    @Shadow @Final public double field_16589;
    @Shadow @Final public double field_16588;

    /**
     * Unique field added to every instance; null until the constructor hook runs.
     */
    @Unique private FastImprovedNoise pregen$fastNoise;

    /** Builds a fast copy from the permutation table and offsets once construction is done. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$mirrorPermutation(CallbackInfo ci) {
        // Argument order must match FastImprovedNoise's constructor: the doubles go as
        // field_16591, field_16589, field_16588, not in numeric order.
        pregen$fastNoise = new FastImprovedNoise(field_16590, field_16591, field_16589, field_16588);
    }

    @Override
    public FastImprovedNoise pregen$getFastNoise() {
        // Returns the same stored instance on each call; nothing is rebuilt here.
        return pregen$fastNoise;
    }
}
