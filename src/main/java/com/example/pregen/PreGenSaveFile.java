/*
 * Keeps, per dimension, a record of which chunks pregen has finished: one 1024-bit bitmap per 32 x
 * 32 chunk region, plus the last run's size, centre and completion flag. The static load reads the
 * file once, renaming the legacy name first, and returns an empty record when the file is missing
 * or its seed differs. Callers then query it with isDone or doneAmong and record progress with
 * markDone, all under the instance lock, and save writes the whole state back. A region whose bits
 * are all set is stored as a bare key in the full list; any other region is stored as a 16-word
 * partial entry.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2507;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_5218;

/**
 * Per-dimension pregen completion bitmap, stored at
 * {@code <dimension>/data/ultrafastpregen.dat} through Minecraft's {@code .dat}
 * format ({@code version}, {@code seed}, {@code full} region longs,
 * {@code partial} entries, {@code last_run}).
 */
final class PreGenSaveFile {
    static final String FILE_NAME = "ultrafastpregen.dat";
    /** Former file name; renamed to {@link #FILE_NAME} on load while that file is absent. */
    static final String LEGACY_FILE_NAME = "fastpregen.dat";
    private static final int VERSION = 1;
    /** 16 words of 64 bits: one bit per chunk of a 32 x 32 chunk region. */
    private static final int REGION_WORDS = 16;

    private final Path file;
    private final long seed;
    /** Region key -> 16-word bitmap; a bit is set when its chunk is done. */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    /**
     * Set only by load when the stored seed differs; the record is then empty, so the next save
     * replaces the old progress under the new seed.
     */
    private final boolean seedChanged;
    /**
     * Stays false until load finds a last_run compound or setLastRun is called; save writes
     * last_run only when it is true.
     */
    private boolean hasLastRun;
    private int lastWorldK;
    private int lastCenterX;
    private int lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    static Path fileFor(class_3218 level) {
        Path root = level.method_8503().method_27050(class_5218.field_24188);
        return class_2874.method_12488(level.method_27983(), root)
            .resolve("data").resolve(FILE_NAME).normalize();
    }

    static PreGenSaveFile load(class_3218 level) throws IOException {
        Path file = fileFor(level);
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // The legacy file is renamed only while the current name is absent, so an existing current
        // file is never overwritten and the legacy file is left in place.
        if (java.nio.file.Files.notExists(file) && java.nio.file.Files.exists(legacy)) {
            java.nio.file.Files.move(legacy, file);
        }
        return load(file, level.method_8412());
    }

    /**
     * Reads {@code file}; a missing file gives an empty record, a different seed an
     * empty record flagged as {@link #seedChanged()}.
     */
    static PreGenSaveFile load(Path file, long seed) throws IOException {
        if (!Files.exists(file)) {
            return new PreGenSaveFile(file, seed, false);
        }
        class_2487 root;
        try (InputStream in = Files.newInputStream(file)) {
            root = class_2507.method_10629(in);
        }
        // On a seed mismatch every region and the last run are discarded, because bits recorded
        // for another seed do not describe this world's chunks.
        if (root.method_10537("seed") != seed) {
            return new PreGenSaveFile(file, seed, true);
        }
        PreGenSaveFile data = new PreGenSaveFile(file, seed, false);
        for (long key : root.method_10565("full")) {
            // Full regions are stored as keys only, so they are expanded here to all-ones words,
            // and isDone then reports every one of their 1024 chunks as done.
            long[] bits = new long[REGION_WORDS];
            java.util.Arrays.fill(bits, -1L);
            data.regions.put(key, bits);
        }
        // 10 is the compound tag type
        class_2499 partial = root.method_10554("partial", 10);
        for (int i = 0; i < partial.size(); i++) {
            class_2487 entry = partial.method_10602(i);
            long[] bits = entry.method_10565("chunks");
            // Entries whose bitmap is not exactly 16 words are dropped, which keeps the bits[bit
            // >>> 6] lookups in range.
            if (bits.length == REGION_WORDS) {
                data.regions.put(entry.method_10537("region"), bits);
            }
        }
        // The last_run entry is optional; without it hasLastRun stays false and the last-run
        // fields stay 0.
        if (root.method_10573("last_run", 10)) {
            class_2487 lastRun = root.method_10562("last_run");
            data.hasLastRun = true;
            data.lastWorldK = lastRun.method_10550("world_k");
            data.lastCenterX = lastRun.method_10550("center_x");
            data.lastCenterZ = lastRun.method_10550("center_z");
            data.lastCompleted = lastRun.method_10577("completed");
        }
        return data;
    }

