/*
 * Gives access to where region files live, which of them are open, and how the region file for a
 * chunk position is obtained.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_1923;
import net.minecraft.class_2861;
import net.minecraft.class_2867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the region file storage's folder, its open region cache and its region lookup.
 */
@Mixin(class_2867.class)
public interface RegionFileStorageAccessor {

    /** The storage root directory. */
    @Accessor("field_18690")
    Path pregen$getFolder();

    /**
     * Open region files keyed by a long; the linked map keeps its entries in order.
     */
    @Accessor("field_17657")
    Long2ObjectLinkedOpenHashMap<class_2861> pregen$getRegionCache();

    /**
     * Returns the region file that holds pos, and may throw IOException.
     */
    @Invoker("method_12440")
    class_2861 pregen$getRegionFile(class_1923 pos) throws IOException;
}
