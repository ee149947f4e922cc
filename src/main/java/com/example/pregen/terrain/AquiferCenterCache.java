/*
 * Serves a caller that repeatedly asks for the nearest aquifer centers and the highest fluid level
 * around nearby positions. Every query goes through cellFor, which maps the position to grid
 * coordinates, picks one of four cells by the low bits of X and Z, and refills that cell from the
 * LocationResolver only when its stored coordinates differ. findNearest writes its answer to
 * public fields instead of returning it, so they must be read before the next call; nothing is
 * synchronized, so an instance serves one thread at a time.
 */
package com.example.pregen.terrain;

import net.minecraft.class_2338;

/**
 * Caches the aquifer centers around a position. Each cell covers a 16x12x16 block region and holds the
 * 12 packed center positions resolved for its grid coordinates, plus the maximum fluid level among them.
 * Four cells are kept, selected by the low bits of the cell's X and Z grid coordinates.
 */
public final class AquiferCenterCache {

    @FunctionalInterface
    public interface LocationResolver {
        long get(int x, int y, int z);
    }

    /** Number of centers per cell. */
    static final int POINTS = 12;
    /** Blocks above the highest fluid level at which a position counts as above all fluid. */
    public static final int AIR_MARGIN_ABOVE_FLUID = 5;

    /**
     * The packed center positions of one cell, with their unpacked coordinates and the cell's lazily
     * computed maximum fluid level.
     */
    private static final class Cell {
        private final long[] positions = new long[POINTS];
        private final int[] xs = new int[POINTS];
        private final int[] ys = new int[POINTS];
        private final int[] zs = new int[POINTS];
        private int gridX;
        private int gridY;
        private int gridZ;
        private boolean valid;
        private boolean maxFluidLevelKnown;
        private int maxFluidLevel;

        /**
         * Visits lx 0..1, ly -1..1, lz 0..1, giving 2 x 3 x 2 = 12 entries in the order k = lx*6 +
         * (ly+1)*2 + lz; for example lx 1, ly 0, lz 1 lands at k = 9.
         */
        void fill(int qx, int qy, int qz, LocationResolver resolver) {
            int k = 0;
            for (int lx = 0; lx <= 1; lx++) {
                for (int ly = -1; ly <= 1; ly++) {
                    for (int lz = 0; lz <= 1; lz++) {
                        long p = resolver.get(qx + lx, qy + ly, qz + lz);
                        positions[k] = p;
                        xs[k] = class_2338.method_10061(p);
                        ys[k] = class_2338.method_10071(p);
                        zs[k] = class_2338.method_10083(p);
                        k++;
                    }
                }
            }
            gridX = qx;
            gridY = qy;
            gridZ = qz;
            valid = true;
            // A refill makes the cached fluid maximum stale, so it is recomputed on the next
            // isAboveAllFluid call.
            maxFluidLevelKnown = false;
        }
    }

    private final LocationResolver resolver;

    /** Resolves the fluid level of a packed center position. */
    @FunctionalInterface
    public interface FluidLevelResolver {
        int get(long packed);
    }

    private final FluidLevelResolver fluidLevels;
    private final Cell[] cells = {new Cell(), new Cell(), new Cell(), new Cell()};

    /** Result of the last {@link #findNearest} call. */
    public int firstDistance;
    public int secondDistance;
    public int thirdDistance;
    public long firstPosition;
    public long secondPosition;
    public long thirdPosition;

    public AquiferCenterCache(LocationResolver resolver, FluidLevelResolver fluidLevels) {
        this.resolver = resolver;
        this.fluidLevels = fluidLevels;
    }

    private Cell cellFor(int x, int y, int z) {
        // Worked example: x 20 gives floorDiv(15, 16) = 0 and x 21 gives 1; y -1 gives floorDiv(0,
        // 12) = 0 and y -2 gives -1. floorDiv keeps negative coordinates rounding down.
        int gx = Math.floorDiv(x - 5, 16);
        int gy = Math.floorDiv(y + 1, 12);
        int gz = Math.floorDiv(z - 5, 16);
        // Index is (gx & 1) * 2 + (gz & 1), e.g. gx 3, gz -2 gives 2; gy is not part of the index,
        // so a change in gy alone refills the same cell.
        Cell cell = cells[((gx & 1) << 1) | (gz & 1)];
        if (!cell.valid || cell.gridX != gx || cell.gridY != gy || cell.gridZ != gz) {
            cell.fill(gx, gy, gz, resolver);
        }
        return cell;
    }

    /**
     * True if y is at least {@link #AIR_MARGIN_ABOVE_FLUID} blocks above the highest fluid level of the
     * cell's centers.
     */
    public boolean isAboveAllFluid(int x, int y, int z) {
        Cell cell = cellFor(x, y, z);
        if (!cell.maxFluidLevelKnown) {
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < POINTS; i++) {
                max = Math.max(max, fluidLevels.get(cell.positions[i]));
            }
            cell.maxFluidLevel = max;
            cell.maxFluidLevelKnown = true;
        }
        // Widening to long keeps maxFluidLevel + 5 from overflowing when the level is near
        // Integer.MAX_VALUE.
        return y >= (long) cell.maxFluidLevel + AIR_MARGIN_ABOVE_FLUID;
    }

    /**
     * Stores the three nearest packed centers and their squared distances in the result fields. On equal
     * distances a later center takes precedence over an earlier one.
     */
    public void findNearest(int x, int y, int z) {
        Cell cell = cellFor(x, y, z);
        int d1 = Integer.MAX_VALUE;
        int d2 = Integer.MAX_VALUE;
        int d3 = Integer.MAX_VALUE;
        long p1 = 0L;
        long p2 = 0L;
        long p3 = 0L;
        for (int i = 0; i < POINTS; i++) {
            int dx = cell.xs[i] - x;
            int dy = cell.ys[i] - y;
            int dz = cell.zs[i] - z;
            int d = dx * dx + dy * dy + dz * dz;
            long pos = cell.positions[i];
            // Insertion into a sorted top three: a new nearest shifts the old first and second
            // down one slot, and >= lets a later center displace an earlier one at equal distance.
            // Since all 12 centers are visited and the slots start at Integer.MAX_VALUE, all three
            // slots always end up filled.
            if (d1 >= d) { p3 = p2; p2 = p1; p1 = pos; d3 = d2; d2 = d1; d1 = d; }
            else if (d2 >= d) { p3 = p2; p2 = pos; d3 = d2; d2 = d; }
            else if (d3 >= d) { p3 = pos; d3 = d; }
        }
        firstDistance = d1;
        secondDistance = d2;
        thirdDistance = d3;
        firstPosition = p1;
        secondPosition = p2;
        thirdPosition = p3;
    }
}
