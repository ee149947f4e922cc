package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.ByteBuffer;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2821;
import net.minecraft.class_2861;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_4486;
import net.minecraft.class_4698;
import net.minecraft.class_6841;
import net.minecraft.class_6843;

/**
 * Chunk reads and writes against the vanilla region storage, run as tasks on the level's IO
 * worker so they are serialized with vanilla's own pending writes.
 *
 * <p>The world-thread queries ({@link #findHeldByServer}, {@link #findHeldFullByServer}) report
 * which positions the server currently holds; the remaining operations run on the IO worker.
 */
final class WorldChunkIO {

    /**
     * A pre-encoded chunk. {@code frame} is the finished on-disk chunk record
     * ({@code <int length><version byte><payload>}), written as-is with
     * {@code RegionFileInvoker.pregen$write(pos, frame.duplicate())}. {@code frame} is shared read-only.
     */
    record EncodedChunk(class_1923 pos, ByteBuffer frame) {}

    /** Progress of one {@link #write(java.util.List, boolean)}, updated by its worker tasks. */
    static final class WriteResult {
        final int total;
        volatile int written;       // committed to the region file
        volatile int skippedExisting; // under overwrite=false: generated-on-disk chunks left untouched
        volatile int regionsDone;   // regions whose every batch has completed
        final int regions;          // distinct target regions
        volatile long ioNanos;      // Σ worker task time

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        /** Chunks accounted for — progress toward {@link #total}. */
        int processed() {
            return written + skippedExisting;
        }
    }

    private final IOWorkerAccessor worker;
    /** Max chunks per write task. */
    private final int writeBatch;

    /** Default max chunks per write task. */
    static final int WRITE_BATCH = 64;
    private static final int MAX_OPEN_REGIONS = 256;

    private final java.util.Map<Long, class_2861> fastHandles = new java.util.HashMap<>();

    WorldChunkIO(class_4698 worker) {
        this(worker, WRITE_BATCH);
    }

    WorldChunkIO(class_4698 worker, int writeBatch) {
        this.worker = (IOWorkerAccessor) worker;
        this.writeBatch = writeBatch;
    }

    static WorldChunkIO forLevel(class_3218 level) {
        return new WorldChunkIO(((ChunkStorageAccessor) level.method_14178().field_17254).pregen$getWorker());
    }

