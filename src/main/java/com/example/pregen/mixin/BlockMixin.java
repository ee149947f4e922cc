package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_2248;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On generation worker threads, answers {@code Block.isShapeFullBlock} from the calling worker's
 * own memo (see {@link InMemoryChunkGrid.WorkerThread#isShapeFullBlock}) instead of the shared
 * vanilla cache.
 */
@Mixin(class_2248.class)
public abstract class BlockMixin {

    @Inject(method = "method_9614", at = @At("HEAD"), cancellable = true)
    private static void pregen$isShapeFullBlockPerWorker(
            class_265 shape, CallbackInfoReturnable<Boolean> cir) {
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker)
            cir.setReturnValue(worker.isShapeFullBlock(shape));
        // else: any other thread falls through to the vanilla cache.
    }
}
