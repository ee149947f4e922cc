// Stand-in for the host (Minecraft): the noise chunk that fills a chunk cell by cell, interpolating its density
// between cell corners. It keeps the state the fill loop steps through; the stand-in rule gives no block of its own.
package net.minecraft;

import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.NoiseChunkAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;

import java.util.ArrayList;
import java.util.List;

public class class_6568 implements NoiseChunkAccessor {
    private final List<class_5917> interpolators = new ArrayList<>();
    private final List<Object> cellCaches = new ArrayList<>();
    private final class_6350 aquifer;
    private final class_6569 rule;
    private final class_6916.class_7050 beardifier;
    private final class_6748 blender;
    private final int cellWidth;
    private final int cellHeight;
    private final int cellCountXZ;
    private long interpolationCounter;
    private long arrayInterpolationCounter;

    public class_6568(int cellWidth, int cellHeight, int cellCountXZ, class_6350 aquifer, class_6569 rule,
                      class_6916.class_7050 beardifier, class_6748 blender) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.cellCountXZ = cellCountXZ;
        this.aquifer = aquifer;
        this.rule = rule;
        this.beardifier = beardifier;
        this.blender = blender;
    }

    public class_6350 method_38354() {
        return aquifer;
    }

    /** Starts the fill: the first slice of every interpolator. */
    public void method_38336() {
        for (class_5917 interpolator : interpolators) interpolator.fillSlices(0);
    }

    /** Moves to cell column x. */
    public void method_38339(int cellX) {
        for (class_5917 interpolator : interpolators) interpolator.fillSlices(cellX);
    }

    public void method_38362(int cellY, int cellZ) {
        arrayInterpolationCounter++;
    }

    /** Moves to a block's y in the cell; the stand-in interpolates on demand, so nothing is kept. */
    public void method_38337(int blockY, double fracY) {
    }

    public void method_38349(int blockX, double fracX) {
    }

    /** Moves to a block's z: one more block of the walk. */
    public void method_38355(int blockZ, double fracZ) {
        interpolationCounter++;
    }

    /** Ends a cell column. */
    public void method_38348() {
    }

    /** Ends the fill. */
    public void method_40537() {
    }

    @Override
    public List<class_5917> pregen$getInterpolators() {
        return interpolators;
    }

    @Override
    public List<?> pregen$getCellCaches() {
        return cellCaches;
    }

    @Override
    public class_6569 pregen$getBlockStateRule() {
        return rule;
    }

    @Override
    public class_6916.class_7050 pregen$getBeardifier() {
        return beardifier;
    }

    @Override
    public class_6748 pregen$getBlender() {
        return blender;
    }

    @Override
    public int pregen$getCellWidth() {
        return cellWidth;
    }

    @Override
    public int pregen$getCellHeight() {
        return cellHeight;
    }

    @Override
    public int pregen$getCellCountXZ() {
        return cellCountXZ;
    }

    @Override
    public long pregen$getInterpolationCounter() {
        return interpolationCounter;
    }

    @Override
    public void pregen$setInterpolationCounter(long value) {
        interpolationCounter = value;
    }

    @Override
    public long pregen$getArrayInterpolationCounter() {
        return arrayInterpolationCounter;
    }

    @Override
    public void pregen$setArrayInterpolationCounter(long value) {
        arrayInterpolationCounter = value;
    }

    @Override
    public class_6910 pregen$wrap(class_6910 function) {
        return function;
    }

    /** The rule's block for the current position; the stand-in rule leaves it to the default block. */
    @Override
    public class_2680 pregen$getInterpolatedState() {
        return null;
    }

    /** Decides the block of a position from densities. */
    public interface class_6569 {
    }

    /** A function that wraps another one, its filler, and can take the same values. */
    abstract static class Wrapping implements class_6916.Plain {
        protected final class_6910 filler;
        private final class_7243<class_6910> codec;

        Wrapping(class_6910 filler, class_7243<class_6910> codec) {
            this.filler = filler;
            this.codec = codec;
        }

        @Override
        public double comp_377() {
            return filler.comp_377();
        }

        @Override
        public double comp_378() {
            return filler.comp_378();
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return codec;
        }
    }

    /**
     * Interpolates a function between the corners of a cell: slice 0 holds its values at the cell column's west
     * corners, slice 1 at its east corners, indexed [cell z][cell y].
     */
    public static class class_5917 extends Wrapping implements NoiseInterpolatorAccessor {
        private static final class_7243<class_6910> CODEC = new class_7243<>("interpolated");
        private final int minX, minY, minZ, width, height;
        private final double[][] slice0;
        private final double[][] slice1;
        private int cellX;

        public class_5917(class_6910 filler, int minX, int minY, int minZ, int width, int height, int cellsY, int cellsZ) {
            super(filler, CODEC);
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.width = width;
            this.height = height;
            this.slice0 = new double[cellsZ + 1][cellsY + 1];
            this.slice1 = new double[cellsZ + 1][cellsY + 1];
        }

        /** Samples the corners of cell column x. */
        public void fillSlices(int cellX) {
            this.cellX = cellX;
            for (int z = 0; z < slice0.length; z++) {
                for (int y = 0; y < slice0[z].length; y++) {
                    slice0[z][y] = filler.method_40464(new class_6910.class_6914(minX + cellX * width, minY + y * height, minZ + z * width));
                    slice1[z][y] = filler.method_40464(new class_6910.class_6914(minX + (cellX + 1) * width, minY + y * height, minZ + z * width));
                }
            }
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            double fx = (context.comp_371() - minX - cellX * width) / (double) width;
            double y = (context.comp_372() - minY) / (double) height;
            double z = (context.comp_373() - minZ) / (double) width;
            int cy = Math.min((int) Math.floor(y), slice0[0].length - 2);
            int cz = Math.min((int) Math.floor(z), slice0.length - 2);
            return class_3532.method_16438(fx, y - cy, z - cz,
                    slice0[cz][cy], slice1[cz][cy], slice0[cz][cy + 1], slice1[cz][cy + 1],
                    slice0[cz + 1][cy], slice1[cz + 1][cy], slice0[cz + 1][cy + 1], slice1[cz + 1][cy + 1]);
        }

        @Override
        public double[][] pregen$getSlice0() {
            return slice0;
        }

        @Override
        public double[][] pregen$getSlice1() {
            return slice1;
        }
    }

    /** Keeps a function's values for the cell being filled; here it reads them through. */
    public static class class_6949 extends Wrapping implements CacheAllInCellAccessor {
        private static final class_7243<class_6910> CODEC = new class_7243<>("cache_all_in_cell");

        public class_6949(class_6910 filler) {
            super(filler, CODEC);
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return filler.method_40464(context);
        }

        @Override
        public class_6910 pregen$getNoiseFiller() {
            return filler;
        }
    }

    /** A function of x and z only, kept for the 16 x 16 columns of a chunk from their value at y 0. */
    public static class class_6951 extends Wrapping implements FlatCacheAccessor {
        private static final class_7243<class_6910> CODEC = new class_7243<>("flat_cache");
        private final int minX;
        private final int minZ;
        private final double[][] values = new double[16][16];

        public class_6951(class_6910 filler, int minX, int minZ) {
            super(filler, CODEC);
            this.minX = minX;
            this.minZ = minZ;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) values[x][z] = filler.method_40464(new class_6910.class_6914(minX + x, 0, minZ + z));
            }
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            int x = context.comp_371() - minX;
            int z = context.comp_373() - minZ;
            return x >= 0 && x < 16 && z >= 0 && z < 16 ? values[x][z]
                    : filler.method_40464(new class_6910.class_6914(context.comp_371(), 0, context.comp_373()));
        }

        @Override
        public double[][] pregen$getValues() {
            return values;
        }
    }
}