    /**
     * World-thread query: the positions the server currently holds (updating, visible or
     * awaiting unload).
     */
    static java.util.concurrent.CompletableFuture<LongSet> findHeldByServer(class_3218 level,
                                                                            LongCollection positions) {
        return level.method_8503().method_5385(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                if (chunkMap.pregen$getUpdatingChunk(pos) != null
                        || chunkMap.pregen$getVisibleChunk(pos) != null
                        || chunkMap.pregen$getPendingUnloads().containsKey(pos)) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /**
     * Per region key, masks of 16 longs (bit = {@code relX*32+relZ}): {@code full} marks chunks
     * stored fully generated, {@code present} marks chunks stored at all.
     */
    record StoredChunks(Map<Long, long[]> full, Map<Long, long[]> present) {
        static final StoredChunks NONE = new StoredChunks(Map.of(), Map.of());
    }

    /** Reads the stored masks ({@link StoredChunks}) of the given regions, one worker task per region. */
    java.util.concurrent.CompletableFuture<StoredChunks> findStoredInRegions(
                                                                             LongCollection regionKeys) {
        var full = new java.util.HashMap<Long, long[]>();
        var present = new java.util.HashMap<Long, long[]>();
        java.util.concurrent.CompletableFuture<Void> chain =
                java.util.concurrent.CompletableFuture.completedFuture(null);
        for (long regionKey : regionKeys) {
            chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                try {
                    long[][] bits = collectStoredInRegion(regionKey);
                    if (bits != null) {
                        full.put(regionKey, bits[0]);
                        present.put(regionKey, bits[1]);
                    }
                    return com.mojang.datafixers.util.Either.<Void, Exception>left(null);
                } catch (java.io.IOException | RuntimeException e) {
                    return com.mojang.datafixers.util.Either.<Void, Exception>right(e);
                }
            }));
        }
        return chain.thenApply(v -> new StoredChunks(full, present));
    }

    java.util.concurrent.CompletableFuture<java.util.Optional<class_2487>> load(long chunk) {
        return ((class_4698) worker).method_31738(new class_1923(chunk));
    }

    /**
     * IO-worker task: stored masks of one region, from the pending writes and the region file.
     *
     * @return {@code [full, present]} bitsets, or {@code null} if no chunk of the region is stored
     */
    private long[][] collectStoredInRegion(long regionKey) throws java.io.IOException {
        var pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int regionX = class_1923.method_8325(regionKey);
        int regionZ = class_1923.method_8332(regionKey);
        // only open the region file if it already exists on disk
        boolean committedToDisk = java.nio.file.Files.exists(storage.pregen$getFolder()
                .resolve("r." + regionX + "." + regionZ + ".mca"));
        class_2861 regionHandle = committedToDisk ? storage.pregen$getRegionFile(
                new class_1923(regionX << 5, regionZ << 5)) : null;
        long[] full = new long[16];
        long[] present = new long[16];
        boolean any = false;
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                class_1923 pos = new class_1923((regionX << 5) + lx, (regionZ << 5) + lz);
                Object pendingWrite = pending.get(pos);
                boolean stored = pendingWrite != null
                        || (regionHandle != null && regionHandle.method_12423(pos));
                if (stored) {
                    int idx = lx * 32 + lz;
                    present[idx >>> 6] |= 1L << idx;
                    any = true;
                    boolean isFull = pendingWrite != null
                            ? isFullyGenerated(((PendingStoreAccessor) pendingWrite).pregen$getData())
                            : isFullyGenerated(regionHandle, pos);
                    if (isFull) {
                        full[idx >>> 6] |= 1L << idx;
                    }
                }
            }
        }
        return any ? new long[][] {full, present} : null;
    }

    /**
     * Whether the compound's status is full: the root {@code Status} if present, else the legacy
     * {@code Level.Status}; a compound without any status counts as full.
     */
    static boolean isFullyGenerated(class_2487 data) {
        if (data == null) {
            return false;
        }
        if (data.method_10573("Status", 8)) {
            return isFullStatus(data.method_10558("Status"));
        }
        class_2487 level = data.method_10562("Level");
        return !level.method_10573("Status", 8) || isFullStatus(level.method_10558("Status"));
    }

    /**
     * Variant for a chunk in a region file: reads only the status field, first in the root layout,
     * then in the legacy {@code Level} layout.
     */
    static boolean isFullyGenerated(class_2861 regionFile, class_1923 pos) {
        try {
            String status = readStatus(regionFile, pos,
                    new class_6843(class_2519.field_21045, "Status"), false);
            if (status == null) {
                status = readStatus(regionFile, pos,
                        new class_6843("Level", class_2519.field_21045, "Status"), true);
            }
            // no status found: counted as full
            return status == null || isFullStatus(status);
        } catch (java.io.IOException | RuntimeException e) {
            // Unreadable: err toward leaving the stored data alone.
            return true;
        }
    }

    private static String readStatus(class_2861 regionFile, class_1923 pos,
                                     class_6843 selector, boolean nested) throws java.io.IOException {
        try (java.io.DataInputStream in = regionFile.method_21873(pos)) {
            if (in == null) {
                return null;
            }
            var result = new class_6841(new class_6843[] {selector});
            class_2507.method_39855(in, result);
            if (!(result.method_39887() instanceof class_2487 tag)) {
                return null;
            }
            class_2487 holder = nested ? tag.method_10562("Level") : tag;
            return holder.method_10573("Status", 8) ? holder.method_10558("Status") : null;
        }
    }

    private static boolean isFullStatus(String status) {
        return status.equals("minecraft:full") || status.equals("full")
                || status.equals("fullchunk") || status.equals("postprocessed");
    }

    static boolean isStored(Map<Long, long[]> stored, long chunk) {
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        long[] bits = stored.get(class_1923.method_8331(x >> 5, z >> 5));
        int idx = (x & 31) * 32 + (z & 31);
        return bits != null && (bits[idx >>> 6] & (1L << idx)) != 0;
    }

    /** World-thread query: the positions the server currently holds as a full chunk. */
    static java.util.concurrent.CompletableFuture<LongSet> findHeldFullByServer(class_3218 level,
                                                                                LongCollection positions) {
        return level.method_8503().method_5385(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                class_3193 holder = chunkMap.pregen$getUpdatingChunk(pos);
                if (holder == null) {
                    holder = chunkMap.pregen$getVisibleChunk(pos);
                }
                if (holder == null) {
                    holder = chunkMap.pregen$getPendingUnloads().get(pos);
                }
                if (holder != null && isFull(holder.method_14010())) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /** A level chunk, or a wrapper around one. */
    static boolean isFull(class_2791 chunk) {
        return chunk instanceof class_2818 || chunk instanceof class_2821;
    }

    /** Chunks that exist in the save (committed or pending), checked in one worker task. */
    java.util.concurrent.CompletableFuture<LongSet> findStored(LongCollection positions) {
        return worker.pregen$submitTask(() -> {
            try {
                return com.mojang.datafixers.util.Either.<LongSet, Exception>left(collectStored(positions));
            } catch (java.io.IOException | RuntimeException e) {
                return com.mojang.datafixers.util.Either.<LongSet, Exception>right(e);
            }
        });
    }

    private LongSet collectStored(LongCollection positions) throws java.io.IOException {
        var pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        java.nio.file.Path folder = storage.pregen$getFolder();
        var regionExists = new java.util.HashMap<Long, Boolean>();
        LongSet stored = new LongOpenHashSet();
        for (long packed : positions) {
            class_1923 pos = new class_1923(packed);
            // a pending write counts as stored
            if (pending.containsKey(pos)) {
                stored.add(packed);
                continue;
            }
            // only existing region files are opened
            boolean fileExists = regionExists.computeIfAbsent(
                    class_1923.method_8331(pos.method_17885(), pos.method_17886()),
                    r -> java.nio.file.Files.exists(folder.resolve(
                            "r." + pos.method_17885() + "." + pos.method_17886() + ".mca")));
            if (fileExists && storage.pregen$getRegionFile(pos).method_12423(pos)) {
                stored.add(packed);
            }
        }
        return stored;
    }

    /**
     * Applies the seam writes to chunks already saved in region files and writes them back, one
     * worker task per region. Completes with the number of chunks rewritten.
     */
    java.util.concurrent.CompletableFuture<Integer> mergeIntoSaved(
                                                                   Map<Long, java.util.List<SeamWrites.Write>> writes) {
        // bucket the chunks by region — one task per region
        Map<Long, java.util.List<Long>> byRegion = new java.util.LinkedHashMap<>();
        for (long chunk : writes.keySet()) {
            byRegion.computeIfAbsent(class_1923.method_8331(
                    class_1923.method_8325(chunk) >> 5, class_1923.method_8332(chunk) >> 5),
                    r -> new java.util.ArrayList<>()).add(chunk);
        }
        int[] merged = {0};
        java.util.concurrent.CompletableFuture<Void> chain =
                java.util.concurrent.CompletableFuture.completedFuture(null);
        for (var entry : byRegion.entrySet()) {
            chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                try {
                    merged[0] += mergeRegion(entry.getKey(), entry.getValue(), writes);
                    return com.mojang.datafixers.util.Either.<Void, Exception>left(null);
                } catch (java.io.IOException | RuntimeException e) {
                    return com.mojang.datafixers.util.Either.<Void, Exception>right(e);
                }
            }));
        }
        return chain.thenApply(v -> merged[0]);
    }

    private int mergeRegion(long regionKey, java.util.List<Long> chunks,
                            Map<Long, java.util.List<SeamWrites.Write>> writes) throws java.io.IOException {
        var pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int merged = 0;
        try {
            class_2861 region = fastHandle(storage, regionKey);
            for (long chunk : chunks) {
                class_1923 pos = new class_1923(chunk);
                // chunks with a pending write are skipped
                if (pending.containsKey(pos)) {
                    continue;
                }
                class_2487 tag;
                try (java.io.DataInputStream in = region.method_21873(pos)) {
                    if (in == null) {
                        continue;
                    }
                    tag = class_2507.method_10627(in);
                }
                if (!SeamWrites.applyToSaved(tag, writes.get(chunk))) {
                    continue;
                }
                class_4486 version = class_4486.field_20443;
                FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
                try (java.io.DataOutputStream stream = new java.io.DataOutputStream(version.method_21886(framed))) {
                    class_2507.method_10628(tag, stream);
                }
                ((RegionFileInvoker) region).pregen$write(pos, framed.frame());
                merged++;
            }
        } finally {
            releaseFastHandle(storage, regionKey);
        }
        return merged;
    }

    /** A queued {@link #write} batch: live progress + completion. */
    record PendingWrite(WriteResult progress, java.util.concurrent.CompletableFuture<WriteResult> done) {}

    /** Writes only where no fully generated chunk is stored (see {@link #write}). */
    PendingWrite writeNew(java.util.List<EncodedChunk> chunks) {
        return write(chunks, false);
    }

    /**
     * Commits pre-encoded chunks, grouped by region, in chained worker tasks of up to
     * {@code writeBatch} chunks each.
     *
     * <p>With {@code overwrite=false}, a position whose pending write or saved chunk is fully
     * generated is skipped. With {@code overwrite=true}, every chunk is written.
     */
    PendingWrite write(java.util.List<EncodedChunk> chunks, boolean overwrite) {
        Map<Long, java.util.List<EncodedChunk>> byRegion = new java.util.LinkedHashMap<>();
        for (EncodedChunk chunk : chunks) {
            long region = class_1923.method_8331(chunk.pos().method_17885(), chunk.pos().method_17886());
            byRegion.computeIfAbsent(region, r -> new java.util.ArrayList<>()).add(chunk);
        }
        WriteResult result = new WriteResult(chunks.size(), byRegion.size());
        java.util.concurrent.CompletableFuture<WriteResult> chain =
                java.util.concurrent.CompletableFuture.completedFuture(result);
        for (var entry : byRegion.entrySet()) {
            java.util.List<EncodedChunk> regionChunks = entry.getValue();
            for (int i = 0; i < regionChunks.size(); i += writeBatch) {
                java.util.List<EncodedChunk> run = regionChunks.subList(i,
                        Math.min(regionChunks.size(), i + writeBatch));
                boolean last = i + writeBatch >= regionChunks.size();
                // one batch per task, each submitted once the previous one completes
                chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                    try {
                        writeBatch(entry.getKey(), run, last, result, overwrite);
                        return com.mojang.datafixers.util.Either.<WriteResult, Exception>left(result);
                    } catch (java.io.IOException | RuntimeException e) {
                        return com.mojang.datafixers.util.Either.<WriteResult, Exception>right(e);
                    }
                }));
            }
        }
        return new PendingWrite(result, chain);
    }

    /**
     * Up to writeBatch chunks of one region, written through our own region handle; the region's
     * last batch releases the handle. A pending write for the same position gets the decoded
     * compound too.
     */
    private void writeBatch(long regionKey, java.util.List<EncodedChunk> chunks, boolean lastOfRegion,
                            WriteResult result, boolean overwrite) throws java.io.IOException {
        long t0 = System.nanoTime();
        var pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int written = 0, skipped = 0;
        try {
            class_2861 region = fastHandle(storage, regionKey);

            for (EncodedChunk chunk : chunks) {
                Object awaiting = pending.get(chunk.pos());
                if (!overwrite) {
                    boolean onDisk = awaiting != null
                            ? isFullyGenerated(((PendingStoreAccessor) awaiting).pregen$getData())
                            : region.method_12423(chunk.pos()) && isFullyGenerated(region, chunk.pos());
                    if (onDisk) {
                        skipped++;
                        continue;
                    }
                }
                if (awaiting != null) {
                    ((PendingStoreAccessor) awaiting).pregen$setData(decode(chunk));
                }
                ((RegionFileInvoker) region).pregen$write(chunk.pos(), chunk.frame().duplicate());
                written++;
            }
        } finally {
            if (lastOfRegion) {
                releaseFastHandle(storage, regionKey);
            }
            result.written += written;
            result.skippedExisting += skipped;
            if (lastOfRegion) {
                result.regionsDone++;
            }
            result.ioNanos += System.nanoTime() - t0;
        }
    }

    /**
     * Our own handle for the region, installed in the storage's region cache. Another cached
     * handle for the region is closed and replaced, and the oldest cached region is closed when
     * the cache is full.
     */
    private class_2861 fastHandle(RegionFileStorageAccessor storage, long regionKey) throws java.io.IOException {
        var cache = storage.pregen$getRegionCache();
        class_2861 ours = fastHandles.get(regionKey);
        class_2861 cached = cache.get(regionKey);
        if (ours != null && cached == ours) {
            cache.getAndMoveToFirst(regionKey);
            return ours;
        }
        if (cached != null) {
            cache.remove(regionKey);
            cached.close();
        }
        if (cache.size() >= MAX_OPEN_REGIONS) {
            class_2861 evicted = cache.removeLast();
            evicted.close();
        }
        java.nio.file.Path folder = storage.pregen$getFolder();
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Path file = folder.resolve(
                "r." + class_1923.method_8325(regionKey) + "." + class_1923.method_8332(regionKey) + ".mca");
        ours = new class_2861(file, folder, false);
        cache.putAndMoveToFirst(regionKey, ours);
        fastHandles.put(regionKey, ours);
        return ours;
    }

    private void releaseFastHandle(RegionFileStorageAccessor storage, long regionKey) throws java.io.IOException {
        class_2861 ours = fastHandles.remove(regionKey);
        if (ours != null && storage.pregen$getRegionCache().get(regionKey) == ours) {
            storage.pregen$getRegionCache().remove(regionKey);
            ours.close();
        }
    }

    /** Our own frame back into the bare chunk tag the worker's pending queue carries. */
    static class_2487 decode(EncodedChunk chunk) throws java.io.IOException {
        java.nio.ByteBuffer frame = chunk.frame().duplicate(); // shared read-only
        frame.getInt(); // length
        int scheme = Byte.toUnsignedInt(frame.get());
        class_4486 version = class_4486.method_21883(scheme);
        if (version == null) {
            throw new java.io.IOException("Unknown chunk compression " + scheme);
        }
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        try (java.io.DataInputStream in = new java.io.DataInputStream(
                version.method_21885(new java.io.ByteArrayInputStream(payload)))) {
            return class_2507.method_10627(in);
        }
    }
}
