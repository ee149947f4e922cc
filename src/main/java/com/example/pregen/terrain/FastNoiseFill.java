package com.example.pregen.terrain;

import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.NoiseChunkAccessor;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_155;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_6350;
import net.minecraft.class_6568;
import net.minecraft.class_6582;
import net.minecraft.class_6910;
import net.minecraft.class_7138;

/**
 * Faster noise-column fill for a chunk.
 *
 * <p>Per cell, density bounds decide whether the cell is provably air or provably solid. Such cells skip
 * the per-block interpolation walk: the interpolation counters are advanced as the walk would advance them,
 * and solid cells are filled with the default block directly. Every other cell runs the per-block walk.
 * The last cell of the chunk always runs the walk.</p>
 */
public final class FastNoiseFill {
    /** Lowest block Y at which an ore vein can be placed. */
    private static final int VEIN_MIN_Y = -60;

    /** Highest block Y at which an ore vein can be placed. */
    private static final int VEIN_MAX_Y = 50;
    /** A vein toggle whose magnitude stays below this places no vein block. */
    private static final double VEIN_THRESHOLD = 0.3999990059604645;

    private static final class_2680 AIR = class_2246.field_10124.method_9564();

    public static volatile boolean enabled = true;

    /** Cells skipped as air. */
    public static final LongAdder AIR_CELLS = new LongAdder();
    /** Cells skipped as solid. */
    public static final LongAdder SOLID_CELLS = new LongAdder();
    /** Cells that ran the per-block walk. */
    public static final LongAdder BLOCK_CELLS = new LongAdder();

    private FastNoiseFill() {
    }

