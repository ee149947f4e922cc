/*
 * Mixin accessor exposing the double argument and the class_6910 input of the targeted nested
 * class.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_6916$class_6929")
public interface MulOrAddAccessor {

    @Accessor("comp_386")
    double pregen$getArgument();

    @Accessor("comp_380")
    class_6910 pregen$getInput();
}
