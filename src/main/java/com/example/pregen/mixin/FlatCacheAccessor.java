package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_6568$class_6951")
public interface FlatCacheAccessor {

    /** Exposes the flat cache's cached 2D values. */
    @Accessor("field_36613")
    double[][] pregen$getValues();
}
