/*
 * Redirects the single block write call inside method_38092, so every write that method makes
 * passes through pregen$setUnlocked first; the fast path is chosen per call, not per chunk.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.FastBlockWrites;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2839;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the surface column's block writes on proto chunks through {@link FastBlockWrites} while terrain
 * generation is active, falling back to the regular block write otherwise.
 */
@Mixin(targets = "net/minecraft/class_6724$1")
public abstract class SurfaceBlockColumnMixin {

    @Redirect(method = "method_38092",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_2791;method_12010(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;Z)Lnet/minecraft/class_2680;"))
    private class_2680 pregen$setUnlocked(class_2791 chunk, class_2338 pos, class_2680 state, boolean moved) {
        // All three conditions must hold; any other chunk type, or a write made outside an active
        // context, keeps the original call with its moved flag.
        if (FastBlockWrites.enabled && chunk instanceof class_2839 proto && TerrainGenerationContext.isActive()) {
            class_2680 previous = FastBlockWrites.setBeforeLight(proto, pos, state);
            // A null result means setBeforeLight did not take the write, so control falls through
            // to method_12010; otherwise the previous state is returned as the original call
            // would.
            if (previous != null) {
                return previous;
            }
        }
        return chunk.method_12010(pos, state, moved);
    }
}
