/*
 * Builds a tree of interval evaluators that mirrors a class_6910 density tree, then bounds its
 * value over one block box at a time. build walks the tree and recognises node kinds by comparing
 * each node's runtime class and codec with those of the samples made in the static block; anything
 * it cannot recognise becomes a constant or unbounded leaf through generic. evaluate fills the
 * single shared Cell, and root.eval computes bounds bottom-up, each Node storing its result in its
 * own lo/hi fields for its parent to read. The Cell and these fields are mutable, so an instance
 * handles one evaluation at a time, and allPositive, allNonPositive and maxAbs report on the
 * latest one.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.Ap2Accessor;
import com.example.pregen.mixin.BeardifierAccessor;
import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.MulOrAddAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_3341;
import net.minecraft.class_3532;
import net.minecraft.class_3780;
import net.minecraft.class_5817;
import net.minecraft.class_5847;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;

public final class DensityBounds {
	/**
	 * settle widens each bound by this fraction of (|value| + 1); for example, hi = 2.0 becomes
	 * 2.0 + 3e-9, which covers rounding differences between interval arithmetic and real sampling.
	 */
	private static final double ROUNDING = 1.0E-9;
	/**
	 * allPositive and allNonPositive must clear zero by this much before a box counts as decided.
	 */
	public static final double DECISION_MARGIN = 1.0E-6;
	/**
	 * Shared across threads; Beard.of increments it once for each beardifier that yields at least
	 * one box.
	 */
	public static final LongAdder STRUCTURE_CHUNKS = new LongAdder();
	/**
	 * Codec instances act as identity keys: opOf and build compare them with ==, never with
	 * equals.
	 */
	private static final class_7243<?> ADD;
	private static final class_7243<?> MUL;
	private static final class_7243<?> MIN;
	private static final class_7243<?> MAX;
	private static final class_7243<?> ABS;
	private static final class_7243<?> SQUARE;
	private static final class_7243<?> CUBE;
	private static final class_7243<?> HALF_NEGATIVE;
	private static final class_7243<?> QUARTER_NEGATIVE;
	private static final class_7243<?> SQUEEZE;

	/**
	 * Runtime classes that build compares by identity. MUL_OR_ADD comes from a product with a
	 * constant argument, a separate case from AP2, which is built from two non-constant inputs.
	 */
	private static final Class<?> AP2;
	private static final Class<?> MUL_OR_ADD;
	private static final Class<?> MAPPED;
	private static final Class<?> CLAMP;
	private static final Class<?> RANGE_CHOICE;
	private static final Class<?> CONSTANT;
	private static final Class<?> Y_GRADIENT;
	private static final Class<?> BLEND_DENSITY;

	// Build sample density functions once to capture the codecs and classes used for identification.
	static {
		// a and b are also the samples for the Y_GRADIENT class.
		class_6910 a = class_6916.method_40481(0, 1, 0.0, 1.0);
		class_6910 b = class_6916.method_40481(0, 1, 1.0, 0.0);
		class_6910 sum = class_6916.method_40486(a, b);
		ADD = sum.method_41062();
		MUL = class_6916.method_40500(a, b).method_41062();
		MIN = class_6916.method_40505(a, b).method_41062();
		MAX = class_6916.method_40508(a, b).method_41062();
		ABS = a.method_40471().method_41062();
		SQUARE = a.method_40472().method_41062();
		CUBE = a.method_40473().method_41062();
		HALF_NEGATIVE = a.method_40474().method_41062();
		QUARTER_NEGATIVE = a.method_40475().method_41062();
		SQUEEZE = a.method_40476().method_41062();
		AP2 = sum.getClass();
		MUL_OR_ADD = class_6916.method_40500(class_6916.method_40480(2.0), a).getClass();
		MAPPED = a.method_40471().getClass();
		CLAMP = a.method_40468(0.0, 1.0).getClass();
		RANGE_CHOICE = class_6916.method_40485(a, 0.0, 1.0, a, b).getClass();
		CONSTANT = class_6916.method_40480(1.0).getClass();
		Y_GRADIENT = a.getClass();
		BLEND_DENSITY = class_6916.method_40512(a).getClass();
	}

	/**
	 * cellY and cellZ index the interpolator slices. The min and max fields are inclusive block
	 * coordinates. evaluate overwrites one instance on every call.
	 */
	static final class Cell {
		int cellY;
		int cellZ;
		int minX;
		int maxX;
		int minY;
		int maxY;
		int minZ;
		int maxZ;
	}

	/**
	 * eval must leave lo and hi set, because parents read a child's fields right after calling its
	 * eval.
	 */
	private abstract static class Node {
		double lo;
		double hi;

		abstract void eval(Cell cell);

		/**
		 * Infinite bounds make both decision tests fail, so the box stays undecided.
		 */
		final void unknown() {
			this.lo = Double.NEGATIVE_INFINITY;
			this.hi = Double.POSITIVE_INFINITY;
		}

		/**
		 * NaN or inverted bounds fail lo <= hi and become unknown; for example, a product 0 *
		 * infinity lands here.
		 */
		final void settle(double lo, double hi) {
			if (lo <= hi && !Double.isInfinite(lo) && !Double.isInfinite(hi)) {
				this.lo = lo - ROUNDING * (Math.abs(lo) + 1.0);
				this.hi = hi + ROUNDING * (Math.abs(hi) + 1.0);
			} else {
				unknown();
			}
		}
	}

	/**
	 * Stores its bounds exactly, without widening, and eval leaves them alone.
	 */
	private static final class Fixed extends Node {
		Fixed(double lo, double hi) {
			if (lo <= hi && !Double.isInfinite(lo) && !Double.isInfinite(hi)) {
				this.lo = lo;
				this.hi = hi;
			} else {
				unknown();
			}
		}

		void eval(Cell cell) {
		}
	}

	/**
	 * The eight corner values in the two slices bound the cell, because an interpolated value
	 * stays within the min and max of its corners. The slices must already hold the current cell,
	 * and indices y+1 and z+1 must be valid.
	 */
	private static final class Interpolated extends Node {
		private final NoiseInterpolatorAccessor interpolator;

		Interpolated(net.minecraft.class_6568.class_5917 interpolator) {
			this.interpolator = (NoiseInterpolatorAccessor) interpolator;
		}

		void eval(Cell cell) {
			double[][] front = this.interpolator.pregen$getSlice0();
			double[][] back = this.interpolator.pregen$getSlice1();
			int y = cell.cellY;
			int z = cell.cellZ;
			double[] v000 = front[z];
			double[] v010 = front[z + 1];
			double[] v100 = back[z];
			double[] v110 = back[z + 1];
			double low = Math.min(Math.min(Math.min(v000[y], v000[y + 1]), Math.min(v010[y], v010[y + 1])), Math.min(Math.min(v100[y], v100[y + 1]), Math.min(v110[y], v110[y + 1])));
			double high = Math.max(Math.max(Math.max(v000[y], v000[y + 1]), Math.max(v010[y], v010[y + 1])), Math.max(Math.max(v100[y], v100[y + 1]), Math.max(v110[y], v110[y + 1])));
			settle(low, high);
		}
	}

	private static final class Binary extends Node {
		private static final int ADD_OP = 0;
		private static final int MUL_OP = 1;
		private static final int MIN_OP = 2;
		private static final int MAX_OP = 3;

		private final int op;
		private final Node first;
		private final Node second;

		Binary(int op, Node first, Node second) {
			this.op = op;
			this.first = first;
			this.second = second;
		}

		/**
		 * Both children are evaluated first, since their lo and hi fields change on each eval.
		 */
		void eval(Cell cell) {
			this.first.eval(cell);
			this.second.eval(cell);
			double a0 = this.first.lo;
			double a1 = this.first.hi;
			double b0 = this.second.lo;
			double b1 = this.second.hi;

			switch (this.op) {
				case ADD_OP -> settle(a0 + b0, a1 + b1);
					// The sign of each endpoint is unknown, so all four products are taken: for
					// [-2,3] times [1,4] they are -2, -8, 3 and 12, which gives [-8,12].
					case MUL_OP -> {
						double lowLow = a0 * b0;
						double lowHigh = a0 * b1;
						double highLow = a1 * b0;
						double highHigh = a1 * b1;
						settle(Math.min(Math.min(lowLow, lowHigh), Math.min(highLow, highHigh)), Math.max(Math.max(lowLow, lowHigh), Math.max(highLow, highHigh)));
					}
					// min and max never decrease in either argument, so the endpoints combine
					// directly.
					case MIN_OP -> settle(Math.min(a0, b0), Math.min(a1, b1));
					default -> settle(Math.max(a0, b0), Math.max(a1, b1));
			}
		}
	}

	private static final class Mapped extends Node {
		private static final int ABS_OP = 0;
		private static final int SQUARE_OP = 1;
		private static final int CUBE_OP = 2;
		private static final int HALF_NEGATIVE_OP = 3;
		private static final int QUARTER_NEGATIVE_OP = 4;
		private static final int SQUEEZE_OP = 5;

		private final int op;
		private final Node input;

		Mapped(int op, Node input) {
			this.op = op;
			this.input = input;
		}

		/**
		 * Every branch except ABS and SQUARE is nondecreasing, so eval can map the endpoints on
		 * their own. For the default branch, the derivative 1/2 - c²/8 stays positive on [-1,1].
		 */
		private static double transform(int op, double value) {
			return switch (op) {
				case ABS_OP -> Math.abs(value);
				case SQUARE_OP -> value * value;
				case CUBE_OP -> value * value * value;
				case HALF_NEGATIVE_OP -> value > 0 ? value : value * 0.5;
				case QUARTER_NEGATIVE_OP -> value > 0 ? value : value * 0.25;
				default -> {
					double clamped = class_3532.method_15350(value, -1, 1);
					yield clamped / 2.0 - clamped * clamped * clamped / 24.0;
				}
			};
		}

		void eval(Cell cell) {
			this.input.eval(cell);
			double inputLo = this.input.lo;
			double inputHi = this.input.hi;

			if (this.op == ABS_OP || this.op == SQUARE_OP) {
				double lowTransformed = transform(this.op, inputLo);
				double highTransformed = transform(this.op, inputHi);
				// When the input spans zero, the minimum is 0 at zero: abs over [-3,2] gives
				// [0,3], since max(3,2) is the top.
				double transformedLow = inputLo >= 0.0 ? lowTransformed : inputHi <= 0.0 ? highTransformed : 0;
				double transformedHigh = Math.max(lowTransformed, highTransformed);
				settle(transformedLow, transformedHigh);
				return;
			}

			settle(transform(this.op, inputLo), transform(this.op, inputHi));
		}
	}

	private static final class Clamp extends Node {
		private final Node input;
		private final double min;
		private final double max;

		Clamp(Node input, double min, double max) {
			this.input = input;
			this.min = min;
			this.max = max;
		}

		void eval(Cell cell) {
			this.input.eval(cell);
			// Clamping never decreases, so the clamped endpoints bound the result.
			settle(class_3532.method_15350(this.input.lo, this.min, this.max), class_3532.method_15350(this.input.hi, this.min, this.max));
		}
	}

	private static final class RangeChoice extends Node {
		private final Node input;
		private final double minInclusive;
		private final double maxExclusive;
		private final Node inRange;
		private final Node outOfRange;

		RangeChoice(Node input, double minInclusive, double maxExclusive, Node inRange, Node outOfRange) {
			this.input = input;
			this.minInclusive = minInclusive;
			this.maxExclusive = maxExclusive;
			this.inRange = inRange;
			this.outOfRange = outOfRange;
		}

		void eval(Cell cell) {
			this.input.eval(cell);
			// The branch is chosen only when the whole input interval decides it. For input
			// [0.2,0.5] and range [0,1), only inRange is evaluated; for [-0.5,0.5], both branches
			// are evaluated and their bounds are joined. The child's bounds are copied without
			// settle because the child has already widened them.
			if (this.input.lo >= this.minInclusive && this.input.hi < this.maxExclusive) {
				this.inRange.eval(cell);
				lo = this.inRange.lo;
				hi = this.inRange.hi;
			} else if (this.input.hi < this.minInclusive || this.input.lo >= this.maxExclusive) {
				this.outOfRange.eval(cell);
				lo = this.outOfRange.lo;
				hi = this.outOfRange.hi;
			} else {
				this.inRange.eval(cell);
				this.outOfRange.eval(cell);
				settle(Math.min(this.inRange.lo, this.outOfRange.lo), Math.max(this.inRange.hi, this.outOfRange.hi));
			}
		}
	}

	private static final class YGradient extends Node {
		private final int fromY;
		private final int toY;
		private final double fromValue;
		private final double toValue;

		YGradient(YClampedGradientAccessor gradient) {
			this.fromY = gradient.pregen$getFromY();
			this.toY = gradient.pregen$getToY();
			this.fromValue = gradient.pregen$getFromValue();
			this.toValue = gradient.pregen$getToValue();
		}

		void eval(Cell cell) {
			// The gradient is evaluated at the cell's bottom and top block rows, and the smaller
			// and larger of the two give the bounds.
			double bottom = class_3532.method_32854(cell.minY, this.fromY, this.toY, this.fromValue, this.toValue);
			double top = class_3532.method_32854(cell.maxY, this.fromY, this.toY, this.fromValue, this.toValue);
			settle(Math.min(bottom, top), Math.max(bottom, top));
		}
	}

	private static final class Beard extends Node {
		private static final int REACH = 16;
		/**
		 * Six ints per box: minX, maxX, minY, maxY, minZ, maxZ, all padded by REACH.
		 */
		private final int[] boxes;

		Beard(int[] boxes) {
			this.boxes = boxes;
		}

		void eval(Cell cell) {
			// A cell that overlaps any padded box gets unbounded values. Otherwise the result is
			// exactly 0 with no widening.
			for (int i = 0; i < this.boxes.length; i += 6) {
				if (cell.maxX >= this.boxes[i] && cell.minX <= this.boxes[i + 1]
						&& cell.maxY >= this.boxes[i + 2] && cell.minY <= this.boxes[i + 3]
						&& cell.maxZ >= this.boxes[i + 4] && cell.minZ <= this.boxes[i + 5]) {
					unknown();
					return;
				}
			}

			lo = 0;
			hi = 0;
		}

		static Node of(class_5817 beardifier) {
			BeardifierAccessor accessor = (BeardifierAccessor) beardifier;
			List<Integer> boxes = new ArrayList<>();
			ObjectListIterator<class_5817.class_7301> pieces = accessor.pregen$getPieceIterator();
			// back(Integer.MAX_VALUE) rewinds to the start before reading. The second call
			// afterwards leaves the beardifier's iterator at the start again.
			pieces.back(Integer.MAX_VALUE);
			while (pieces.hasNext()) {
				class_5817.class_7301 piece = pieces.next();
				// Pieces whose comp_683 is field_28922 add no box.
				if (piece.comp_683() == class_5847.field_28922) {
					continue;
				}

				class_3341 box = piece.comp_682();
				// The vertical range is stretched to reach minY + comp_684, whether that level
				// lies above or below the box.
				int ground = box.method_35416() + piece.comp_684();
				add(boxes, box.method_35415(), box.method_35418(),
						Math.min(ground, box.method_35416()), Math.max(ground, box.method_35419()),
						box.method_35417(), box.method_35420());
			}
			pieces.back(Integer.MAX_VALUE);

			ObjectListIterator<class_3780> junctions = accessor.pregen$getJunctionIterator();
			junctions.back(Integer.MAX_VALUE);
			while (junctions.hasNext()) {
				class_3780 junction = junctions.next();
				// Each junction is a single block, with min equal to max on every axis before
				// padding.
				add(boxes, junction.method_16610(), junction.method_16610(),
						junction.method_16611(), junction.method_16611(),
						junction.method_16609(), junction.method_16609());
			}
			junctions.back(Integer.MAX_VALUE);

			if (!boxes.isEmpty()) {
				STRUCTURE_CHUNKS.increment();
			}
			return new Beard(boxes.stream().mapToInt(Integer::intValue).toArray());
		}

		/**
		 * Each side is padded by REACH; for example, x 100..110 is stored as 84..126.
		 */
		private static void add(List<Integer> boxes, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
			boxes.add(minX - REACH);
			boxes.add(maxX + REACH);
			boxes.add(minY - REACH);
			boxes.add(maxY + REACH);
			boxes.add(minZ - REACH);
			boxes.add(maxZ + REACH);
		}
	}

	private final Node root;
	private final Cell cell = new Cell();
	private double lo;
	private double hi;

	private DensityBounds(Node root) {
		this.root = root;
	}

	public static DensityBounds compile(class_6910 density, class_6748 blender) {
		return new DensityBounds(build(density, blender, 0));
	}

	public boolean decidable() {
		// Only a root that is a Fixed with unbounded values makes this false. Fixed always keeps
		// lo <= hi, so the test comes down to whether lo is infinite.
		return !(this.root instanceof Fixed fixed) || (fixed.lo <= fixed.hi && !Double.isInfinite(fixed.lo));
	}

	private static Node build(class_6910 density, class_6748 blender, int depth) {
		// Trees deeper than 64 levels end in a generic leaf rather than recursing further.
		if (depth > 64) {
			return generic(density);
		}

		Class<?> type = density.getClass();
		// Interpolators are checked with instanceof, before any of the class-identity tests.
		if (density instanceof net.minecraft.class_6568.class_5917 interpolator) {
			return new Interpolated(interpolator);
		}
		if (type == CONSTANT) {
			return new Fixed(density.comp_377(), density.comp_378());
		}
		if (type == AP2) {
			Ap2Accessor ap2 = (Ap2Accessor) density;
			int op = opOf(density.method_41062());
			// An AP2 whose codec is not one of the four known ones falls back to generic.
			return op < 0 ? generic(density)
					: new Binary(op, build(ap2.pregen$getArgument1(), blender, depth + 1),
					build(ap2.pregen$getArgument2(), blender, depth + 1));
		}
		if (type == MUL_OR_ADD) {
			MulOrAddAccessor mulOrAdd = (MulOrAddAccessor) density;
			int op = opOf(density.method_41062());
			if (op != Binary.ADD_OP && op != Binary.MUL_OP) {
				return generic(density);
			}

			// The constant argument becomes a point interval [argument, argument].
			double argument = mulOrAdd.pregen$getArgument();
			return new Binary(op, build(mulOrAdd.pregen$getInput(), blender, depth + 1),
					new Fixed(argument, argument));
		}
		if (type == MAPPED) {
			class_7243<?> codec = density.method_41062();
			int op = codec == ABS ? Mapped.ABS_OP
					: codec == SQUARE ? Mapped.SQUARE_OP
					: codec == CUBE ? Mapped.CUBE_OP
					: codec == HALF_NEGATIVE ? Mapped.HALF_NEGATIVE_OP
					: codec == QUARTER_NEGATIVE ? Mapped.QUARTER_NEGATIVE_OP
					: codec == SQUEEZE ? Mapped.SQUEEZE_OP : -1;
			return op < 0 ? generic(density)
					: new Mapped(op, build(((MappedAccessor) density).pregen$getInput(), blender, depth + 1));
		}
		if (type == CLAMP) {
			return new Clamp(build(((ClampAccessor) density).pregen$getInput(), blender, depth + 1),
					density.comp_377(), density.comp_378());
		}
		if (type == RANGE_CHOICE) {
			RangeChoiceAccessor choice = (RangeChoiceAccessor) density;
			return new RangeChoice(build(choice.pregen$getInput(), blender, depth + 1),
					choice.pregen$getMinInclusive(), choice.pregen$getMaxExclusive(),
					build(choice.pregen$getWhenInRange(), blender, depth + 1),
					build(choice.pregen$getWhenOutOfRange(), blender, depth + 1));
		}
		if (type == Y_GRADIENT) {
			return new YGradient((YClampedGradientAccessor) density);
		}
		if (type == BLEND_DENSITY) {
			// Passes through to the input only when the blender is the instance that method_39336
			// returns. Any other blender makes the node generic.
			return blender != class_6748.method_39336()
					? generic(density)
					: build(((BlendDensityAccessor) density).pregen$getInput(), blender, depth + 1);
		}
		if (type == class_5817.class) {
			return Beard.of((class_5817) density);
		}
		return generic(density);
	}

	/**
	 * True only for an ADD AP2 node whose second argument is that very beardifier instance.
	 */
	public static boolean isSumWith(class_6910 density, class_6910 beardifier) {
		return density.getClass() == AP2 && density.method_41062() == ADD
				&& ((Ap2Accessor) density).pregen$getArgument2() == beardifier;
	}

	private static int opOf(class_7243<?> codec) {
		return codec == ADD ? Binary.ADD_OP
				: codec == MUL ? Binary.MUL_OP
				: codec == MIN ? Binary.MIN_OP
				: codec == MAX ? Binary.MAX_OP : -1;
	}

	/**
	 * Classes from net.minecraft are bounded by their own comp_377 and comp_378. Any other class
	 * gets infinite bounds, which the Fixed constructor turns into unknown.
	 */
	private static Node generic(class_6910 density) {
		return density.getClass().getName().startsWith("net.minecraft.")
				? new Fixed(density.comp_377(), density.comp_378())
				: new Fixed(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	/**
	 * width sets both the x and z extents, and the max fields are inclusive: minX 16 with width 4
	 * covers 16..19.
	 */
	public void evaluate(int cellY, int cellZ, int minX, int minY, int minZ, int width, int height) {
		this.cell.cellY = cellY;
		this.cell.cellZ = cellZ;
		this.cell.minX = minX;
		this.cell.maxX = minX + width - 1;
		this.cell.minY = minY;
		this.cell.maxY = minY + height - 1;
		this.cell.minZ = minZ;
		this.cell.maxZ = minZ + width - 1;
		this.root.eval(this.cell);
		this.lo = this.root.lo;
		this.hi = this.root.hi;
	}

	public boolean allNonPositive() {
		// Requires the whole box to be below -DECISION_MARGIN, so a bound of exactly 0 or a value
		// within the margin is left undecided.
		return this.hi < -DECISION_MARGIN;
	}

	public double maxAbs() {
		// This is infinite after an unknown result.
		return Math.max(Math.abs(this.lo), Math.abs(this.hi));
	}

	public boolean allPositive() {
		return this.lo > DECISION_MARGIN;
	}
}
