/*
 * Samples three-dimensional gradient noise from its own permutation table and offsets. noise
 * shifts the point by the offsets, splits it into an integer cell and a fractional position, and
 * can snap the local y down to a grid. sample then hashes the eight cell corners through the
 * permutation table, takes gradient dot products and blends them with method_16435 and
 * method_16438.
 */
package com.example.pregen.terrain;

import net.minecraft.class_3532;
import net.minecraft.class_3541;

/**
 * Improved Perlin noise sampler holding its own copy of the permutation table
 * and origin offsets, using the vanilla gradient table and interpolation.
 */
public final class FastImprovedNoise {
	/**
	 * Indexed by the low four bits of each corner hash.
	 */
	private static final int[][] GRADIENT = VanillaGradients.TABLE;

	// Subclassed only to reach the vanilla gradient table.
	private static final class VanillaGradients extends class_3541 {
		static final int[][] TABLE = class_3541.field_15766;

		private VanillaGradients() {
			super(null);
		}
	}

	/**
	 * The 256 entries are stored twice, so lookups such as perm[perm0 + y0 + 1], which can reach
	 * index 511, need no wrap.
	 */
	private final int[] permutation = new int[512];
	private final double xo;
	private final double yo;
	private final double zo;

	/**
	 * original must hold at least 256 bytes. The & 0xFF mask reads signed bytes as 0..255; for
	 * example, -1 becomes 255.
	 */
	public FastImprovedNoise(byte[] original, double xo, double yo, double zo) {
		this.xo = xo;
		this.yo = yo;
		this.zo = zo;

		for (int i = 0; i < 256; i++) {
			int value = original[i] & 0xFF;
			this.permutation[i] = value;
			this.permutation[i + 256] = value;
		}
	}

	public double noise(double x, double y, double z) {
		return noise(x, y, z, 0, 0);
	}

	public double noise(double x, double y, double z, double yScale, double yMax) {
		double shiftedX = Double.sum(x, this.xo);
		double shiftedY = Double.sum(y, this.yo);
		double shiftedZ = Double.sum(z, this.zo);
		int cellX = class_3532.method_15357(shiftedX);
		int cellY = class_3532.method_15357(shiftedY);
		int cellZ = class_3532.method_15357(shiftedZ);
		double localX = shiftedX - cellX;
		double localY = shiftedY - cellY;
		double localZ = shiftedZ - cellZ;
		double quantizedY;

		// A yScale of 0 turns the snapping off. A negative yMax is ignored, and otherwise yMax
		// caps localY. With localY 0.7 and yScale 0.25, the floor of 2.8 is 2, so quantizedY is
		// 0.5 and the corners see y = 0.2.
		if (yScale != 0) {
			double useY = yMax >= 0 && yMax < localY ? yMax : localY;
			quantizedY = class_3532.method_15357((useY / yScale) + 1.0E-7F) * yScale;
		} else {
			quantizedY = 0;
		}

		return sample(cellX, cellY, cellZ, localX, localY - quantizedY, localZ, localY);
	}

	private double sample(int cellX, int cellY, int cellZ, double x, double y, double z, double originalY) {
		int[] perm = this.permutation;
		// Masking to 255 repeats the lattice every 256 cells.
		int x0 = cellX & 255;
		int y0 = cellY & 255;
		int z0 = cellZ & 255;
		int perm0 = perm[x0];
		int perm1 = perm[x0 + 1];
		int perm00 = perm[perm0 + y0];
		int perm01 = perm[perm0 + y0 + 1];
		int perm10 = perm[perm1 + y0];
		int perm11 = perm[perm1 + y0 + 1];

		double v000 = dot(perm[perm00 + z0], x, y, z);
		double v100 = dot(perm[perm10 + z0], x - 1, y, z);
		double v010 = dot(perm[perm01 + z0], x, y - 1, z);
		double v110 = dot(perm[perm11 + z0], x - 1, y - 1, z);
		double v001 = dot(perm[perm00 + z0 + 1], x, y, z - 1);
		double v101 = dot(perm[perm10 + z0 + 1], x - 1, y, z - 1);
		double v011 = dot(perm[perm01 + z0 + 1], x, y - 1, z - 1);
		double v111 = dot(perm[perm11 + z0 + 1], x - 1, y - 1, z - 1);
		double alpha = class_3532.method_16435(x);
		// The blend weight uses the unsnapped local y, while the dot products use the snapped y.
		double beta = class_3532.method_16435(originalY);
		double gamma = class_3532.method_16435(z);

		return class_3532.method_16438(alpha, beta, gamma, v000, v100, v010, v110, v001, v101, v011, v111);
	}

	private static double dot(int hash, double x, double y, double z) {
		int[] gradient = GRADIENT[hash & 15];
		return gradient[0] * x + gradient[1] * y + gradient[2] * z;
	}
}
