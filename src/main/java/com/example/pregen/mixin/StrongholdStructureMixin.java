/*
 * Brackets method_41691 with WorldgenLocks.STRONGHOLD_LAYOUT, so only one stronghold layout is
 * built at a time. The head hook acquires the lock and the return hook releases it. Every normal
 * return from the method therefore pairs one acquire with one release; a call that throws skips the
 * return hook, so a wrap around the whole method releases the lock on that way out too.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import net.minecraft.class_3188;
import net.minecraft.class_3195;
import net.minecraft.class_6626;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serializes stronghold layout creation, so only one layout is built at a time.
 */
@Mixin(class_3188.class)
public abstract class StrongholdStructureMixin {

    @Inject(method = "method_41691", at = @At("HEAD"))
    private static void pregen$lockLayout(
            class_6626 pieces,
            class_3195.class_7149 context,
            CallbackInfo ci) {
        // Taken before any of the method's own code runs. The string is passed to WorldgenLocks
        // along with the lock.
        WorldgenLocks.acquire(WorldgenLocks.STRONGHOLD_LAYOUT, "another stronghold layout");
    }

    @Inject(method = "method_41691", at = @At("RETURN"))
    private static void pregen$unlockLayout(
            class_6626 pieces,
            class_3195.class_7149 context,
            CallbackInfo ci) {
        // Runs at each return of method_41691, freeing the lock for the next layout.
        WorldgenLocks.release(WorldgenLocks.STRONGHOLD_LAYOUT);
    }

    @WrapMethod(method = "method_41691")
    private static void pregen$unlockOnThrow(
            class_6626 pieces,
            class_3195.class_7149 context,
            Operation<Void> original) {
        // Wraps the hooks above: after a normal return the lock is already free and this does nothing.
        try {
            original.call(pieces, context);
        } finally {
            WorldgenLocks.release(WorldgenLocks.STRONGHOLD_LAYOUT);
        }
    }
}
