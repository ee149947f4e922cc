/*
 * Reads the parts of a range choice node: its input, its lower and upper bounds, and the function
 * chosen inside and outside the range.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the components of a {@code RangeChoice} density function node.
 */
@Mixin(targets = "net/minecraft/class_6916$class_6933")
public interface RangeChoiceAccessor {

    @Accessor("comp_390")
    class_6910 pregen$getInput();

    /**
     * The lower bound is inclusive and the upper bound exclusive, matching the accessor names.
     */
    @Accessor("comp_391")
    double pregen$getMinInclusive();

    @Accessor("comp_392")
    double pregen$getMaxExclusive();

    @Accessor("comp_393")
    class_6910 pregen$getWhenInRange();

    @Accessor("comp_394")
    class_6910 pregen$getWhenOutOfRange();
}
