/*
 * Reads a shifted-noise node's three shift functions and its Y scale.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the components of the shifted-noise graph node. They're private otherwise. */
@Mixin(targets = "net/minecraft/class_6916$class_6940")
public interface ShiftedNoiseAccessor {

    @Accessor("comp_396")
    class_6910 pregen$getShiftX();

    @Accessor("comp_397")
    class_6910 pregen$getShiftY();

    @Accessor("comp_398")
    class_6910 pregen$getShiftZ();

    /**
     * Y scale of the node, returned as stored.
     */
    @Accessor("comp_400")
    double pregen$getYScale();
}
