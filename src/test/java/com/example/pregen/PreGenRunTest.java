/*
 * Runs whole pregen jobs on a TestServer, then reads the region files left in the temporary world
 * folder. Tests cover a one-tile run with its progress, boss bar and save record, and a second run
 * that skips stored tiles. Others cover stop then resume, leaves that cross a tile seam, another
 * dimension and centre with profiling, the fused terrain pipeline, and refusal past the world
 * limit. The stored and awaitLine helpers are also called from other test classes.
 */
package com.example.pregen;

import static com.example.pregen.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2861;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pregen start, status, stop and resume, run as the console example runs them. */
class PreGenRunTest {
    @TempDir
    Path dir;

    /** Waits up to a minute for a printed line containing {@code fragment}. */
    static void awaitLine(TestServer server, String fragment) throws InterruptedException {
        // 600 polls 100 ms apart make the minute. The assert after the loop names the fragment if
        // the line never came.
        for (int i = 0; i < 600 && !contains(server.out, fragment); i++) {
            Thread.sleep(100);
        }
        assertTrue(contains(server.out, fragment), fragment);
    }

    /** The stored chunk at x, z of a dimension folder, or null. */
    static class_2487 stored(Path dimension, int x, int z) throws Exception {
        Path folder = dimension.resolve("region");
        // A region file holds 32 x 32 chunks, so an arithmetic shift picks it. For x -1, -1 >> 5
        // is -1, where division would give 0.
        Path file = folder.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca");
        if (!Files.exists(file)) {
            return null;
        }
        // The region and the stream are both closed by try-with-resources. A null stream means the
        // region file has no such chunk.
        try (class_2861 region = new class_2861(file, folder, false);
             DataInputStream in = region.method_21873(new class_1923(x, z))) {
            return in == null ? null : class_2507.method_10627(in);
        }
    }

