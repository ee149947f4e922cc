// Stand-in for the host (Minecraft): a density function of a block position.
package net.minecraft;

public interface class_6910 {
    double method_40464(class_6912 context);

    void method_40470(double[] values, class_6911 contexts);

    class_6910 method_40469(class_6915 visitor);

    /** The lowest value the function can take. */
    double comp_377();

    /** The highest value the function can take. */
    double comp_378();

    class_7243<? extends class_6910> method_41062();

    default class_6910 method_40468(double min, double max) {
        return new class_6916.class_6922(this, min, max);
    }

    default class_6910 method_40471() {
        return class_6916.mapped(class_6916.ABS, this);
    }

    default class_6910 method_40472() {
        return class_6916.mapped(class_6916.SQUARE, this);
    }

    default class_6910 method_40473() {
        return class_6916.mapped(class_6916.CUBE, this);
    }

    default class_6910 method_40474() {
        return class_6916.mapped(class_6916.HALF_NEGATIVE, this);
    }

    default class_6910 method_40475() {
        return class_6916.mapped(class_6916.QUARTER_NEGATIVE, this);
    }

    default class_6910 method_40476() {
        return class_6916.mapped(class_6916.SQUEEZE, this);
    }

    /** A block position to evaluate at. */
    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();
    }

    /** A single block position. */
    record class_6914(int comp_371, int comp_372, int comp_373) implements class_6912 {
    }

    /** Fills an array with a function's values at a run of positions. */
    interface class_6911 {
        void method_40478(double[] values, class_6910 function);
    }

    /** Rewrites the functions of a tree. */
    interface class_6915 {
        class_6910 apply(class_6910 function);
    }
}
