/*
 * Saves a PreGenSaveFile and loads it back under the same seed. It checks the done chunks, the
 * doneAmong query and the last-run fields. A second test loads the file under another seed and
 * gets an empty record with seedChanged set.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenSaveFileTest {
    @TempDir
    Path dir;

    @Test
    void roundTripsTheDoneChunksAndTheLastRun() throws Exception {
        Path path = dir.resolve("data").resolve(PreGenSaveFile.FILE_NAME);
        PreGenSaveFile record = PreGenSaveFile.load(path, 7L);
        assertFalse(record.hasLastRun());
        List<class_1923> done = new ArrayList<>();
        for (int x = -32; x < 0; x++) {
            for (int z = 64; z < 96; z++) done.add(new class_1923(x, z)); // all of region (-1, 2)
        }
        // Two more chunks outside that region, in regions (0, -1) and (-2, 0).
        done.add(new class_1923(5, -1));
        done.add(new class_1923(-33, 31));
        record.markDone(done);
        record.setLastRun(3, -100, 250, true);
        record.save();

        PreGenSaveFile back = PreGenSaveFile.load(path, 7L);
        assertFalse(back.seedChanged());
        // 32 x 32 = 1024 chunks of the full region plus the two single ones gives 1026.
        assertEquals(1026, back.doneChunks());
        assertTrue(back.isDone(-1, 95) && back.isDone(5, -1) && back.isDone(-33, 31));
        // The neighbours just past each marked group are not done: 5, 0 next to 5, -1; -33, 32
        // next to -33, 31; and 0, 64 just east of the region.
        assertFalse(back.isDone(5, 0) || back.isDone(-33, 32) || back.isDone(0, 64));
        // Of the three packed positions, only 5, -1 and -32, 64 were marked, so two come back.
        assertEquals(2, back.doneAmong(new long[] {class_1923.method_8331(5, -1), class_1923.method_8331(-32, 64),
            class_1923.method_8331(6, -1)}).size());
        assertTrue(back.hasLastRun() && back.lastCompleted());
        assertEquals(List.of(3, -100, 250), List.of(back.lastWorldK(), back.lastCenterX(), back.lastCenterZ()));
    }

    @Test
    void aSaveFileOfAnotherSeedStartsANewRecord() throws Exception {
        Path path = dir.resolve(PreGenSaveFile.FILE_NAME);
        PreGenSaveFile record = PreGenSaveFile.load(path, 7L);
        record.markDone(List.of(new class_1923(1, 1)));
        record.setLastRun(1, 0, 0, false);
        record.save();
        PreGenSaveFile other = PreGenSaveFile.load(path, 8L);
        // Under another seed the saved chunks and last run are not carried over.
        assertTrue(other.seedChanged());
        assertEquals(0, other.doneChunks());
        assertFalse(other.hasLastRun() || other.isDone(1, 1));
    }
}
