// Stand-in for the host (Minecraft): an aquifer, which decides the fluid where density leaves space.
package net.minecraft;

import com.example.pregen.terrain.AquiferAirProof;

public interface class_6350 {
    class_2680 method_38317(class_6910.class_6912 context, double density);

    boolean method_33742();

    /** The aquifer of noise-based terrain; the stand-in worlds hold no fluid, so space is air. */
    class class_5832 implements class_6350, AquiferAirProof {
        @Override
        public class_2680 method_38317(class_6910.class_6912 context, double density) {
            return density > 0.0 ? null : class_2246.field_10124.method_9564();
        }

        @Override
        public boolean method_33742() {
            return false;
        }

        /** Space is always air here, whatever the box. */
        @Override
        public boolean pregen$airAtNonPositiveDensity(int x, int y, int z, int width, int height) {
            return true;
        }

        @Override
        public void pregen$endFill() {
        }
    }

    /** A fluid up to a level: the fluid below it, air above. */
    class class_6351 implements com.example.pregen.mixin.FluidStatusAccessor {
        private final int fluidLevel;
        private final class_2680 fluid;

        public class_6351(int fluidLevel, class_2680 fluid) {
            this.fluidLevel = fluidLevel;
            this.fluid = fluid;
        }

        public class_2680 method_38318(int y) {
            return y < fluidLevel ? fluid : class_2246.field_10124.method_9564();
        }

        @Override
        public int pregen$getFluidLevel() {
            return fluidLevel;
        }
    }

    /** Picks the fluid of a position. */
    interface class_6565 {
        class_6351 computeFluid(int x, int y, int z);
    }
}
