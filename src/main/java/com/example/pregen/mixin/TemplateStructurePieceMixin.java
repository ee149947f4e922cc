/*
 * Serializes method_14931 per class_3470 instance: a lock is taken at the method's head and
 * released at its return, so two chunks placing the same piece object run one after another while
 * different pieces still run in parallel.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_3341;
import net.minecraft.class_3470;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3470.class)
public abstract class TemplateStructurePieceMixin {

    @Unique
    private final ReentrantLock pregen$placeLock = new ReentrantLock();

    @Inject(
            method = "method_14931",
            at = @At("HEAD")
    )
    private void pregen$lockPlacement(class_5281 level, class_5138 structureFeatureManager, class_2794 chunkGenerator,
                                      class_5819 random, class_3341 box, class_1923 chunkPos,
                                      class_2338 pivot, CallbackInfo ci) {
        WorldgenLocks.acquire(pregen$placeLock, "another chunk placing the same structure piece");
    }

    @Inject(
            method = "method_14931",
            at = @At("RETURN")
    )
    private void pregen$unlockPlacement(class_5281 level, class_5138 structureFeatureManager, class_2794 chunkGenerator,
                                        class_5819 random, class_3341 box, class_1923 chunkPos,
                                        class_2338 pivot, CallbackInfo ci) {
        // Release is tied to the RETURN injection, so acquire and release must stay paired on the
        // same lock field.
        WorldgenLocks.release(pregen$placeLock);
    }
}