    /**
     * Fills {@code chunk} cell by cell; returns {@code null} when the density structure does not qualify
     * and the chunk has not been touched.
     */
    public static class_2791 fill(
        class_6568 noiseChunk,
        class_7138 randomState,
        class_2680 baseStone,
        class_2791 chunk,
        int minCellY,
        int cellCountY
    ) {
        NoiseChunkAccessor accessor = (NoiseChunkAccessor) noiseChunk;
        Plan plan = Plan.of(accessor, randomState);
        if (plan == null) {
            return null;
        }

        class_2902 oceanFloor = chunk.method_12032(class_2902.class_2903.field_13195);
        class_2902 worldSurface = chunk.method_12032(class_2902.class_2903.field_13194);
        class_1923 pos = chunk.method_12004();
        int minX = pos.method_8326();
        int minZ = pos.method_8328();
        class_6350 aquifer = noiseChunk.method_38354();
        AquiferAirProof airProof = aquifer instanceof AquiferAirProof proof ? proof : null;
        boolean empty = class_155.method_37896(pos);
        noiseChunk.method_38336();

        class_2338.class_2339 mutablePos = new class_2338.class_2339();
        int cellWidth = accessor.pregen$getCellWidth();
        int cellHeight = accessor.pregen$getCellHeight();
        int xCellCount = 16 / cellWidth;
        int zCellCount = 16 / cellWidth;
        long blocksPerCell = (long) cellWidth * cellWidth * cellHeight;
        DensityBounds primaryBounds = plan.bounds;
        int airCellsHere = 0;
        int solidCellsHere = 0;
        int blockCellsHere = 0;

        for (int xl = 0; xl < xCellCount; xl++) {
            noiseChunk.method_38339(xl);
            for (int zl = 0; zl < zCellCount; zl++) {
                int sectionY = chunk.method_32890() - 1;
                class_2826 section = chunk.method_38259(sectionY);
                for (int yl = cellCountY - 1; yl >= 0; yl--) {
                    int cellX = minX + xl * cellWidth;
                    int cellY = (minCellY + yl) * cellHeight;
                    int cellZ = minZ + zl * cellWidth;
                    boolean last = xl == xCellCount - 1 && zl == zCellCount - 1 && yl == 0;
                    primaryBounds.evaluate(yl, zl, cellX, cellY, cellZ, cellWidth, cellHeight);
                    boolean air = !last && airProof != null && primaryBounds.allNonPositive()
                        && airProof.pregen$airAtNonPositiveDensity(cellX, cellY, cellZ, cellWidth, cellHeight);
                    boolean whole = !last && !air && primaryBounds.allPositive()
                        && noVein(plan, yl, zl, cellX, cellY, cellZ, cellWidth, cellHeight);
                    if (air || whole) {
                        // Skipped cell: advance the interpolation counters by what the per-block walk would add.
                        accessor.pregen$setArrayInterpolationCounter(accessor.pregen$getArrayInterpolationCounter() + 2L);
                        accessor.pregen$setInterpolationCounter(accessor.pregen$getInterpolationCounter() + blocksPerCell);
                        if (air) {
                            airCellsHere++;
                        } else {
                            solidCellsHere++;
                        }
                        if (!air && baseStone != AIR && !empty) {
                            // Solid cell: place the default block everywhere in it.
                            for (int yu = cellHeight - 1; yu >= 0; yu--) {
                                int blockY = ((minCellY + yl) * cellHeight) + yu;
                                int localY = blockY & 0xF;
                                int ySection = chunk.method_31602(blockY);
                                if (sectionY != ySection) {
                                    sectionY = ySection;
                                    section = chunk.method_38259(ySection);
                                }
                                for (int dx = 0; dx < cellWidth; dx++) {
                                    int localX = (cellX + dx) & 0xF;
                                    for (int dz = 0; dz < cellWidth; dz++) {
                                        int localZ = (cellZ + dz) & 0xF;
                                        section.method_12256(localX, localY, localZ, baseStone, false);
                                        oceanFloor.method_12597(localX, blockY, localZ, baseStone);
                                        worldSurface.method_12597(localX, blockY, localZ, baseStone);
                                    }
                                }
                            }
                        }
                    } else {
                        blockCellsHere++;
                        noiseChunk.method_38362(yl, zl);
                        for (int yu = cellHeight - 1; yu >= 0; yu--) {
                            int blockY = ((minCellY + yl) * cellHeight) + yu;
                            int localY = blockY & 0xF;
                            int ySection = chunk.method_31602(blockY);
                            if (sectionY != ySection) {
                                sectionY = ySection;
                                section = chunk.method_38259(ySection);
                            }
                            double fracY = (double) yu / cellHeight;
                            noiseChunk.method_38337(blockY, fracY);
                            for (int dx = 0; dx < cellWidth; dx++) {
                                int blockX = minX + xl * cellWidth + dx;
                                int localX = blockX & 0xF;
                                double fracX = (double) dx / cellWidth;
                                noiseChunk.method_38349(blockX, fracX);
                                for (int dz = 0; dz < cellWidth; dz++) {
                                    int blockZ = minZ + zl * cellWidth + dz;
                                    int localZ = blockZ & 0xF;
                                    double fracZ = (double) dz / cellWidth;
                                    noiseChunk.method_38355(blockZ, fracZ);
                                    class_2680 state = accessor.pregen$getInterpolatedState();
                                    if (state == null) {
                                        state = baseStone;
                                    }
                                    if (state == AIR || empty) {
                                        continue;
                                    }
                                    section.method_12256(localX, localY, localZ, state, false);
                                    oceanFloor.method_12597(localX, blockY, localZ, state);
                                    worldSurface.method_12597(localX, blockY, localZ, state);
                                    if (aquifer.method_33742() && !state.method_26227().method_15769()) {
                                        mutablePos.method_10103(blockX, blockY, blockZ);
                                        chunk.method_12039(mutablePos);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            noiseChunk.method_38348();
        }
        noiseChunk.method_40537();
        AIR_CELLS.add(airCellsHere);
        SOLID_CELLS.add(solidCellsHere);
        BLOCK_CELLS.add(blockCellsHere);
        return chunk;
    }

    /**
     * {@code true} if no ore vein can be placed in the cell: veins are off, the cell lies outside the vein
     * band, or the toggle's magnitude stays below the threshold. Without toggle bounds a cell inside the
     * band counts as possibly veined.
     */
    private static boolean noVein(Plan plan, int yl, int zl, int cellX, int cellY, int cellZ, int width, int height) {
        if (!plan.veins || cellY > VEIN_MAX_Y || cellY + height - 1 < VEIN_MIN_Y) {
            return true;
        }
        if (plan.veinToggle == null) {
            return false;
        }
        plan.veinToggle.evaluate(yl, zl, cellX, cellY, cellZ, width, height);
        return plan.veinToggle.maxAbs() < VEIN_THRESHOLD;
    }

    /** Per-chunk evaluation plan: density bounds, whether veins are on, and the vein toggle's bounds if known. */
    private record Plan(DensityBounds bounds, boolean veins, DensityBounds veinToggle) {
        static Plan of(NoiseChunkAccessor accessor, class_7138 randomState) {
            if (!(accessor.pregen$getBlockStateRule() instanceof class_6582 rule)) {
                return null;
            }
            int fillers = rule.comp_437().size();
            if (fillers < 1 || fillers > 2) {
                return null;
            }
            List<?> caches = accessor.pregen$getCellCaches();
            if (caches.isEmpty() || !(caches.get(caches.size() - 1) instanceof CacheAllInCellAccessor cache)) {
                return null;
            }
            class_6910 finalDensity = cache.pregen$getNoiseFiller();
            // Only a density summed with the beardifier is handled.
            if (!DensityBounds.isSumWith(finalDensity, accessor.pregen$getBeardifier())) {
                return null;
            }
            DensityBounds bounds = DensityBounds.compile(finalDensity, accessor.pregen$getBlender());
            DensityBounds veinToggle = null;
            if (fillers == 2) {
                var interpolators = accessor.pregen$getInterpolators();
                int interpolatorsAtConstruction = interpolators.size();
                int cachesAtConstruction = caches.size();
                class_6910 toggle = randomState.method_42370().comp_428().method_40469(accessor::pregen$wrap);
                // Use the toggle only if wrapping it registered no new interpolator or cell cache.
                if (accessor.pregen$getInterpolators().size() == interpolatorsAtConstruction
                    && accessor.pregen$getCellCaches().size() == cachesAtConstruction) {
                    veinToggle = DensityBounds.compile(toggle, accessor.pregen$getBlender());
                }
            }
            return new Plan(bounds, fillers == 2, veinToggle);
        }
    }
}
