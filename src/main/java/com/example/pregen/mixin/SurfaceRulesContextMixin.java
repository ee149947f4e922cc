/*
 * Gives each surface rules context at most one ReusableBiomeSupplier, created when the context is
 * constructed, and hands that same object out wherever method_39073 would build a fresh memoized
 * biome supplier. The three injections work in order: the constructor decides once whether reuse
 * applies, the HEAD injection moves the supplier to the new x, y, z, and the redirect then returns
 * it in place of Suppliers.memoize.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the per-position {@code Suppliers.memoize} biome lookup of the surface rules context with a
 * single reusable supplier that is moved to each new position, when enabled during terrain generation.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6694")
public abstract class SurfaceRulesContextMixin {

    @Shadow
    @Final
    private Function<class_2338, class_6880<class_1959>> field_35606;

    @Shadow
    @Final
    class_2338.class_2339 field_35613;

    @Unique
    private ReusableBiomeSupplier pregen$biome;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$createSupplier(CallbackInfo ci) {
        if (ReusableBiomeSupplier.enabled && TerrainGenerationContext.isActive()) {
            // The supplier shares the context's own lookup function and its field_35613 mutable
            // position; the decision is fixed here, so a context built while no generation context
            // is active keeps the memoize path for its whole life.
            pregen$biome = new ReusableBiomeSupplier(field_35606, field_35613);
        }
    }

    @Inject(method = "method_39073", at = @At("HEAD"))
    private void pregen$moveSupplier(int stoneDepthAbove, int stoneDepthBelow, int waterHeight,
                                     int x, int y, int z, CallbackInfo ci) {
        if (pregen$biome != null) {
            // Must run before the redirected memoize call below, because the redirect returns this
            // same object and would otherwise hand out the previous position.
            pregen$biome.reset(x, y, z);
        }
    }

    @Redirect(method = "method_39073",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;"))
    private Supplier<class_6880<class_1959>> pregen$reuseSupplier(Supplier<class_6880<class_1959>> lazy) {
        return pregen$biome != null ? pregen$biome : Suppliers.memoize(lazy);
    }
}
