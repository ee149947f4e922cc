package com.example.pregen.mixin;

import net.minecraft.class_3977;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the IO worker that a chunk storage wraps. */
@Mixin(class_3977.class)
public interface ChunkStorageAccessor {

    @Accessor("field_21494")
    class_4698 pregen$getWorker();
}
