// Stand-in for the host (Minecraft): the generation statuses of a chunk, in order, each with the step that
// reaches it and the radius of neighbouring chunks that step may read and write.
package net.minecraft;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

public class class_2806 {
    private static final List<class_2806> ORDER = new ArrayList<>();
    private static final EnumSet<class_2902.class_2903> GENERATION =
            EnumSet.of(class_2902.class_2903.field_13194, class_2902.class_2903.field_13195);
    private static final EnumSet<class_2902.class_2903> FINAL =
            EnumSet.of(class_2902.class_2903.SURFACE, class_2902.class_2903.FLOOR);

    /**
     * This stub has no "empty" status ahead of this one, unlike Minecraft.
     */
    public static final class_2806 field_16423 = new class_2806("structure_starts", 0, GENERATION, null);
    public static final class_2806 field_16422 = new class_2806("structure_references", 8, GENERATION, null);
    public static final class_2806 field_12794 = new class_2806("biomes", 0, GENERATION, null);
    public static final class_2806 field_12804 = new class_2806("noise", 0, GENERATION,
            (status, level, generator, light, cache, chunk) ->
                    generator.fillNoise(chunk, chunk.method_31607(), chunk.method_31600()));
    public static final class_2806 field_12796 = new class_2806("surface", 0, GENERATION,
            (status, level, generator, light, cache, chunk) -> generator.method_12110(
                    new class_3233(level, cache, status, 0), level.method_27056(),
                    level.method_14178().method_41248(), chunk));
    public static final class_2806 field_12801 = new class_2806("carvers", 0, GENERATION, null);
    /**
     * Minecraft's features status has a radius of 8, not 1.
     */
    public static final class_2806 field_12795 = new class_2806("features", 1, FINAL,
            (status, level, generator, light, cache, chunk) -> {
                class_2902.method_16684(chunk, FINAL);
                generator.decorate(new class_3233(level, cache, status, 1), chunk);
            });
    public static final class_2806 field_44633 = new class_2806("initialize_light", 0, FINAL,
            (status, level, generator, light, cache, chunk) -> light.initialize(chunk));
    public static final class_2806 field_12805 = new class_2806("light", 1, FINAL,
            (status, level, generator, light, cache, chunk) -> light.light(chunk));
    public static final class_2806 field_12786 = new class_2806("spawn", 0, FINAL, null);
    public static final class_2806 field_12803 = new class_2806("full", 0, FINAL, null);

    private final String name;
    private final int index;
    private final int radius;
    private final EnumSet<class_2902.class_2903> heightmaps;
    private final Step step;

    private class_2806(String name, int radius, EnumSet<class_2902.class_2903> heightmaps, Step step) {
        this.name = name;
        this.index = ORDER.size();
        this.radius = radius;
        this.heightmaps = heightmaps;
        this.step = step;
        ORDER.add(this);
    }

    /** The status named {@code name}, with or without the {@code minecraft:} prefix; null when unknown. */
    public static class_2806 method_12168(String name) {
        // Unknown names give null here, whereas Minecraft's lookup falls back to its empty status.
        String bare = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        for (class_2806 status : ORDER) {
            if (status.name.equals(bare)) return status;
        }
        return null;
    }

    public static List<class_2806> all() {
        return List.copyOf(ORDER);
    }

    public boolean method_12165(class_2806 other) {
        return index >= other.index;
    }

    public int method_12152() {
        return radius;
    }

    public EnumSet<class_2902.class_2903> method_12160() {
        return EnumSet.copyOf(heightmaps);
    }

    /**
     * Runs this status's step on the centre chunk of {@code cache}, a square of chunks of this status's radius, on
     * {@code executor}, and moves the chunk to this status. The full status hands the chunk to {@code toFull}.
     */
    public CompletableFuture<Either<class_2791, class_3193.class_3724>> method_12154(
            Executor executor, class_3218 level, class_2794 generator, class_3485 templates, class_3227 light,
            Function<class_2791, CompletableFuture<Either<class_2791, class_3193.class_3724>>> toFull,
            List<class_2791> cache) {
        class_2791 chunk = cache.get(cache.size() / 2);
        CompletableFuture<Either<class_2791, class_3193.class_3724>> done = CompletableFuture.supplyAsync(() -> {
            // A status with a null step only moves the chunk on here, while in Minecraft those
            // statuses do work such as placing structure starts, filling biomes, carving and
            // spawning.
            if (step != null) {
                step.run(this, level, generator, light, cache, chunk);
            }
            if (chunk instanceof class_2839 proto && !proto.method_12009().method_12165(this)) {
                proto.method_12308(this);
            }
            return Either.left(chunk);
        }, executor);
        return this == field_12803 ? done.thenCompose(ignored -> toFull.apply(chunk)) : done;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }

    /** The work of one status on one chunk. */
    @FunctionalInterface
    private interface Step {
        void run(class_2806 status, class_3218 level, class_2794 generator, class_3227 light,
                 List<class_2791> cache, class_2791 chunk);
    }
}
