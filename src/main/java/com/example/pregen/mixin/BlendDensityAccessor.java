package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the single input of the blend-density density function. */
@Mixin(targets = "net/minecraft/class_6916$class_6920")
public interface BlendDensityAccessor {

    @Accessor("comp_379")
    class_6910 pregen$getInput();
}
