/*
 * Accessors and invokers over class_6568's private state, so a specialized fill loop can drive the
 * noise chunk itself. They cover the interpolators and cell caches, the block state rule,
 * beardifier and blender, the cell dimensions, and the two interpolation counters, which can be
 * read and written.
 */
package com.example.pregen.mixin;

import java.util.List;

import net.minecraft.class_2680;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Field accessors for the internal state touched by the specialized fill loop. */
@Mixin(class_6568.class)
public interface NoiseChunkAccessor {

    @Accessor("field_34605")
    List<class_6568.class_5917> pregen$getInterpolators();

    @Accessor("field_36581")
    List<?> pregen$getCellCaches();

    @Accessor("field_36584")
    class_6568.class_6569 pregen$getBlockStateRule();

    @Accessor("field_37113")
    class_6916.class_7050 pregen$getBeardifier();

    @Accessor("field_35487")
    class_6748 pregen$getBlender();

    @Accessor("field_36590")
    int pregen$getCellWidth();

    @Accessor("field_36591")
    int pregen$getCellHeight();

    @Accessor("field_34599")
    int pregen$getCellCountXZ();

    /**
     * Getter and setter address the same field, so a loop can read the counter, advance it and
     * store it back.
     */
    @Accessor("field_36577")
    long pregen$getInterpolationCounter();

    @Accessor("field_36577")
    void pregen$setInterpolationCounter(long value);

    /**
     * A second counter, also exposed as a getter and setter pair on one field.
     */
    @Accessor("field_36578")
    long pregen$getArrayInterpolationCounter();

    @Accessor("field_36578")
    void pregen$setArrayInterpolationCounter(long value);

    /**
     * Calls the noise chunk's own wrapping of a density function.
     */
    @Invoker("method_40529")
    class_6910 pregen$wrap(class_6910 function);

    @Invoker("method_40536")
    class_2680 pregen$getInterpolatedState();
}
