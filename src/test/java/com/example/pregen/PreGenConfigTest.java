/*
 * Checks PreGenConfig. Loading when no file exists writes every key with its default. Invalid
 * values fall back to their defaults, with one warning each. set rewrites one line in place. Batch
 * size is fitted to the available heap. load takes the folder, the count used for threads=max, and
 * a consumer for warnings.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenConfigTest {
    @TempDir
    Path dir;

    @Test
    void createsEveryKeyKeepsSetValuesAndFallsBackOnBadOnes() throws Exception {
        List<String> warnings = new ArrayList<>();
        // With threads=max, the second argument, 8, becomes the thread count, as asserted below.
        PreGenConfig defaults = PreGenConfig.load(dir, 8, warnings::add);
        String text = Files.readString(dir.resolve(PreGenConfig.FILE_NAME));
        for (String key : List.of("batch_size=1000", "threads=max", "parallel_steps=true", "release_memory_each_batch=true",
                "skip_existing_chunks=true", "terrain_pipeline=auto")) {
            assertTrue(text.contains("\n" + key + "\n"), key);
        }
        assertEquals(1000, defaults.batchSizeBlocks);
        assertEquals(8, defaults.threads);
        assertTrue(warnings.isEmpty());

        // Three values are invalid: threads 500, terrain_pipeline fast and skip_existing_chunks
        // no. The batch_size of 600 is valid.
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), text.replace("batch_size=1000", "batch_size=600")
                .replace("threads=max", "threads=500").replace("terrain_pipeline=auto", "terrain_pipeline=fast")
                .replace("skip_existing_chunks=true", "skip_existing_chunks=no"));
        PreGenConfig read = PreGenConfig.load(dir, 8, warnings::add);
        assertEquals(600, read.batchSizeBlocks);
        // Each invalid value falls back to its default: threads to the count passed to load, skip
        // to true and the pipeline to AUTO.
        assertEquals(8, read.threads);
        assertTrue(read.threadsFromCpuCount);
        assertTrue(read.skipExistingChunks);
        assertEquals(PreGenConfig.TerrainPipeline.AUTO, read.terrainPipeline);
        assertEquals(3, warnings.size(), warnings.toString());
    }

    @Test
    void setReplacesOneKeyAndKeepsTheOtherLines() throws Exception {
        // Keys written with spaces around = or with a colon still load: batch_size: 700 reads as
        // 700.
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), "# mine\nthreads = 4\nbatch_size: 700\n");
        PreGenConfig.set(dir, "threads", "12");
        List<String> lines = Files.readAllLines(dir.resolve(PreGenConfig.FILE_NAME));
        // Only the threads line is rewritten, as key=value at the same place; the comment and the
        // colon line stay as they were.
        assertEquals(List.of("# mine", "threads=12", "batch_size: 700"), lines.subList(0, 3));
        PreGenConfig read = PreGenConfig.load(dir, 2, message -> { });
        assertEquals(12, read.threads);
        // An explicit number, unlike max, leaves threadsFromCpuCount false.
        assertFalse(read.threadsFromCpuCount);
        assertEquals(700, read.batchSizeBlocks);
    }

    @Test
    void batchesShrinkToFitTheHeapAndOverlapNeedsRoomForTwo() {
        long oneBatch = PreGenConfig.heapForBatch(1000);
        assertEquals(1000, PreGenConfig.fitBatchToHeap(1000, oneBatch));
        // One unit less than a 1000-block batch needs drops the fit to 750.
        assertEquals(750, PreGenConfig.fitBatchToHeap(1000, oneBatch - 1));
        // With no heap at all, the fit stops at MIN_FITTED_BATCH_SIZE instead of shrinking
        // further.
        assertEquals(PreGenConfig.MIN_FITTED_BATCH_SIZE, PreGenConfig.fitBatchToHeap(1000, 0));
        // Overlapping batches need exactly twice the heap of one batch; one unit short is refused.
        assertTrue(PreGenConfig.overlapFits(1000, 2 * oneBatch));
        assertFalse(PreGenConfig.overlapFits(1000, 2 * oneBatch - 1));
    }
}
