/*
 * Runs a one-tile pregen on a test server that holds the 5 x 5 chunks around 0, 0, and checks how
 * skip_existing_chunks treats those held chunks and chunks already on disk. With the setting on,
 * held chunks are counted as kept and no chunk data is sent. With it off, all 4096 chunks are
 * generated. The held ones are then replaced in memory, sent again, and match the stored copy
 * block for block.
 */
package com.example.pregen;

import static com.example.pregen.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2818;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** skip_existing_chunks: chunks on disk and chunks the server holds (the 5 x 5 around the player at 0, 0). */
class ExistingChunksTest {
    @TempDir
    Path dir;

    /**
     * Counts printed chunk data packets, which tells whether held chunks were sent again after a
     * run.
     */
    private static long chunkPackets(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("[chunk data: chunk [")).count();
    }

    @Test
    void onANewWorldTheChunksTheServerHoldsAreKept() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            List<String> run = server.runTask("pregen start 1");
            // One tile covers 64 x 64 = 4096 chunks; minus the 25 held ones, that leaves 4071
            // generated.
            assertTrue(contains(run, "Generated and saved 4071 chunks; kept 25 chunks that already existed"), run.toString());
            assertEquals(0, chunkPackets(run));
        }
    }

    @Test
    void overwritingReplacesTheHeldChunksLiveAndSendsThemAgain() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // This line is taken from output printed before any run, so it describes chunk 1, 0 as
            // the server first built it.
            String before = server.out.stream().filter(line -> line.contains("chunk [1, 0] holds")).findFirst().orElseThrow();
            server.run("pregen set skip_existing_chunks false");
            server.run("pregen reset");
            List<String> run = server.runTask("pregen start 1");
            assertTrue(contains(run, "Generated and saved 4096 chunks; kept 0 chunks"), run.toString());
            // All 25 held chunks are sent again, since each one was replaced.
            assertEquals(25, chunkPackets(run));
            String after = run.stream().filter(line -> line.contains("chunk [1, 0] holds")).findFirst().orElseThrow();
            assertNotEquals(before, after);

            // Every block of the eight sections from Y -2 is compared by identity between the
            // chunk in memory and the one on disk. block & 15 is x, block >> 8 is y and (block >>
            // 4) & 15 is z, which covers all 16 x 16 x 16 = 4096 positions.
            class_2818 held = server.overworld().method_14178().method_21730(1, 0);
            SeamWrites.Final generated = SeamWrites.finalFromStored(PreGenRunTest.stored(dir.resolve("world"), 1, 0), -2, 8);
            for (int i = 0; i < 8; i++) {
                for (int block = 0; block < 4096; block++) {
                    assertTrue(held.method_38259(i).method_12265().method_12321(block & 15, block >> 8, (block >> 4) & 15)
                            == generated.states()[i].method_12321(block & 15, block >> 8, (block >> 4) & 15));
                }
            }
        }
    }

    @Test
    void storedChunksAreSkippedWhenKeptAndRegeneratedWhenNot() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.runTask("pregen start 1");
            server.run("pregen reset");
            List<String> kept = server.runTask("pregen start 1");
            // The first run stored the whole tile, so the second run with the setting on skips it
            // completely.
            assertTrue(contains(kept, "Skipped Tile at Block [-512, -512]: all 4096 chunks already exist."), kept.toString());
            // The count of 4071 fully generated chunks equals the 4071 the first run generated;
            // the 25 held chunks were kept by that run instead.
            assertTrue(contains(kept, "Existing chunks: 4071 fully generated in the area"));

            server.run("pregen reset");
            server.run("pregen set skip_existing_chunks false");
            List<String> overwritten = server.runTask("pregen start 1");
            // With the setting off, no tile is skipped even though every chunk is already stored.
            assertFalse(contains(overwritten, "Skipped Tile"));
            assertTrue(contains(overwritten, "Generated and saved 4096 chunks; kept 0 chunks"), overwritten.toString());
        }
    }
}
