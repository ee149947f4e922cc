// Stand-in for the host (Minecraft): a block state; states are shared singletons, compared by identity.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_2680 {
    /** Encodes a state as its block's name. */
    public static final Codec<class_2680> field_24734 = new Codec<>() {
        @Override
        public <T> DataResult<class_2680> parse(DynamicOps<T> ops, T input) {
            class_2680 state = ops.getString(input).map(class_2248.field_10651::byName).orElse(null);
            return state != null ? DataResult.success(state) : DataResult.error("Unknown block state " + input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2680 value) {
            // Minecraft's block state codec also writes the state's properties, but this stub
            // writes and reads only the block's name.
            return DataResult.success(ops.createString(value.block.name()));
        }
    };

    private final class_2248 block;
    private final Fluid fluid;
    private final boolean hasBlockEntity;

    class_2680(class_2248 block, boolean fluid, boolean hasBlockEntity) {
        this.block = block;
        this.fluid = new Fluid(!fluid);
        this.hasBlockEntity = hasBlockEntity;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26215() {
        // Only the one air block counts here, whereas Minecraft's isAir is also true for its cave
        // and void air blocks.
        return block == class_2246.field_10124;
    }

    public boolean method_31709() {
        return hasBlockEntity;
    }

    public Fluid method_26227() {
        return fluid;
    }

    @Override
    public String toString() {
        return block.name();
    }

    /** The fluid a state holds. */
    public record Fluid(boolean empty) {
        public boolean method_15769() {
            return empty;
        }
    }
}
