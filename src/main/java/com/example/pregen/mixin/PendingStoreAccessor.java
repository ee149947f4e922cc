/*
 * Reads and replaces the NBT compound held by a pending store entry of class_4698.
 */
package com.example.pregen.mixin;

import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the NBT data held by a {@code PendingStore}, which is not otherwise accessible.
 */
@Mixin(targets = "net/minecraft/class_4698$class_4699")
public interface PendingStoreAccessor {

    /**
     * Setter and getter share field_21503, so the data can be swapped in place.
     */
    @Accessor("field_21503")
    void pregen$setData(class_2487 nbt);

    @Accessor("field_21503")
    class_2487 pregen$getData();
}
