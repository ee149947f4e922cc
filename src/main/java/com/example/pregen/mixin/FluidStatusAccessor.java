/*
 * Mixin accessor reading the int field_33576 of class_6350.class_6351 instances.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_6350.class_6351.class)
public interface FluidStatusAccessor {

    @Accessor("field_33576")
    int pregen$getFluidLevel();
}
