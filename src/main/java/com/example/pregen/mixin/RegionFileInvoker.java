/*
 * Invokes the region file's private writer for one chunk's payload.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_1923;
import net.minecraft.class_2861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The region file's private chunk-payload writer.
 */
@Mixin(class_2861.class)
public interface RegionFileInvoker {

    /**
     * Writes the buffer as the payload stored for chunkPos. A failure surfaces as IOException.
     */
    @Invoker("method_21874")
    void pregen$write(
            class_1923 chunkPos,
            ByteBuffer buffer) throws IOException;
}