    static boolean delete(class_3218 level) throws IOException {
        Path file = fileFor(level);
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        // Returns true if either the current or the legacy file existed; the legacy file is
        // removed first in either case.
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() {
        return file;
    }

    boolean seedChanged() {
        return seedChanged;
    }

    synchronized boolean isDone(int x, int z) {
        // The arithmetic shift floors negative coordinates, so x = -1 falls in region -1 at column
        // 31 of that region.
        long[] bits = regions.get(class_1923.method_8331(x >> 5, z >> 5));
        int bit = bitIndex(x, z);
        // A shift count on a long uses only its low 6 bits, so 1L << bit picks bit % 64 inside
        // word bit / 64.
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /**
     * Positions from {@code positions} (packed chunk position longs) that are
     * already done.
     */
    synchronized LongSet doneAmong(long[] positions) {
        // Each packed position is unpacked and tested on its own; duplicate inputs collapse into
        // one entry in the returned set.
        LongSet done = new LongOpenHashSet();
        for (long packed : positions) {
            if (isDone(class_1923.method_8325(packed), class_1923.method_8332(packed))) {
                done.add(packed);
            }
        }
        return done;
    }

    synchronized void markDone(Iterable<class_1923> positions) {
        for (class_1923 position : positions) {
            // A region seen for the first time starts with every bit clear; marking a chunk that
            // is already done changes nothing.
            long[] bits = regions.computeIfAbsent(
                class_1923.method_8331(position.field_9181 >> 5, position.field_9180 >> 5), key -> new long[REGION_WORDS]);
            int bit = bitIndex(position.field_9181, position.field_9180);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /**
     * Counts set bits across all regions, so a region restored from the full list contributes
     * 1024.
     */
    synchronized long doneChunks() {
        long count = 0;
        for (long[] bits : regions.values()) {
            for (long word : bits) {
                count += Long.bitCount(word);
            }
        }
        return count;
    }

    synchronized void setLastRun(int worldK, int centerX, int centerZ, boolean completed) {
        hasLastRun = true;
        lastWorldK = worldK;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    synchronized boolean hasLastRun() {
        return hasLastRun;
    }

    synchronized int lastWorldK() {
        return lastWorldK;
    }

    synchronized int lastCenterX() {
        return lastCenterX;
    }

    synchronized int lastCenterZ() {
        return lastCenterZ;
    }

    synchronized boolean lastCompleted() {
        return lastCompleted;
    }

    /** Replaces the file through a {@code .tmp} sibling, atomically where the file system allows. */
    synchronized void save() throws IOException {
        class_2487 root = new class_2487();
        root.method_10569("version", VERSION);
        root.method_10544("seed", seed);

        LongOpenHashSet full = new LongOpenHashSet();
        class_2499 partial = new class_2499();
        for (Long2ObjectMap.Entry<long[]> entry : regions.long2ObjectEntrySet()) {
            long[] bits = entry.getValue();
            // Example: a region with all 16 words equal to -1 (all 1024 chunks done) is saved as a
            // bare key in full; with one bit clear it is saved as a partial entry.
            if (java.util.Arrays.stream(bits).allMatch(word -> word == -1L)) {
                full.add(entry.getLongKey());
            } else {
                class_2487 region = new class_2487();
                region.method_10544("region", entry.getLongKey());
                // The tag gets a clone, so later markDone calls do not change what is being
                // serialized.
                region.method_10566("chunks", new class_2501(bits.clone()));
                partial.add(region);
            }
        }
        root.method_10566("full", new class_2501(full.toLongArray()));
        root.method_10566("partial", partial);

        if (hasLastRun) {
            class_2487 lastRun = new class_2487();
            lastRun.method_10569("world_k", lastWorldK);
            lastRun.method_10569("center_x", lastCenterX);
            lastRun.method_10569("center_z", lastCenterZ);
            lastRun.method_10556("completed", lastCompleted);
            root.method_10566("last_run", lastRun);
        }

        Files.createDirectories(file.getParent());
        // Writing to a .tmp sibling first means the real file is replaced only after the write
        // completes; if the atomic move is unsupported, a plain replacing move is used instead.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            class_2507.method_10634(root, out);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Packs the low 5 bits of x above the low 5 bits of z into 0..1023. Example: x = 33, z = -1
     * gives (1 << 5) | 31 = 63, which is bit 63 of word 0.
     */
    private static int bitIndex(int x, int z) {
        return ((x & 31) << 5) | (z & 31);
    }
}
