/*
 * Replaces the palette's per-key cache map with an empty ConcurrentHashMap right after each
 * construction, so every instance of class_3499.class_5162 reads and fills its cache through a
 * concurrent map. The injection runs at constructor return, after the original assignment, so
 * whatever map was assigned there is discarded and the new one starts empty.
 */
package com.example.pregen.mixin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The template palette lazily caches, per block, the list of matching block infos. Placement can run on
 * several worker threads at once, so the cache is replaced with a {@link ConcurrentHashMap} to make
 * concurrent lookups safe.
 */
@Mixin(class_3499.class_5162.class)
public abstract class StructureTemplatePaletteMixin {

    @Shadow
    @Final
    @Mutable
    private Map<class_2248, List<class_3499.class_3501>> field_23914;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$threadSafeCache(List<class_3499.class_3501> blocks, CallbackInfo ci) {
        this.field_23914 = new ConcurrentHashMap<>();
    }
}
