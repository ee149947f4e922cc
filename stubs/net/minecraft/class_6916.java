// Stand-in for the host (Minecraft): the density function kinds and their factories. Each kind computes its value
// plainly from its inputs and knows the range of values it can take.
package net.minecraft;

import com.example.pregen.mixin.Ap2Accessor;
import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.MulOrAddAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;

public final class class_6916 {
    static final class_7243<class_6910> CONSTANT = new class_7243<>("constant");
    static final class_7243<class_6910> ADD = new class_7243<>("add");
    static final class_7243<class_6910> MUL = new class_7243<>("mul");
    static final class_7243<class_6910> MIN = new class_7243<>("min");
    static final class_7243<class_6910> MAX = new class_7243<>("max");
    static final class_7243<class_6910> ABS = new class_7243<>("abs");
    static final class_7243<class_6910> SQUARE = new class_7243<>("square");
    static final class_7243<class_6910> CUBE = new class_7243<>("cube");
    static final class_7243<class_6910> HALF_NEGATIVE = new class_7243<>("half_negative");
    static final class_7243<class_6910> QUARTER_NEGATIVE = new class_7243<>("quarter_negative");
    static final class_7243<class_6910> SQUEEZE = new class_7243<>("squeeze");
    static final class_7243<class_6910> CLAMP = new class_7243<>("clamp");
    static final class_7243<class_6910> RANGE_CHOICE = new class_7243<>("range_choice");
    static final class_7243<class_6910> Y_CLAMPED_GRADIENT = new class_7243<>("y_clamped_gradient");
    static final class_7243<class_6910> BLEND_DENSITY = new class_7243<>("blend_density");
    static final class_7243<class_6910> SHIFTED_NOISE = new class_7243<>("shifted_noise");

    private class_6916() {
    }

    public static class_6910 method_40479() {
        return method_40480(0.0);
    }

    public static class_6910 method_40480(double value) {
        return new Constant(value);
    }

    public static class_6910 method_40481(int fromY, int toY, double fromValue, double toValue) {
        return new class_6945(fromY, toY, fromValue, toValue);
    }

    public static class_6910 method_40485(class_6910 input, double minInclusive, double maxExclusive,
                                          class_6910 whenInRange, class_6910 whenOutOfRange) {
        return new class_6933(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
    }

    public static class_6910 method_40486(class_6910 first, class_6910 second) {
        return twoArguments(ADD, first, second);
    }

    public static class_6910 method_40500(class_6910 first, class_6910 second) {
        return twoArguments(MUL, first, second);
    }

    public static class_6910 method_40505(class_6910 first, class_6910 second) {
        return new class_6917(MIN, first, second);
    }

    public static class_6910 method_40508(class_6910 first, class_6910 second) {
        return new class_6917(MAX, first, second);
    }

    public static class_6910 method_40512(class_6910 input) {
        return new class_6920(input);
    }

    /** Noise of x and z shifted by two functions; y plays no part. */
    public static class_6910 method_40487(class_6910 shiftX, class_6910 shiftZ, double xzScale,
                                          class_6880<class_5216.class_5487> noise) {
        return new class_6940(shiftX, method_40479(), shiftZ, xzScale, 0.0, noise);
    }

    /** An addition or multiplication with a constant keeps the constant as its argument. */
    private static class_6910 twoArguments(class_7243<class_6910> type, class_6910 first, class_6910 second) {
        if (first instanceof Constant constant) return new class_6929(type, second, constant.value());
        if (second instanceof Constant constant) return new class_6929(type, first, constant.value());
        return new class_6917(type, first, second);
    }

    static class_6910 mapped(class_7243<class_6910> type, class_6910 input) {
        return new class_6925(type, input);
    }

    static double apply(class_7243<?> type, double first, double second) {
        if (type == ADD) return first + second;
        if (type == MUL) return first * second;
        return type == MIN ? Math.min(first, second) : Math.max(first, second);
    }

    static double map(class_7243<?> type, double value) {
        if (type == ABS) return Math.abs(value);
        if (type == SQUARE) return value * value;
        if (type == CUBE) return value * value * value;
        if (type == HALF_NEGATIVE) return value > 0 ? value : value * 0.5;
        if (type == QUARTER_NEGATIVE) return value > 0 ? value : value * 0.25;
        double clamped = class_3532.method_15350(value, -1.0, 1.0);
        return clamped / 2.0 - clamped * clamped * clamped / 24.0;
    }

    /** The common part of every kind: filling arrays and visiting. */
    interface Plain extends class_6910 {
        @Override
        default void method_40470(double[] values, class_6910.class_6911 contexts) {
            contexts.method_40478(values, this);
        }

        /**
         * Visiting applies the visitor to this function alone and never descends into its inputs.
         * In Minecraft, the kinds that have inputs first map each input with the same visitor and
         * rebuild themselves from the results before the visitor sees them. A rewrite that must
         * reach a nested function therefore finds it there but not in this stub.
         */
        @Override
        default class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(this);
        }
    }

