/*
 * Replaces the aquifer's per-position fluid computation on the terrain worker with one that reads
 * the nearest randomized aquifer centers through an AquiferCenterCache and, during the fill phase,
 * answers air outright for positions above every nearby fluid level. The constructor hook decides
 * once whether the replacement runs. method_38317 is intercepted at its head and either falls
 * through to the normal body or sets the result and the field_28820 flag itself. The fill code can
 * call pregen$airAtNonPositiveDensity to prove whole boxes air, then pregen$endFill once filling
 * is over, which replays the last guessed position so the flag matches a full computation.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.AquiferCenterCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3754;
import net.minecraft.class_5819;
import net.minecraft.class_6350;
import net.minecraft.class_6574;
import net.minecraft.class_6910;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Speeds up the aquifer's fluid computation on the terrain worker by caching the nearest aquifer
 * centers and, while the chunk is being filled, guessing air for positions above every nearby
 * fluid level. The last guess is recomputed once in {@code pregen$endFill}.
 */
@Mixin(targets = "net/minecraft/class_6350$class_5832")
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {
    @Shadow @Final private class_6350.class_6565 field_34580; // fluidLevelSampler
    @Shadow @Final private class_6574 field_34579; // positionalRandomFactory
    @Shadow @Final private long[] field_28817; // aquiferLocationCache
    @Shadow private boolean field_28820; // shouldScheduleFluidUpdate
    @Shadow @Final private static double field_36221; // similarity threshold for scheduling fluid updates

    @Shadow private int method_33741(int x, int y, int z) { throw new AssertionError(); }
    @Shadow private class_6350.class_6351 method_33738(long packedPos) { throw new AssertionError(); }
    @Shadow private double method_33735(class_6910.class_6912 sample,
                                        MutableDouble barrier,
                                        class_6350.class_6351 status1, class_6350.class_6351 status2) { throw new AssertionError(); }

    /**
     * True until the fill phase ends. While set, positions above every nearby fluid level are guessed as air.
     */
    @Unique private boolean pregen$filling = true;

    /**
     * Whether the most recent computation was a guess. The guessed position and density are kept so that
     * {@code pregen$endFill} can compute it again without guessing.
     */
    @Unique private boolean pregen$flagGuessed;
    /**
     * Position and minimum density of the latest guess. They mean something only while
     * pregen$flagGuessed is true, and each new guess overwrites them.
     */
    @Unique private int pregen$guessX;
    @Unique private int pregen$guessY;
    @Unique private int pregen$guessZ;
    @Unique private double pregen$guessDensity;

    /**
     * Runs once per aquifer after construction. An aquifer built outside the terrain worker
     * context, or where compatibility forbids it, keeps the normal computation for its whole life
     * even if the context changes later.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$enableForTerrainWorker(CallbackInfo ci) {
        pregen$optimized = TerrainGenerationContext.isActive()
                && WorldgenCompat.aquiferOptimizationAllowed();
    }

    @Unique private boolean pregen$optimized;
    /**
     * Created on first use by either the box proof or the computation hook. It reads centers and
     * levels through pregen$location and pregen$fluidLevel, so it fills the same location cache
     * the normal code uses.
     */
    @Unique private AquiferCenterCache pregen$centers;

    /**
     * Classification of the fluid picker: {@code 0} unknown, {@code 1} reads only Y, {@code 2} anything else.
     */
    @Unique private int pregen$pickerKind;

    /**
     * Returns the randomized aquifer center of a grid cell, computing and caching it on first use.
     */
    @Unique
    private long pregen$location(int x, int y, int z) {
        // Long.MAX_VALUE marks an empty slot in the shared location cache. A cell's center is its
        // grid coordinate scaled by 16, 12 and 16 plus a random offset in [0,10), [0,9) and
        // [0,10), drawn from field_34579 at the cell coordinates. For example, cell x=2 lands on a
        // block x from 32 to 41.
        int index = method_33741(x, y, z);
        long pos = field_28817[index];
        if (pos == Long.MAX_VALUE) {
            class_5819 rand = field_34579.method_38418(x, y, z);
            pos = class_2338.method_10064(
                    x * 16 + rand.method_43048(10),
                    y * 12 + rand.method_43048(9),
                    z * 16 + rand.method_43048(10));
            field_28817[index] = pos;
        }
        return pos;
    }

    @Unique
    private int pregen$fluidLevel(long pos) {
        // The status is cast through Object to the accessor interface mixed into it, which exposes
        // its fluid level.
        return ((FluidStatusAccessor) (Object) method_33738(pos)).pregen$getFluidLevel();
    }

    @Unique
    private static double pregen$similarity(int distSq1, int distSq2) {
        // Turns the gap between two squared distances into a weight: equal distances give 1, a gap
        // of 25 gives 0, and larger gaps go negative. For example, 10 and 20 give 1 - 10/25 = 0.6.
        return 1.0D - Math.abs(distSq2 - distSq1) / 25.0D;
    }

    /**
     * Whether the fluid picker is a lambda of the noise-based chunk generator, whose result depends only on Y.
     */
    @Unique
    private boolean pregen$pickerReadsOnlyY() {
        // Classified on the first call and cached. A picker whose runtime class name starts with
        // class_3754's name plus $$Lambda counts as Y-only, and anything else as general.
        if (pregen$pickerKind == 0) {
            String lambdaPrefix = class_3754.class.getName() + "$$Lambda";
            pregen$pickerKind = field_34580.getClass().getName().startsWith(lambdaPrefix) ? 1 : 2;
        }
        return pregen$pickerKind == 1;
    }

    /**
     * Whether every position in the box resolves to air when its density is non-positive: no position
     * picks the excluded fluid, and each corner column lies above all nearby fluid levels.
     */
    @Override
    public boolean pregen$airAtNonPositiveDensity(int originX, int originY, int originZ, int width, int height) {
        // The box is square in X and Z, both spanning width, and spans height in Y. End
        // coordinates are inclusive, so width 4 from originX 0 ends at 3.
        int endX = originX + width - 1;
        int endY = originY + height - 1;
        int endZ = originZ + width - 1;
        boolean yOnly = pregen$pickerReadsOnlyY();

        // First pass: any position whose picker answer at its own y is field_10164 fails the
        // proof. With a Y-only picker, one position per y is checked.
        for (int y = originY; y <= endY; y++) {
            for (int x = originX; x <= endX; x++) {
                for (int z = originZ; z <= endZ; z++) {
                    if (field_34580.computeFluid(x, y, z).method_38318(y).method_27852(class_2246.field_10164)) return false;
                    if (yOnly) break; // The picker's answer at this y doesn't depend on x or z
                }
                if (yOnly) break;
            }
        }

        if (pregen$centers == null) {
            pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }
        // Check the four corner columns at each y.
        for (int y = originY; y <= endY; y++) {
            if (!pregen$centers.isAboveAllFluid(originX, y, originZ)
                    || !pregen$centers.isAboveAllFluid(endX, y, originZ)
                    || !pregen$centers.isAboveAllFluid(originX, y, endZ)
                    || !pregen$centers.isAboveAllFluid(endX, y, endZ)) return false;
        }
        // Reached only when every y passed both the picker check and all four corner columns.
        return true;
    }

    /**
     * Ends the fill phase and recomputes the last guessed position so that the fluid update flag
     * matches a full computation.
     */
    @Override
    public void pregen$endFill() {
        // Both guards make the call a no-op for aquifers that never used the optimized path, and
        // for every call after the first.
        if (!pregen$optimized) return;
        if (!pregen$filling) return;
        // Cleared before the replay, so the replay goes through the full computation instead of
        // guessing again.
        pregen$filling = false;
        // The replay re-enters the head hook with filling off and rewrites field_28820 as the full
        // path would. Only the most recent guess is replayed, because the flag holds the value of
        // the last call.
        if (pregen$flagGuessed) {
            ((class_6350) this).method_38317(
                    new class_6910.class_6914(pregen$guessX, pregen$guessY, pregen$guessZ), pregen$guessDensity);
        }
    }

    @Inject(method = "method_38317", at = @At("HEAD"), cancellable = true)
    private void pregen$computeWithCachedCenters(class_6910.class_6912 sample, double minDensity,
             CallbackInfoReturnable<class_2680> cir) {
        // With the optimization off, the normal method body runs unchanged.
        if (!pregen$optimized) return;
        int x = sample.comp_371();
        int y = sample.comp_372();
        int z = sample.comp_373();
        // Reset on every call, so after the last call it tells whether that call's result was a
        // guess.
        pregen$flagGuessed = false;

        // Positive density is solid, so no fluid lookup is needed.
        if (minDensity > 0.0D) {
            // A null result means no state for this position, and no fluid update is scheduled.
            field_28820 = false;
            cir.setReturnValue(null);
            return;
        }

        // Positions whose picker gives field_10164 at this y return that state directly, without
        // consulting any aquifer centers.
        class_6350.class_6351 pickedStatus = field_34580.computeFluid(x, y, z);
        if (pickedStatus.method_38318(y).method_27852(class_2246.field_10164)) {
            field_28820 = false;
            cir.setReturnValue(class_2246.field_10164.method_9564());
            return;
        }

        if (pregen$centers == null) {
            pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }
        AquiferCenterCache centers = pregen$centers;
        // While filling, guess air above every nearby fluid level; the last guess is recomputed in pregen$endFill.
        if (pregen$filling && centers.isAboveAllFluid(x, y, z)) {
            pregen$flagGuessed = true;
            pregen$guessX = x;
            pregen$guessY = y;
            pregen$guessZ = z;
            pregen$guessDensity = minDensity;
            field_28820 = true;
            cir.setReturnValue(class_2246.field_10124.method_9564());
            return;
        }

        // Loads the three nearest centers and their squared distances into the cache's fields.
        centers.findNearest(x, y, z);
        class_6350.class_6351 closestStatus = method_33738(centers.firstPosition);
        double similarity12 = pregen$similarity(centers.firstDistance, centers.secondDistance);
        class_2680 fluidState = closestStatus.method_38318(y);
        // When the two nearest centers differ by 25 or more in squared distance, the nearest
        // status decides alone and all pressure terms are skipped.
        if (similarity12 <= 0.0D) {
            field_28820 = similarity12 >= field_36221;
            cir.setReturnValue(fluidState);
            return;
        }
        // A field_10382 result directly above a position that picks field_10164 is returned at
        // once, and it always schedules a fluid update.
        if (fluidState.method_27852(class_2246.field_10382)
                && field_34580.computeFluid(x, y - 1, z).method_38318(y - 1)
                        .method_27852(class_2246.field_10164)) {
            field_28820 = true;
            cir.setReturnValue(fluidState);
            return;
        }

        // One holder, starting at NaN, shared by all three method_33735 calls below.
        MutableDouble barrier = new MutableDouble(Double.NaN);
        class_6350.class_6351 secondStatus = method_33738(centers.secondPosition);
        // Each pairwise pressure is weighted by similarity12, and the later two pressures also by
        // their own pair's similarity. Once density plus pressure turns positive, the position
        // gets no fluid state. For example, minDensity -0.1 with pressure12 0.3 gives 0.2 > 0, so
        // the result is null.
        double pressure12 = similarity12 * method_33735(sample, barrier, closestStatus, secondStatus);
        if (minDensity + pressure12 > 0.0D) {
            field_28820 = false;
            cir.setReturnValue(null);
            return;
        }
        class_6350.class_6351 thirdStatus = method_33738(centers.thirdPosition);
        double similarity13 = pregen$similarity(centers.firstDistance, centers.thirdDistance);
        // Pairs whose similarity is not positive add no pressure and are skipped.
        if (similarity13 > 0.0D) {
            double pressure13 = similarity12 * similarity13 * method_33735(sample, barrier, closestStatus, thirdStatus);
            if (minDensity + pressure13 > 0.0D) {
                field_28820 = false;
                cir.setReturnValue(null);
                return;
            }
        }
        double similarity23 = pregen$similarity(centers.secondDistance, centers.thirdDistance);
        if (similarity23 > 0.0D) {
            double pressure23 = similarity12 * similarity23 * method_33735(sample, barrier, secondStatus, thirdStatus);
            if (minDensity + pressure23 > 0.0D) {
                field_28820 = false;
                cir.setReturnValue(null);
                return;
            }
        }
        // No pressure check made the density positive, so the nearest center's state stands and an
        // update is scheduled.
        field_28820 = true;
        cir.setReturnValue(fluidState);
    }
}
