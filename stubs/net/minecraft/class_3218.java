// Stand-in for the host (Minecraft): a dimension of the running server, with its chunks, generator and IO.
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> dimension;
    private final long seed;
    private final int minSection;
    private final int sectionCount;
    private final class_3215 chunkCache;
    private final class_4698 ioWorker;
    private final Registries registries = new Registries();
    private final class_3485 templates = new class_3485();
    private final class_5138 structures = new class_5138();
    private final TickQueue blockTicks = new TickQueue();
    private final TickQueue fluidTicks = new TickQueue();
    private final SectionWatcher sections = new SectionWatcher();

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension, long seed, class_2794 generator,
                      int minSection, int sectionCount) {
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.minSection = minSection;
        this.sectionCount = sectionCount;
        Path folder = class_2874.method_12488(dimension, server.method_27050(class_5218.field_24188));
        this.ioWorker = new class_4698(new class_2867(folder.resolve("region")), dimension.method_29177());
        this.chunkCache = new class_3215(this, generator, ioWorker);
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_3215 method_14178() {
        return chunkCache;
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public long method_8412() {
        return seed;
    }

    public int method_32891() {
        return minSection;
    }

    public int method_32890() {
        return sectionCount;
    }

    public int method_31607() {
        return minSection << 4;
    }

    public int method_31600() {
        return (minSection + sectionCount) << 4;
    }

    /** The game time. */
    public long method_8510() {
        // This stub always returns 0, where Minecraft returns the level's current game time, which
        // advances each tick.
        return 0L;
    }

    public TickQueue method_14196() {
        return blockTicks;
    }

    public TickQueue method_14179() {
        return fluidTicks;
    }

    public SectionWatcher method_19494() {
        return sections;
    }

    public Registries method_30349() {
        return registries;
    }

    public class_3485 method_14183() {
        return templates;
    }

    public class_5138 method_27056() {
        return structures;
    }

    public int method_8407() {
        return 2;
    }

    public long method_8532() {
        return method_8510();
    }

    public float method_30272() {
        return 1.0F;
    }

    /** Saves the held chunks and closes the region files. */
    public void close() throws java.io.IOException {
        chunkCache.field_17254.saveAll();
        ioWorker.close();
    }

    /** The registries of the world. */
    public static final class Registries {
        private final class_2378<class_1959> biomes = new class_2378<class_1959>()
                .register("minecraft:plains", new class_1959("minecraft:plains"));

        @SuppressWarnings("unchecked")
        public <E> class_2378<E> method_30530(class_5321<class_2378<E>> key) {
            if (key.equals(class_7924.field_41236)) return (class_2378<E>) biomes;
            // Only the biome registry exists here, holding just plains, and any other key throws.
            // Minecraft's registry manager holds every built-in and data-driven registry.
            throw new IllegalArgumentException("Unknown registry " + key);
        }
    }

    /** Ticks scheduled in the level; none are run by the stand-in. */
    public static final class TickQueue {
        /** Drops the ticks scheduled inside the box. */
        public void method_39380(class_3341 box) {
        }
    }

    /** Tracks what the blocks of each section are used for; the stand-in tracks nothing. */
    public static final class SectionWatcher {
        public void method_19510(class_4076 section, class_2826 contents) {
        }
    }
}
