/*
 * Caches one biome lookup per reset: reset stores the coordinates and clears the cache, and the
 * first get after it runs the getter once.
 */
package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

/** Lazily resolves the biome at a resettable position, at most once per reset. */
public final class ReusableBiomeSupplier implements Supplier<class_6880<class_1959>> {
    public static volatile boolean enabled = true;

    private final Function<class_2338, class_6880<class_1959>> biomeGetter;
    private final class_2338.class_2339 pos;

    private int x;
    private int y;
    private int z;
    private class_6880<class_1959> value;
    /**
     * Kept separate from value so that a null result from the getter is cached too and not looked
     * up again.
     */
    private boolean computed;

    public ReusableBiomeSupplier(Function<class_2338, class_6880<class_1959>> biomeGetter, class_2338.class_2339 pos) {
        this.biomeGetter = biomeGetter;
        this.pos = pos;
    }

    public void reset(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.value = null;
        this.computed = false;
    }

    @Override
    public class_6880<class_1959> get() {
        if (!this.computed) {
            // The stored coordinates go into the supplied mutable position just before the lookup,
            // so no new position is built on each call.
            this.value = this.biomeGetter.apply(this.pos.method_10103(this.x, this.y, this.z));
            this.computed = true;
        }
        return this.value;
    }
}
