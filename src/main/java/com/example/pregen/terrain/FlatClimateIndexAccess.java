package com.example.pregen.terrain;

import net.minecraft.class_6544;

/** Reads the per-thread last result of a climate parameter list's search tree. */
public final class FlatClimateIndexAccess {
    private FlatClimateIndexAccess() {
    }

    public static ThreadLocal<Object> lastResult(class_6544.class_6547<?> values) throws ReflectiveOperationException {
        return FlatClimateIndex.lastResultOf(FlatClimateIndex.treeOf(values));
    }
}
