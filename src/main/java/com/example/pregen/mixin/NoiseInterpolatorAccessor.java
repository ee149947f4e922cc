/*
 * Exposes an interpolator's two slices of noise values as 2D arrays, for code that reads them
 * directly.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the interpolator's two noise slices.
 */
@Mixin(class_6568.class_5917.class)
public interface NoiseInterpolatorAccessor {

    @Accessor("field_29227")
    double[][] pregen$getSlice0();

    @Accessor("field_29228")
    double[][] pregen$getSlice1();
}
