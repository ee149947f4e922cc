/*
 * Mixin accessor returning the class_6910 value held in the nested class's comp_380 field.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_6916$class_6922")
public interface ClampAccessor {

    @Accessor("comp_380")
    class_6910 pregen$getInput();
}
