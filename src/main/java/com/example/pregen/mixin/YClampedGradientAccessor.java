/*
 * Mixin accessor: casting a class_6916$class_6945 instance to this interface reads its comp_410 to
 * comp_413 values directly.
 */
package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the Y bounds and values of the Y-clamped gradient density function. */
@Mixin(targets = "net/minecraft/class_6916$class_6945")
public interface YClampedGradientAccessor {

    @Accessor("comp_410")
    int pregen$getFromY();

    @Accessor("comp_411")
    int pregen$getToY();

    @Accessor("comp_412")
    double pregen$getFromValue();

    @Accessor("comp_413")
    double pregen$getToValue();
}
