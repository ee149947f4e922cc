/*
 * Tests three parts of the fused terrain path against a fresh server on a temporary folder,
 * started before each test and stopped after it. FastBlockWrites.setBeforeLight writes straight
 * into sections only while heightmaps exist and light has not started, and otherwise returns null.
 * FreshChunkBlending.canSkip allows skipping only when the centre is the middle cache entry and no
 * chunk within the radius is marked. TerrainGenerationContext scopes nest, and closing one
 * restores the scope around it.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2839;
import net.minecraft.class_2843;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainWritesTest {
    @TempDir
    Path dir;
    MinecraftServer server;
    class_3218 level;

    @BeforeEach
    void start() {
        server = new MinecraftServer(dir.resolve("world"), 1L);
        level = server.overworld();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds a class_2839 at the given chunk with class_2843.field_12950 and the level's
     * class_7924.field_41236 registry, then sets its status.
     */
    private class_2839 chunk(int x, int z, class_2806 status) {
        class_2839 chunk = new class_2839(new class_1923(x, z), class_2843.field_12950, level,
                level.method_30349().method_30530(class_7924.field_41236), null);
        chunk.method_12308(status);
        return chunk;
    }

    @Test
    void blocksAreWrittenStraightIntoSectionsOnlyBeforeLight() {
        class_2680 stone = class_2246.STONE.method_9564();
        class_2680 air = class_2246.field_10124.method_9564();
        class_2839 chunk = chunk(3, -4, class_2806.field_12796);
        assertNull(FastBlockWrites.setBeforeLight(chunk, new class_2338(50, 10, -60), stone), "without its heightmaps");
        // Calling method_12032 for each heightmap type the status lists creates the heightmaps
        // that setBeforeLight needs.
        for (class_2902.class_2903 type : class_2806.field_12796.method_12160()) chunk.method_12032(type);

        // The previous state, air, is returned, and the block lands in the chunk.
        assertSame(air, FastBlockWrites.setBeforeLight(chunk, new class_2338(50, 10, -60), stone));
        assertSame(stone, chunk.method_8320(new class_2338(50, 10, -60)));
        // The column sits at local (50 & 15, -60 & 15) = (2, 4). Its height is one above the block
        // at y 10, measured from the chunk's bottom.
        assertEquals(11 - chunk.method_31607(), chunk.method_12032(class_2902.class_2903.field_13194).height(50 & 15, -60 & 15));
        assertSame(air, FastBlockWrites.setBeforeLight(chunk, new class_2338(50, 90, -60), air), "air into an empty section");
        assertNull(FastBlockWrites.setBeforeLight(chunk, new class_2338(50, 200, -60), stone), "above the chunk");
        // After the status moves on to field_44633, writes are refused and the block above stays
        // air.
        chunk.method_12308(class_2806.field_44633);
        assertNull(FastBlockWrites.setBeforeLight(chunk, new class_2338(50, 11, -60), stone), "once light has started");
        assertSame(air, chunk.method_8320(new class_2338(50, 11, -60)));
    }

    @Test
    void blendingIsSkippedOnlyAmongFreshChunks() {
        Map<Long, class_2791> loaded = new HashMap<>();
        List<class_2791> cache = new ArrayList<>();
        // This loads a 5 x 5 grid. Only the middle 3 x 3 goes into the cache, in row order, so
        // entry 4 is (0, 0) and entry 0 is (-1, -1).
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                class_2791 chunk = chunk(x, z, class_2806.field_12796);
                loaded.put(class_1923.method_8331(x, z), chunk);
                if (Math.abs(x) <= 1 && Math.abs(z) <= 1) cache.add(chunk);
            }
        }
        FreshChunkBlending.ChunkLookup lookup = (x, z) -> loaded.get(class_1923.method_8331(x, z));
        class_1923 center = new class_1923(0, 0);
        assertTrue(FreshChunkBlending.canSkip(cache, center, 2, lookup));
        assertFalse(FreshChunkBlending.canSkip(cache, new class_1923(1, 0), 2, lookup), "the centre is not the middle entry");
        // Marking (2, -2) through method_39294 affects radius 2 but not radius 1, since that chunk
        // lies outside radius 1.
        loaded.get(class_1923.method_8331(2, -2)).method_39294(new Object());
        assertTrue(FreshChunkBlending.canSkip(cache, center, 1, lookup));
        assertFalse(FreshChunkBlending.canSkip(cache, center, 2, lookup), "old terrain within the radius");
        // Entry 0 is (-1, -1), inside radius 1, so marking it blocks skipping even at radius 1.
        cache.get(0).method_39294(new Object());
        assertFalse(FreshChunkBlending.canSkip(cache, center, 1, lookup));
    }

    @Test
    void generationContextsNestAndRestoreTheOuterOne() {
        // An inner enter() turns fast noise on for its scope only. After it closes, the outer
        // scope's enter(false) setting is back, and once the outer scope closes no context is
        // active.
        assertFalse(TerrainGenerationContext.isActive());
        try (var outer = TerrainGenerationContext.enter(false)) {
            try (var inner = TerrainGenerationContext.enter()) {
                assertTrue(TerrainGenerationContext.isFastNoiseEnabled());
            }
            assertTrue(TerrainGenerationContext.isActive());
            assertFalse(TerrainGenerationContext.isFastNoiseEnabled());
        }
        assertFalse(TerrainGenerationContext.isActive());
    }
}
