// Stand-in for the host (Minecraft): the chunk cache of a level, with its generator and light engine.
package net.minecraft;

public class class_3215 {
    public final class_3898 field_17254;
    private final class_2794 generator;
    private final class_3227 lightEngine = new class_3227();
    private final class_7138 randomState = new class_7138();

    public class_3215(class_3218 level, class_2794 generator, class_4698 worker) {
        this.field_17254 = new class_3898(level, worker);
        this.generator = generator;
    }

    public class_2794 method_12129() {
        return generator;
    }

    public class_3227 method_17293() {
        return lightEngine;
    }

    public class_7138 method_41248() {
        return randomState;
    }

    /** The loaded chunk at x, z, or null. */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        class_3193 holder = field_17254.pregen$getVisibleChunk(class_1923.method_8331(chunkX, chunkZ));
        return holder != null && holder.method_14010() instanceof class_2818 chunk ? chunk : null;
    }
}
