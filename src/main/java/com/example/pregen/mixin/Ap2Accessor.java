/*
 * Mixin accessor interface: cast an instance of the targeted nested class to it to read both
 * annotated argument fields.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a two-argument density function's arguments. */
@Mixin(targets = "net/minecraft/class_6916$class_6917")
public interface Ap2Accessor {

    @Accessor("comp_375")
    class_6910 pregen$getArgument1();

    @Accessor("comp_376")
    class_6910 pregen$getArgument2();
}
