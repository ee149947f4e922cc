/*
 * Mixin accessor that targets a nested class by its internal name string rather than by a class
 * literal.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_6568$class_6949")
public interface CacheAllInCellAccessor {

    /** Exposes the cell cache's wrapped noise filler. */
    @Accessor("field_36603")
    class_6910 pregen$getNoiseFiller();
}
