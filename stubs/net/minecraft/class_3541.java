// Stand-in for the host (Minecraft): simplex noise, holding the gradient table of improved noise.
package net.minecraft;

public class class_3541 {
    /** The twelve cube-edge directions, the last four repeated to fill sixteen. */
    public static final int[][] field_15766 = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};

    public class_3541(class_5819 random) {
    }
}
