/*
 * Mixin accessor and invokers giving outside code one map of class_3898 and two of its lookup
 * methods that take a packed long position.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.class_3193;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3898.class)
public interface ChunkMapAccessor {

    @Accessor("field_18807")
    Long2ObjectLinkedOpenHashMap<class_3193> pregen$getPendingUnloads();

    /**
     * Invokers run the target's own methods on the cast instance and return their result
     * unchanged.
     */
    @Invoker("method_17255")
    class_3193 pregen$getUpdatingChunk(long chunkPos);

    @Invoker("method_17216")
    class_3193 pregen$getVisibleChunk(long chunkPos);
}