    /** The same value everywhere. */
    public record Constant(double value) implements Plain {
        public double method_40464(class_6910.class_6912 context) {
            return value;
        }

        public double comp_377() {
            return value;
        }

        public double comp_378() {
            return value;
        }

        public class_7243<? extends class_6910> method_41062() {
            return CONSTANT;
        }
    }

    /** Two functions added, multiplied, or their minimum or maximum. */
    public record class_6917(class_7243<class_6910> type, class_6910 comp_375, class_6910 comp_376) implements Plain, Ap2Accessor {
        public double method_40464(class_6910.class_6912 context) {
            return apply(type, comp_375.method_40464(context), comp_376.method_40464(context));
        }

        public double comp_377() {
            if (type != MUL) return apply(type, comp_375.comp_377(), comp_376.comp_377());
            return Math.min(Math.min(comp_375.comp_377() * comp_376.comp_377(), comp_375.comp_377() * comp_376.comp_378()),
                    Math.min(comp_375.comp_378() * comp_376.comp_377(), comp_375.comp_378() * comp_376.comp_378()));
        }

        public double comp_378() {
            if (type != MUL) return apply(type, comp_375.comp_378(), comp_376.comp_378());
            return Math.max(Math.max(comp_375.comp_377() * comp_376.comp_377(), comp_375.comp_377() * comp_376.comp_378()),
                    Math.max(comp_375.comp_378() * comp_376.comp_377(), comp_375.comp_378() * comp_376.comp_378()));
        }

        public class_7243<? extends class_6910> method_41062() {
            return type;
        }

        public class_6910 pregen$getArgument1() {
            return comp_375;
        }

        public class_6910 pregen$getArgument2() {
            return comp_376;
        }
    }

    /** A function plus or times a constant. */
    public record class_6929(class_7243<class_6910> type, class_6910 comp_380, double comp_386) implements Plain, MulOrAddAccessor {
        public double method_40464(class_6910.class_6912 context) {
            return apply(type, comp_380.method_40464(context), comp_386);
        }

        public double comp_377() {
            return Math.min(apply(type, comp_380.comp_377(), comp_386), apply(type, comp_380.comp_378(), comp_386));
        }

        public double comp_378() {
            return Math.max(apply(type, comp_380.comp_377(), comp_386), apply(type, comp_380.comp_378(), comp_386));
        }

        public class_7243<? extends class_6910> method_41062() {
            return type;
        }

        public double pregen$getArgument() {
            return comp_386;
        }

        public class_6910 pregen$getInput() {
            return comp_380;
        }
    }

    /** A function passed through one operation: abs, square, cube, half or quarter negative, squeeze. */
    public record class_6925(class_7243<class_6910> type, class_6910 comp_380) implements Plain, MappedAccessor {
        public double method_40464(class_6910.class_6912 context) {
            return map(type, comp_380.method_40464(context));
        }

        public double comp_377() {
            double low = comp_380.comp_377();
            double high = comp_380.comp_378();
            boolean even = type == ABS || type == SQUARE;
            return even && low < 0 && high > 0 ? 0.0 : Math.min(map(type, low), map(type, high));
        }

        public double comp_378() {
            return Math.max(map(type, comp_380.comp_377()), map(type, comp_380.comp_378()));
        }

        public class_7243<? extends class_6910> method_41062() {
            return type;
        }

        public class_6910 pregen$getInput() {
            return comp_380;
        }
    }

    /** A function held between two bounds. */
    public record class_6922(class_6910 comp_380, double comp_377, double comp_378) implements Plain, ClampAccessor {
        public double method_40464(class_6910.class_6912 context) {
            return class_3532.method_15350(comp_380.method_40464(context), comp_377, comp_378);
        }

