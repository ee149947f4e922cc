/*
 * Mixin invoker: casting a class_3227 to this interface lets outside code call its method_20386
 * with a chunk position.
 */
package com.example.pregen.mixin;

import net.minecraft.class_1923;
import net.minecraft.class_3227;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3227.class)
public interface ThreadedLevelLightEngineInvoker {

    @Invoker("method_20386")
    void callUpdateChunkStatus(class_1923 chunkPos);
}
