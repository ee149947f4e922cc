/*
 * Provides wrapIfColumnConstant, which a caller applies to a density function together with a
 * minimum block X and Z, and the wrapper it may return. The wrapper answers the same queries as
 * its delegate but remembers up to 16 column values in an array indexed through a bitmask, filled
 * lazily on first request and never cleared, so one instance stays tied to a single minBlockX and
 * minBlockZ.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.class_5216;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;

/**
 * Caches a shifted noise density function per column when its value does not depend on Y: the Y scale is
 * zero, the Y shift is a constant and the X/Z shifts are flat caches. Values are stored for the 4x4 grid of
 * columns at multiples of 4 blocks from the minimum block X/Z; other positions go straight to the delegate.
 */
public final class ColumnCachedDensity implements class_6910 {

    /** Runtime classes of the shifted noise and constant density functions, used for exact class matching. */
    private static final Class<?> SHIFTED_NOISE = class_6916.method_40487(class_6916.method_40479(), class_6916.method_40479(),
            1.0, class_6880.method_40223(new class_5216.class_5487(0, 1.0))).getClass();
    /**
     * The sample instances exist only to capture runtime classes; wrapIfColumnConstant compares
     * classes with != so subclasses and other implementations are never wrapped.
     */
    private static final Class<?> CONSTANT = class_6916.method_40480(1.0).getClass();

    private final class_6910 delegate;
    private final int minBlockX;
    private final int minBlockZ;
    private final double[] values = new double[16];
    private int filled;

    private ColumnCachedDensity(class_6910 delegate, int minBlockX, int minBlockZ) {
        this.delegate = delegate;
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
    }

    public static class_6910 wrapIfColumnConstant(class_6910 density, int minBlockX, int minBlockZ) {
        if (density.getClass() != SHIFTED_NOISE) {
            return density;
        }
        ShiftedNoiseAccessor sn = (ShiftedNoiseAccessor) density;
        // The Y scale comparison is exact, so even a tiny non-zero scale leaves the density
        // unwrapped.
        if (sn.pregen$getYScale() == 0.0
                && sn.pregen$getShiftY().getClass() == CONSTANT
                && isFlatCache(sn.pregen$getShiftX())
                && isFlatCache(sn.pregen$getShiftZ())) {
            return new ColumnCachedDensity(density, minBlockX, minBlockZ);
        }
        return density;
    }

    private static boolean isFlatCache(class_6910 fn) {
        // Accepts any class the FlatCacheAccessor mixin is applied to.
        return fn instanceof FlatCacheAccessor;
    }

    @Override
    public double method_40464(class_6910.class_6912 ctx) {
        int lx = ctx.comp_371() - minBlockX;
        int lz = ctx.comp_373() - minBlockZ;
        // Only local offsets 0, 4, 8 and 12 on both axes are cached.
        if ((lx & ~12) == 0 && (lz & ~12) == 0) {
            // Offsets 0, 4, 8, 12 keep lx as is and turn lz >> 2 into 0..3, so i covers 0..15;
            // e.g. lx 8, lz 12 gives 8 | 3 = 11 and bit 1 << 11. Negative offsets fail the mask
            // test and go to the delegate.
            int i = lx | (lz >> 2);
            int bit = 1 << i;
            if ((filled & bit) != 0) {
                return values[i];
            }
            double v = delegate.method_40464(ctx);
            values[i] = v;
            filled |= bit;
            return v;
        }
        return delegate.method_40464(ctx);
    }

    @Override
    public void method_40470(double[] out, class_6910.class_6911 arrayCollector) {
        // The collector receives this wrapper, not the delegate.
        arrayCollector.method_40478(out, this);
    }

    @Override
    public class_6910 method_40469(class_6910.class_6915 visitor) {
        // The visitor sees only the wrapper; the delegate is not visited through it.
        return visitor.apply(this);
    }

    @Override
    public double comp_377() {
        return delegate.comp_377();
    }

    @Override
    public double comp_378() {
        return delegate.comp_378();
    }

    @Override
    public class_7243<? extends class_6910> method_41062() {
        return delegate.method_41062();
    }
}
