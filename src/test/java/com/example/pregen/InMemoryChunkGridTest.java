/*
 * Generates the same 8 x 8 chunk core twice on one three-thread pool: once with features ordered
 * by neighbours and once by phases. Every block state of every section must be the identical
 * instance in both runs. Each run executes the layers in the order structures, terrain, carvers,
 * then features. The block states are copied out before the grid is disposed. The leaf count
 * guards against the two runs agreeing only because both lack features.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InMemoryChunkGridTest {
    @TempDir
    Path dir;

    /** Generates an 8 x 8 core up to features; returns copies of its chunks' block states. */
    private static List<class_2841<class_2680>> generate(MinecraftServer server, ExecutorService pool, boolean byNeighbours,
                                                         List<String> diagnostics) {
        InMemoryChunkGrid grid = new InMemoryChunkGrid(server.overworld(), -64, 32, 8, 8, false, true);
        grid.setParallelFeatures(byNeighbours);
        AtomicInteger featured = new AtomicInteger();
        // The grid runs these layers in this order, each on the whole grid. The feature callback
        // is expected to fire 64 times, once for each chunk of the 8 x 8 core.
        grid.executeLayer(ChunkLayer.STRUCTURES, pool, null);
        grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, null);
        grid.executeLayer(ChunkLayer.CARVERS, pool, null);
        grid.executePhased(ChunkLayer.FEATURES, pool, featured::incrementAndGet);
        assertEquals(64, featured.get());
        // Diagnostics are read before dispose. The neighbour mode must report a line starting with
        // "features: busy", and the phased mode must report an empty string.
        diagnostics.add(grid.getFeatureDiagnostics());
        List<class_2841<class_2680>> states = new ArrayList<>();
        for (long pos : grid.getCorePositions()) {
            var chunk = grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos));
            // Every core chunk must end at status field_12795 before its states are taken.
            assertSame(class_2806.field_12795, chunk.method_12009());
            // Each section's container is copied here, so the states remain usable after
            // grid.dispose() below.
            for (class_2826 section : chunk.method_12006()) states.add(section.method_12265().method_39957());
        }
        grid.dispose();
        return states;
    }

    @Test
    void featuresOrderedByNeighboursGiveTheSameChunksAsPhases() throws Exception {
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), 5L);
        // Both runs share this pool of three WorkerThread threads.
        ExecutorService pool = Executors.newFixedThreadPool(3, task -> new InMemoryChunkGrid.WorkerThread(task, "worker"));
        try {
            List<String> diagnostics = new ArrayList<>();
            List<class_2841<class_2680>> byNeighbours = generate(server, pool, true, diagnostics);
            List<class_2841<class_2680>> byPhases = generate(server, pool, false, diagnostics);
            assertTrue(diagnostics.get(0).startsWith("features: busy"), diagnostics.get(0));
            assertEquals("", diagnostics.get(1));
            int leaves = 0;
            for (int i = 0; i < byPhases.size(); i++) {
                for (int block = 0; block < 4096; block++) {
                    class_2680 expected = byPhases.get(i).method_12321(block & 15, block >> 8, (block >> 4) & 15);
                    // assertSame compares by identity, so the two runs must yield the very same
                    // state objects, not merely equal ones.
                    assertSame(expected, byNeighbours.get(i).method_12321(block & 15, block >> 8, (block >> 4) & 15));
                    if (expected == class_2246.LEAVES.method_9564()) leaves++;
                }
            }
            // More than 30 leaves per chunk across 64 chunks is expected from each chunk's own
            // tree plus its neighbours' leaves; far fewer would mean features were lost.
            assertTrue(leaves > 64 * 30, "every chunk's tree and its neighbours' leaves: " + leaves);
        } finally {
            // The finally block shuts the pool and stops the server even when an assertion fails.
            pool.shutdown();
            server.stop();
        }
    }
}
