/*
 * Tests WorldChunkIO end to end on a temporary world: how isFullyGenerated reads a chunk tag's
 * status, how write treats chunks already on disk depending on its overwrite flag and what counts
 * it reports, what findStoredInRegions reports as present and full, and that decode refuses a
 * frame whose compression byte it does not know. Every chunk goes in through encode, which
 * compresses a tag into a FramedChunkBuffer. Those chunks then pass through write and come back
 * out through load or decode, so the tests cover both directions of the same framing.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_4486;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldChunkIOTest {
    @TempDir
    Path dir;

    /**
     * A null status leaves the "Status" key out entirely, which is how the tests build a tag that
     * carries no status at all.
     */
    static class_2487 withStatus(String status) {
        class_2487 chunk = new class_2487();
        if (status != null) chunk.method_10566("Status", status);
        return chunk;
    }

    /**
     * The tag is written through the compressing stream of class_4486.field_20443 into a
     * FramedChunkBuffer that is given that version's id. The stream is closed by
     * try-with-resources before frame() is taken, so every compressed byte has reached the buffer
     * when it is framed.
     */
    static WorldChunkIO.EncodedChunk encode(int x, int z, class_2487 tag) throws IOException {
        class_4486 version = class_4486.field_20443;
        FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
        try (DataOutputStream out = new DataOutputStream(version.method_21886(framed))) {
            class_2507.method_10628(tag, out);
        }
        return new WorldChunkIO.EncodedChunk(new class_1923(x, z), framed.frame());
    }

    @Test
    void aChunkIsFullByItsStatusOrItsLegacyStatusOrWithoutAny() {
        // A tag is full when its status is "minecraft:full", or when a nested "Level" tag holds
        // "postprocessed". A tag with no status also counts as full, and a null tag does not.
        assertTrue(WorldChunkIO.isFullyGenerated(withStatus("minecraft:full")));
        assertFalse(WorldChunkIO.isFullyGenerated(withStatus("minecraft:features")));
        class_2487 legacy = new class_2487();
        legacy.method_10566("Level", withStatus("postprocessed"));
        assertTrue(WorldChunkIO.isFullyGenerated(legacy));
        legacy.method_10566("Level", withStatus("carved"));
        assertFalse(WorldChunkIO.isFullyGenerated(legacy));
        assertTrue(WorldChunkIO.isFullyGenerated(withStatus(null)));
        assertFalse(WorldChunkIO.isFullyGenerated((class_2487) null));
    }

    @Test
    void writingWithoutOverwriteLeavesFullyGeneratedChunksAlone() throws Exception {
        // The server is stopped in the finally block even when an assertion fails.
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), 1L);
        try {
            WorldChunkIO io = WorldChunkIO.forLevel(server.overworld());
            // Seeds chunk (100, 100) as full and chunk (101, 100) as only at "minecraft:carvers",
            // with overwrite on; neither tag has a "mark".
            io.write(List.of(encode(100, 100, withStatus("minecraft:full")), encode(101, 100, withStatus("minecraft:carvers"))),
                    true).done().join();

            class_2487 fresh = withStatus("minecraft:full");
            fresh.method_10569("mark", 7);
            // With overwrite off: (100, 100) is full and is skipped, (101, 100) is not full and is
            // replaced, and (102, 100) is new. That gives 2 written and 1 skipped.
            WorldChunkIO.WriteResult result = io.write(List.of(encode(100, 100, fresh), encode(101, 100, fresh),
                    encode(102, 100, fresh)), false).done().join();
            assertEquals(2, result.written);
            assertEquals(1, result.skippedExisting);
            // Reading "mark" as 0 shows that the original seeded tag was kept at (100, 100).
            assertEquals(0, io.load(class_1923.method_8331(100, 100)).join().orElseThrow().method_10550("mark"));
            assertEquals(7, io.load(class_1923.method_8331(101, 100)).join().orElseThrow().method_10550("mark"));

            // The chunks at x 100 to 103, z 100 all lie in the region the test names with the
            // packed position (3, 3).
            WorldChunkIO.StoredChunks stored = io.findStoredInRegions(LongArrayList.of(class_1923.method_8331(3, 3))).join();
            for (int x = 100; x < 104; x++) {
                long pos = class_1923.method_8331(x, 100);
                // After the second write, 100 to 102 are all stored and all full, while 103 was
                // never written and is in neither set.
                assertEquals(x < 103, WorldChunkIO.isStored(stored.present(), pos), "present " + x);
                assertEquals(x < 103, WorldChunkIO.isStored(stored.full(), pos), "full " + x);
            }
            // Overwrite on replaces even a fully generated chunk, so the mark becomes 7.
            assertTrue(io.write(List.of(encode(100, 100, fresh)), true).done().join().written == 1);
            assertEquals(7, io.load(class_1923.method_8331(100, 100)).join().orElseThrow().method_10550("mark"));
        } finally {
            server.stop();
        }
    }

    @Test
    void aFrameOfAnUnknownCompressionCannotBeDecoded() throws Exception {
        WorldChunkIO.EncodedChunk chunk = encode(0, 0, withStatus("minecraft:full"));
        assertEquals("minecraft:full", WorldChunkIO.decode(chunk).method_10558("Status"));
        // duplicate() shares content with the chunk's frame, and the absolute put at index 4 does
        // not move the position. The test treats that byte as the compression id, and 9 is one
        // that decode rejects with an IOException.
        ByteBuffer frame = chunk.frame().duplicate();
        frame.put(4, (byte) 9);
        assertThrows(IOException.class, () -> WorldChunkIO.decode(new WorldChunkIO.EncodedChunk(chunk.pos(), frame)));
    }
}