        public class_7243<? extends class_6910> method_41062() {
            return CLAMP;
        }

        public class_6910 pregen$getInput() {
            return comp_380;
        }
    }

    /** One function where the input lies in [min, max), another elsewhere. */
    public record class_6933(class_6910 comp_390, double comp_391, double comp_392, class_6910 comp_393,
                             class_6910 comp_394) implements Plain, RangeChoiceAccessor {
        public double method_40464(class_6910.class_6912 context) {
            double input = comp_390.method_40464(context);
            return input >= comp_391 && input < comp_392 ? comp_393.method_40464(context) : comp_394.method_40464(context);
        }

        public double comp_377() {
            return Math.min(comp_393.comp_377(), comp_394.comp_377());
        }

        public double comp_378() {
            return Math.max(comp_393.comp_378(), comp_394.comp_378());
        }

        public class_7243<? extends class_6910> method_41062() {
            return RANGE_CHOICE;
        }

        public class_6910 pregen$getInput() {
            return comp_390;
        }

        public double pregen$getMinInclusive() {
            return comp_391;
        }

        public double pregen$getMaxExclusive() {
            return comp_392;
        }

        public class_6910 pregen$getWhenInRange() {
            return comp_393;
        }

        public class_6910 pregen$getWhenOutOfRange() {
            return comp_394;
        }
    }

    /** A value going from one to another between two heights, constant beyond them. */
    public record class_6945(int comp_410, int comp_411, double comp_412, double comp_413) implements Plain, YClampedGradientAccessor {
        public double method_40464(class_6910.class_6912 context) {
            return class_3532.method_32854(context.comp_372(), comp_410, comp_411, comp_412, comp_413);
        }

        public double comp_377() {
            return Math.min(comp_412, comp_413);
        }

        public double comp_378() {
            return Math.max(comp_412, comp_413);
        }

        public class_7243<? extends class_6910> method_41062() {
            return Y_CLAMPED_GRADIENT;
        }

        public int pregen$getFromY() {
            return comp_410;
        }

        public int pregen$getToY() {
            return comp_411;
        }

        public double pregen$getFromValue() {
            return comp_412;
        }

        public double pregen$getToValue() {
            return comp_413;
        }
    }

    /** A function blended into older terrain; with no older terrain it is the function itself. */
    public record class_6920(class_6910 comp_379) implements Plain, BlendDensityAccessor {
        /**
         * The input's value is returned as it is. Minecraft's blend density passes that value
         * through the blender of the evaluation context instead.
         */
        public double method_40464(class_6910.class_6912 context) {
            return comp_379.method_40464(context);
        }

        /**
         * The range is copied from the input. Minecraft's blend density reports negative infinity
         * as its lowest value and positive infinity as its highest, whatever its input. Any range
         * computed over a tree containing this kind is therefore narrower here than in Minecraft.
         */
        public double comp_377() {
            return comp_379.comp_377();
        }

        public double comp_378() {
            return comp_379.comp_378();
        }

        public class_7243<? extends class_6910> method_41062() {
            return BLEND_DENSITY;
        }

        public class_6910 pregen$getInput() {
            return comp_379;
        }
    }

    /** Noise sampled at the scaled position moved by three shift functions. */
    public record class_6940(class_6910 comp_396, class_6910 comp_397, class_6910 comp_398, double xzScale,
                             double comp_400, class_6880<class_5216.class_5487> noise) implements Plain, ShiftedNoiseAccessor {
        public double method_40464(class_6910.class_6912 context) {
            return noise.comp_349().sample(context.comp_371() * xzScale + comp_396.method_40464(context),
                    context.comp_372() * comp_400 + comp_397.method_40464(context),
                    context.comp_373() * xzScale + comp_398.method_40464(context));
        }

        public double comp_377() {
            return -noise.comp_349().maxValue();
        }

        public double comp_378() {
            return noise.comp_349().maxValue();
        }

        public class_7243<? extends class_6910> method_41062() {
            return SHIFTED_NOISE;
        }

        public class_6910 pregen$getShiftX() {
            return comp_396;
        }

        public class_6910 pregen$getShiftY() {
            return comp_397;
        }

        public class_6910 pregen$getShiftZ() {
            return comp_398;
        }

        public double pregen$getYScale() {
            return comp_400;
        }
    }

    /** A function that adds the terrain adjustment around structures. */
    public interface class_7050 extends class_6910 {
    }
}