    @Test
    void startGeneratesTheAreaReportsProgressAndRecordsTheRun() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("pregen start 1");
            // Status is asked right after start, before the single tile has finished, so 0 of 1
            // tiles are done.
            List<String> status = server.run("pregen status");
            assertTrue(contains(status, "[PreGen Status]") && contains(status, "Completed Tiles: 0 / 1"), status.toString());
            server.awaitTask();
            assertTrue(contains(server.out, "[Ultra Fast Pregen] Progress: "));
            assertTrue(contains(server.out, "All 1 batches (4096 Chunks) completed successfully"));
            assertTrue(contains(server.out, "[boss bar shown: Ultra Fast Pregen"));
            // The boss bar is removed after the task ends, so this waits for the line instead of
            // checking once.
            awaitLine(server, "[boss bar removed: Ultra Fast Pregen: done in");
        }
        // A 1000-block area centred on 0, 0 spans chunks -32 to 31 on both axes. Every one of
        // these 4096 chunks must be stored and fully generated.
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                class_2487 chunk = stored(dir.resolve("world"), x, z);
                assertTrue(chunk != null && WorldChunkIO.isFullyGenerated(chunk), x + ", " + z);
            }
        }
        // The record is read directly, with the test seed, after the server has closed.
        PreGenSaveFile saved = PreGenSaveFile.load(dir.resolve("world/data/ultrafastpregen.dat"), TestServer.SEED);
        assertTrue(saved.hasLastRun() && saved.lastCompleted() && saved.lastWorldK() == 1);
        // Done at both corners of the range and not done just past it at x 32.
        assertTrue(saved.isDone(-32, 31) && saved.isDone(31, -32) && !saved.isDone(32, 0));
    }

    @Test
    void theNextRunReadsTheWorldBackAndSkipsEveryTile() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.runTask("pregen start 1");
        }
        // A new server over the same folder starts with nothing from the first run in memory.
        try (TestServer server = new TestServer(dir)) {
            List<String> again = server.runTask("pregen start 1");
            assertTrue(contains(again, "[1/1] Skipped Tile at Block [-512, -512]: all 4096 chunks"), again.toString());
            assertTrue(contains(again, "Generated and saved 0 chunks; kept 4096 chunks"));
            assertTrue(contains(again, "All 1 batches (4096 Chunks) completed successfully"));
        }
    }

    @Test
    void stopEndsAfterTheCurrentTileAndResumeFinishesTheRest() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // 512-block tiles split the 1000-block area into 2 x 2 = 4 tiles, so stop can land
            // between tiles.
            server.run("pregen set batch_size 512");
            server.run("pregen start 1");
            awaitLine(server, "[1/4] (0.0%) Starting Tile");
            assertTrue(contains(server.run("pregen stop"), "Cancellation request sent"));
            server.awaitTask();
            String cancelled = server.out.stream().filter(line -> line.contains("was cancelled after")).findFirst().orElseThrow();
            // The regex takes the one-digit count out of "cancelled after N/4".
            int finished = Integer.parseInt(cancelled.replaceAll(".*cancelled after (\\d)/4.*", "$1"));
            // Stop finishes the tile in progress, so at least one tile and fewer than four are
            // done.
            assertTrue(finished >= 1 && finished < 4, cancelled);

            List<String> resumed = server.runTask("pregen resume");
            // Resume skips exactly the tiles already finished. The first tile, at [-512, -512], is
            // among them and must not start again.
            assertEquals(finished, resumed.stream().filter(line -> line.contains("Skipped Tile")).count(), resumed.toString());
            assertFalse(contains(resumed, "Starting Tile at Block [-512, -512]"));
            assertTrue(contains(resumed, "All 4 batches (4096 Chunks) completed successfully"));
        }
    }

    @Test
    void featureBlocksCrossingATileEdgeAreStoredInTheNeighbourChunk() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("pregen set batch_size 512");
            assertTrue(contains(server.runTask("pregen start 1"), "All 4 batches (4096 Chunks) completed successfully"));
        }
        // Tiles meet between chunk x -1 and 0; every chunk's tree stands at its east edge, so the leaves at the west
        // edge of chunk column 0 came from the tile before. Chunks the server held (z -2..2) were kept, not generated.
        for (int z = -32; z < 32; z++) {
            if (Math.abs(z) <= 2) continue;
            // Reads the chunk as eight sections from Y -2.
            SeamWrites.Final chunk = SeamWrites.finalFromStored(stored(dir.resolve("world"), 0, z), -2, 8);
            int leaves = 0;
            for (var section : chunk.states()) {
                for (int i = 0; i < 512; i++) {
                    // i & 1 is x 0 or 1, (i >> 1) & 15 is z and i >> 5 is y, so each section
                    // checks its 2 x 16 x 16 = 512 westmost blocks.
                    if (section.method_12321(i & 1, i >> 5, (i >> 1) & 15) == class_2246.LEAVES.method_9564()) leaves++;
                }
            }
            assertTrue(leaves > 0, "no leaves from the west tile in chunk 0, " + z);
        }
    }

    @Test
    void aRunInAnotherWorldAroundAnotherCentreWritesThereAndProfiles() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("pregen world minecraft:the_nether");
            server.run("pregen center 5000 -3000");
            List<String> run = server.runTask("pregen start 1 profile");
            // Blocks 4500 to 5499 lie in chunks 281 to 343, and blocks -3500 to -2501 in chunks
            // -219 to -157. That is 63 chunks per axis, and 63 x 63 = 3969.
            assertTrue(contains(run, "All 1 batches (3969 Chunks) completed successfully"), run.toString());
        }
        Path nether = dir.resolve("world/DIM-1");
        // The centre chunk and the corner chunk at the least x and greatest z are stored. The
        // chunk just west of the first column, and chunk 0, 0, are not.
        assertTrue(stored(nether, 5000 >> 4, -3000 >> 4) != null && stored(nether, 4500 >> 4, -2501 >> 4) != null);
        assertTrue(stored(nether, (4500 >> 4) - 1, -3000 >> 4) == null && stored(nether, 0, 0) == null);
        // The profile option leaves a Java Flight Recorder file named pregen-profile-*.jfr in the
        // server folder.
        Predicate<Path> profile = file -> file.getFileName().toString().matches("pregen-profile-.*\\.jfr");
        try (var files = Files.list(dir)) {
            assertTrue(files.anyMatch(profile));
        }
    }

    @Test
    void theFusedTerrainPipelineRunsWhenTheConfigAsksForIt() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // set with no value creates the file, which is then edited directly to ask for the
            // fused pipeline.
            server.run("pregen set");
            Path config = dir.resolve("config").resolve(PreGenConfig.FILE_NAME);
            Files.writeString(config, Files.readString(config).replace("terrain_pipeline=auto", "terrain_pipeline=fused"));
            List<String> run = server.runTask("pregen start 1");
            assertTrue(contains(run, "Terrain pipeline: fused fast path (terrain_pipeline=fused in config)"));
            assertTrue(contains(run, "All 1 batches (4096 Chunks) completed successfully"));
        }
    }

    @Test
    void anAreaReachingPastTheWorldLimitIsRefused() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("pregen center 29999000 0");
            // Half of a 100k area added to 29999000 gives 30049000, past the limit.
            assertTrue(contains(server.run("pregen start 100"), "A 100k area centered on [29999000, 0] reaches past the world limit"));
            server.run("pregen center 0 -29999325");
            assertTrue(contains(server.run("pregen start 1"), "reaches past the world limit of ±29999984"));
            // Neither refused start may begin generating.
            assertFalse(contains(server.out, "Starting generation"));
        }
    }
}
