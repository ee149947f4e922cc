/*
 * Lets the server chunk cache answer lookups from InMemoryChunkGrid. Plain chunk lookups ask the
 * grid first and skip the normal lookup when it returns a chunk. Lighting lookups run normally,
 * and then the grid may replace the result, given the normal one.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_8527;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves worker-side chunk lookups and lighting chunk lookups from the shared in-memory grid
 * whenever the grid provides a chunk.
 */
@Mixin(class_3215.class)
public abstract class ServerChunkCacheMixin {

    @Shadow @Final class_3218 field_13945; // level

    @Inject(method = "method_12121(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;",
            at = @At("HEAD"),
            cancellable = true)
    private void pregen$serveGridChunk(int chunkX, int chunkZ, class_2806 requiredStatus, boolean load,
                                       CallbackInfoReturnable<class_2791> cir) {
        // A null from the grid falls through to the normal lookup.
        class_2791 chunk = InMemoryChunkGrid.chunkForWorker(field_13945, chunkX, chunkZ, requiredStatus);
        if (chunk != null) cir.setReturnValue(chunk);
    }

    @Inject(method = "method_12246",
            at = @At("RETURN"),
            cancellable = true)
    private void pregen$lightGridChunk(int chunkX, int chunkZ,
                                       CallbackInfoReturnable<class_8527> cir) {
        // The normal result is passed to the grid, and it is kept when the grid returns null.
        class_8527 chunk =
                InMemoryChunkGrid.chunkForLighting(field_13945, chunkX, chunkZ, cir.getReturnValue());
        if (chunk != null) cir.setReturnValue(chunk);
    }
}
