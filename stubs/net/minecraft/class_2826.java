// Stand-in for the host (Minecraft): a 16-block-high section of a chunk, its block states and its biome.
package net.minecraft;

public class class_2826 {
    private final class_2841<class_2680> states;
    private final class_6880<class_1959> biome;

    public class_2826(class_2841<class_2680> states, class_6880<class_1959> biome) {
        this.states = states;
        this.biome = biome;
    }

    public class_2841<class_2680> method_12265() {
        return states;
    }

    public class_6880<class_1959> method_38294() {
        return biome;
    }

    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean lock) {
        return states.method_16678(x, y, z, state);
    }

    /** Whether the section holds only air. */
    public boolean method_38292() {
        return !states.method_19526(state -> !state.method_26215());
    }
}
