package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.class_1259;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicBatchPreGen {

    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");

    private final class_3218 level;
    private final int worldSizeBlocks;
    private final int batchSizeBlocks;
    private final int parallelThreads;
    private final ExecutorService workerPool;
    private final Consumer<String> progressCallback;
    private final ChunkBatchPlan batchPlan;

	private final int centerX;
    private final int centerZ;

    private final AtomicBoolean started = new AtomicBoolean();

    private final AtomicBoolean bossBarPending = new AtomicBoolean();

    private final AtomicLong lastBossBarAt = new AtomicLong();
    private class_3213 bossBar;
    private volatile boolean profiling;

    // Set before start(); read while the task runs.
    private volatile PreGenConfig.TerrainPipeline terrainPipeline = PreGenConfig.TerrainPipeline.AUTO;

    /** When false, structures, caves and features run one chunk at a time. */
    private volatile boolean parallelSteps = true;

    private boolean parallelFeatures = true;

    /** When true, a garbage collection runs after each finished batch. */
    private volatile boolean releaseMemoryEachBatch = true;

    /** When false, every chunk in the area is regenerated even if it already exists. */
    private volatile boolean skipExistingChunks = false;

    /** Chunks already saved in the region files, read once at start from the region headers. */
    private WorldChunkIO.StoredChunks storedAtStart = WorldChunkIO.StoredChunks.NONE;

    /** Edge writes carried between batches, and the finished chunks of the current batch. */
    private final SeamWrites seams = new SeamWrites();

    /** Batches skipped because their chunks already existed without being recorded in the save file. */
    private volatile int existingBatches;

    /** Chunks written to the region files during this run. */
    private final AtomicInteger writtenChunks = new AtomicInteger();

    /** Chunks kept as they were instead of being generated or overwritten. */
    private final AtomicInteger keptExistingChunks = new AtomicInteger();

    /** Reads and writes the region files of the world's dimension. */
    private WorldChunkIO chunkIO;

    private boolean fusedTerrain;

    /** The most recent batch's write. While it runs, the next terrain work is allowed to overlap with it. */
    private volatile CompletableFuture<WorldChunkIO.WriteResult> pendingWrite;

    /** Lets the next batch generate while the previous one is lit and saved. */
    private volatile boolean overlapBatches = Boolean.parseBoolean(System.getProperty("fastpregen.overlapBatches", "true"));

    /** Runs the previous batch's light/encode/save tail while the next batch generates. */
    private ExecutorService tailExecutor;

    /** The previous tail, or a completed future when nothing was started. Never null. */
    private volatile CompletableFuture<Void> pendingTail = CompletableFuture.completedFuture(null);

    /** The batch a running tail still owns; drives the headline progress while it overlaps the next batch. */
    private volatile BatchTail runningTail;

    /** Guards the batch-completion bookkeeping shared with a running tail. */
    private final Object progressLock = new Object();

    /** Progress of {@link #pendingWrite}, for status display. */
    private volatile WorldChunkIO.WriteResult pendingWriteResult;

    // Progress tracking
    private volatile boolean isRunning = true;
    private volatile boolean isCancelled = false;
    private volatile int currentBatchIndex = 0;
    private volatile int completedBatchesCount = 0;
    private volatile String currentStageName = "Queued";
    private volatile int currentMinX, currentMinZ;
    private volatile long totalStartTime = System.currentTimeMillis();
    private volatile long totalEndTime = 0;
    private volatile int completedChunksCount = 0;

    private volatile StageProgress activeStage = new StageProgress("Queued", 0);

    private static final int PROGRESS_PHASES = 7;
    private volatile int currentTileChunks;
    private int currentPhase;
    private volatile boolean generationCompleted = false;

    // How often progress is written to the log; the UI and boss bar update live.
    private static final long PROGRESS_LOG_INTERVAL_MS = 3000;
    private final AtomicLong lastProgressLogAt = new AtomicLong();

    private ScheduledExecutorService progressTicker;

    private volatile PreGenSaveFile saveFile;
    private volatile int resumedChunks;
    private volatile int resumedBatches;

    /** Finished stages of the current batch, e.g. "Biomes, Noise & Surface 12.4s | ...". */
    private final StringBuilder stageTimes = new StringBuilder();

    private String featureDiagnostics = "";
    private String terrainDiagnostics = "";

    private static final class StageProgress {
        final String name;
        final int total;

        final long startedAt = System.currentTimeMillis();
        final java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();

        volatile long endedAt;

        int baseChunks;

        int tileChunks;

        int phase;

        BatchTail overlappedTail;

        StageProgress(String name, int total) {
            this.name = name;
            this.total = total;
        }

        long elapsedMillis() {
            long end = endedAt == 0 ? System.currentTimeMillis() : endedAt;
            return Math.max(1, end - startedAt);
        }

        double percent() {
            return total > 0 ? Math.min(100.0, (done.get() * 100.0) / total) : 0.0;
        }

        double speed() {
            return (done.get() * 1000.0) / elapsedMillis();
        }
    }

    /**
     * A generated batch waiting to be lit, encoded and saved; see {@link #finishBatch}.
     */
    private static final class BatchTail {
        final int index;
        final int total;
        final ChunkBatchPlan.Tile tile;
        final InMemoryChunkGrid grid;
        final LongSet done;
        final long startedAt;

        final List<WorldChunkIO.EncodedChunk> partGenerated;
        final Map<Long, List<SeamWrites.Write>> intoSaved;

        final String headTimes;
        final String terrainDiagnostics;
        final String featureDiagnostics;

        final int firstPhase;

        volatile StageProgress stage;
        volatile boolean finished;

        BatchTail(int index, int total, ChunkBatchPlan.Tile tile, InMemoryChunkGrid grid,
                  LongSet done, long startedAt, List<WorldChunkIO.EncodedChunk> partGenerated,
                  Map<Long, List<SeamWrites.Write>> intoSaved, String headTimes,
                  String terrainDiagnostics, String featureDiagnostics, int firstPhase) {
            this.index = index;
            this.total = total;
            this.tile = tile;
            this.grid = grid;
            this.done = done;
            this.startedAt = startedAt;
            this.partGenerated = partGenerated;
            this.intoSaved = intoSaved;
            this.headTimes = headTimes;
            this.terrainDiagnostics = terrainDiagnostics;
            this.featureDiagnostics = featureDiagnostics;
            this.firstPhase = firstPhase;
        }

        /** Share of this batch's part of the whole job, for headline progress while it overlaps. */
        double fraction() {
            StageProgress s = stage;
            if (s == null) {
                return firstPhase / (double) PROGRESS_PHASES;
            }
            double inStage = s.endedAt != 0 ? 1.0 : s.percent() / 100.0;
            return (s.phase + inStage) / PROGRESS_PHASES;
        }
    }

    public DynamicBatchPreGen(class_3218 level, int worldSizeK, int batchSizeK, int parallelThreads, Consumer<String> progressCallback) {
        this(level, worldSizeK, Math.multiplyExact(batchSizeK, 1000), parallelThreads, 0, 0, progressCallback);
    }

    public DynamicBatchPreGen(class_3218 level, int worldSizeK, int batchSizeBlocks, int parallelThreads, int centerX, int centerZ, Consumer<String> progressCallback) {
        this.level = level;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.worldSizeBlocks = Math.multiplyExact(worldSizeK, 1000);
        this.batchSizeBlocks = batchSizeBlocks;
        this.parallelThreads = parallelThreads;
        this.batchPlan = new ChunkBatchPlan(worldSizeBlocks, batchSizeBlocks, centerX, centerZ);

        this.workerPool = Executors.newFixedThreadPool(parallelThreads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new InMemoryChunkGrid.WorkerThread(r, "PreGen-Worker-" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
        this.progressCallback = progressCallback != null ? progressCallback : (msg -> {});
    }

    public void cancel() {
        this.isCancelled = true;
    }

    /** Lets the next batch generate while the previous one is lit and saved. */
    public void setOverlapBatches(boolean overlapBatches) {
        this.overlapBatches = overlapBatches;
    }

    void setTerrainPipeline(PreGenConfig.TerrainPipeline pipeline) {
        this.terrainPipeline = pipeline;
    }

    void setReleaseMemoryEachBatch(boolean releaseMemoryEachBatch) {
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
    }

    void setSkipExistingChunks(boolean skipExistingChunks) {
        this.skipExistingChunks = skipExistingChunks;
    }

    void setParallelSteps(boolean parallelSteps) {
        this.parallelSteps = parallelSteps;
    }

    /** Records the run with a {@link PreGenProfiler}. */
    public void enableProfiling() {
        this.profiling = true;
    }

    // ---------------------------------------------------------------------
    // Progress getters
    // ---------------------------------------------------------------------
    public boolean isRunning() { return isRunning; }
    public int getCurrentBatchIndex() { return currentBatchIndex; }
    public int getCompletedBatchesCount() { return completedBatchesCount; }
    public int getTotalBatchesCount() { return batchPlan.totalBatches(); }
    public String getCurrentStageName() { return currentStageName; }

    /** The dimension's id, or "-" without a level. */
    public String getWorldName() {
        return level != null ? level.method_27983().method_29177().toString() : "-";
    }
    public int getCenterX() { return centerX; }
    public int getCenterZ() { return centerZ; }
    public int getCurrentMinX() { return currentMinX; }
    public int getCurrentMinZ() { return currentMinZ; }
    public int getCompletedChunksCount() { return completedChunksCount; }
    public int getTotalWorldChunks() { return batchPlan.totalChunks(); }
    public double getOverallPercent() { return completedChunksCount * 100.0 / getTotalWorldChunks(); }

    public double getProgressPercent() {
        if (generationCompleted) return 100.0;
        StageProgress s = activeStage;
        // In-tile completion, not the coarse batch-completed figure.
        double inFlight = 0;
        if (s.tileChunks > 0) {
            double phaseFraction = s.endedAt != 0 ? 1.0 : s.percent() / 100.0;
            inFlight = s.baseChunks + s.tileChunks * (s.phase + phaseFraction) / PROGRESS_PHASES;

            BatchTail overlapped = s.overlappedTail;
            if (overlapped != null && !overlapped.finished) {
                inFlight -= overlapped.tile.totalChunks() * (1.0 - overlapped.fraction());
            }
        }
        return Math.min(99.9, Math.max(completedChunksCount, inFlight) * 100.0 / getTotalWorldChunks());
    }

    public int getStageDoneChunks() { return activeStage.done.get(); }
    public int getStageTotalChunks() { return activeStage.total; }
    public double getStagePercent() { return activeStage.percent(); }
    public double getStageChunksPerSecond() { return activeStage.speed(); }

    private double progressedChunks() {
        return Math.max(completedChunksCount, getProgressPercent() / 100.0 * getTotalWorldChunks());
    }

    private double generatedChunks() {
        return Math.max(0.0, progressedChunks() - resumedChunks);
    }

    /** Chunks of batches skipped because they already existed; not regenerated. */
    public int getResumedChunksCount() { return resumedChunks; }
    public int getResumedBatchesCount() { return resumedBatches; }

    /** Leaves out resumed chunks, so skipped batches don't inflate the speed. */
    public double getRealtimeChunksPerSecond() {
        long elapsed = getElapsedMillis();
        return elapsed > 0 ? (generatedChunks() * 1000.0) / elapsed : 0.0;
    }
    public long getElapsedMillis() {
        long endTime = totalEndTime == 0 ? System.currentTimeMillis() : totalEndTime;
        return Math.max(0, endTime - totalStartTime);
    }

    public String getEstimatedRemainingTime() {
        if (completedChunksCount == getTotalWorldChunks()) return "0s";
        if (!isRunning) return "--";
        long elapsed = getElapsedMillis();
        double generated = generatedChunks();
        if (generated <= 0 || elapsed < 3000) return "Calculating...";
        double msPerChunk = elapsed / generated;
        double remainingChunks = getTotalWorldChunks() - progressedChunks();
        long remainingMillis = (long) (remainingChunks * msPerChunk);
        return formatDuration(remainingMillis);
    }

    public double getChunksPerSecond() { return getRealtimeChunksPerSecond(); }

    public static String formatDuration(long millis) {
        if (millis < 0) return "0s";
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%dh %02dm %02ds", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%dm %02ds", minutes, seconds);
        } else {
            return String.format("%ds", seconds);
        }
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            log("[PreGen] This generation task has already started!");
            return;
        }
        totalStartTime = System.currentTimeMillis();

        String finalStatus = "Failed";
        startProgressTicker();
        PreGenProfiler profiler = profiling ? PreGenProfiler.start(level.method_8503().method_3831().toPath(), this::log) : null;
        try {
            int tilesPerAxis = batchPlan.tilesPerAxis();
            int totalBatches = getTotalBatchesCount();
            
            log(String.format("[PreGen] Target: %dx%d blocks (%d Chunks) in %s centered on [%d, %d] (blocks %d..%d, %d..%d) | Batch: %dx%d blocks | Total Batches: %d | Worker Threads: %d",
                    worldSizeBlocks, worldSizeBlocks, getTotalWorldChunks(), level.method_27983().method_29177(),
                    centerX, centerZ,
                    batchPlan.minBlockX(), batchPlan.minBlockX() + worldSizeBlocks - 1,
                    batchPlan.minBlockZ(), batchPlan.minBlockZ() + worldSizeBlocks - 1,
                    batchSizeBlocks, batchSizeBlocks, totalBatches, parallelThreads));

            chunkIO = WorldChunkIO.forLevel(level);
            WorldgenCompat.TerrainChoice terrain = WorldgenCompat.chooseTerrainPath(
                    level.method_14178().method_12129(), terrainPipeline);
            fusedTerrain = terrain.fused();

            // Other mods' hooks into feature placement may keep state, so any of them makes
            // features run one chunk at a time.
            List<String> featureHooks = WorldgenCompat.featurePlacementMixins();
            parallelFeatures = parallelSteps && featureHooks.isEmpty();

            log("[PreGen] Terrain pipeline: " + (fusedTerrain ? "fused fast path" : "Minecraft per-status path")
                    + " (" + terrain.reason() + ")"
                    + " | Cell-skipping noise fill: "
                    + (fusedTerrain && WorldgenCompat.fastNoiseFillAllowed() ? "on" : "off")
                    + " | Structures, caves and features: " + (parallelSteps
                            ? parallelThreads + " threads"
                            : "one chunk at a time (parallel_steps=false)")
                    + (parallelSteps && !parallelFeatures
                            ? ", except features one chunk at a time (other mods keep state in feature placement " + featureHooks + ")" : "")
                    + (skipExistingChunks
                            ? ". Chunks that already exist (on disk or loaded) are kept; only missing chunks are generated."
                            : ". skip_existing_chunks=false: every chunk in the area is regenerated and overwritten.")
                    + (overlapBatches ? " Each batch is lit and saved while the next one generates."
                            : " Batches run one at a time (too little free heap to hold two)."));

            openSaveFile();
            findStoredChunks();
            for (int i = 0; i < tilesPerAxis && !isCancelled; i++) {
                for (int j = 0; j < tilesPerAxis && !isCancelled; j++) {
                    currentBatchIndex++;
                    ChunkBatchPlan.Tile tile = batchPlan.tile(i, j);
                    currentMinX = tile.minBlockX();
                    currentMinZ = tile.minBlockZ();
                    long[] core = corePositions(tile);

                    LongSet done = saveFile != null ? saveFile.doneAmong(core) : new LongOpenHashSet();
                    boolean allByFastpregen = done.size() == core.length;
                    if (!allByFastpregen && skipExistingChunks) {
                        done.addAll(existingChunks(core));
                    }

                    if (done.size() == core.length) {
                        // Nothing is generated here, but the previous batch may still be lit and
                        // saved; let it finish first.
                        awaitTail();
                        skipGeneratedBatch(currentBatchIndex, totalBatches, tile,allByFastpregen);
                    } else if (overlapBatches) {
                        startTail(generateBatch(currentBatchIndex, totalBatches, tile, done));
                    } else {
                        // Generate, light and save the whole batch before the next one starts.
                        processBatch(currentBatchIndex, totalBatches, tile, done);
                    }
                }
            }
            awaitTail();
            awaitPendingWrites();
            totalEndTime = System.currentTimeMillis();

            log(String.format("[Ultra Fast Pregen] Generated and saved %d chunks; kept %d chunks that already existed (%d whole batches skipped).",
                    writtenChunks.get(), resumedChunks + keptExistingChunks.get(), resumedBatches));
            if (seams.carriedForward() + seams.mergedBack() + seams.borderChunksSaved() > 0) {
                log(String.format("[Ultra Fast Pregen] Edges: %d feature blocks carried into later batches, %d merged into stored chunks (%d existing chunks joined), %d read back from part-generated chunks, %d border chunks saved part-generated.",
                        seams.carriedForward(), seams.mergedBack(), seams.joinedExisting(),
                        seams.importedWrites(), seams.borderChunksSaved()));
            }

            // Completed means every tile was generated, lit and saved, not that the last layer ran.
            boolean completedAll = completedChunksCount == getTotalWorldChunks()
                    && completedBatchesCount == totalBatches
                    && (pendingWrite == null
                            || (pendingWrite.isDone() && !pendingWrite.isCompletedExceptionally()
                                    && !pendingWrite.isCancelled()));
            if (completedAll) {
                generationCompleted = true;
                reportProgress(true);
                updateBossBar();
                finalStatus = "Completed";
                log(String.format("[PreGen] All %d batches (%d Chunks) completed successfully in %s! Average Speed: %.1f chunks/s",
                        completedBatchesCount, completedChunksCount, formatDuration(getElapsedMillis()), getChunksPerSecond()));
            } else {
                finalStatus = "Cancelled";
                log(String.format("[PreGen] Pre-generation was cancelled after %d/%d completed batches (%d/%d chunks, %s).",
                        completedBatchesCount, totalBatches, completedChunksCount,
                        getTotalWorldChunks(), formatDuration(getElapsedMillis())));
            }

        } catch (Throwable t) {
            LOGGER.error("[PreGen] Error during world pre-generation", t);
            log("[PreGen] Error during pre-generation: " + t.getMessage());
        } finally {
            // The failure propagated out of the loop may have left a tail running.
            try {
                awaitTail();
            } catch (Throwable tailFailure) {
                LOGGER.error("[PreGen] Finishing the last batch failed", tailFailure);
            }
            try {
                awaitPendingWrites();
            } catch (Throwable t) {
                LOGGER.error("[PreGen] Saving the last tile failed", t);
            }
            if (totalEndTime == 0) totalEndTime = System.currentTimeMillis();

            if (saveFile != null) {
                saveFile.setLastRun(worldSizeBlocks / 1000, centerX, centerZ, generationCompleted);
                writeSaveFile();
            }

            if (profiler != null) profiler.finish(this::log);

            currentStageName = "Releasing memory";
            releaseMemory(true, currentBatchIndex);
            
            currentStageName = finalStatus;
            isRunning = false;

            if (progressTicker != null) {
                progressTicker.shutdownNow();
            }

            hideBossBar();

            if (tailExecutor != null) {
                tailExecutor.shutdown();
            }

            workerPool.shutdown();
        }
    }

    /** Runs a garbage collection and reports heap use before and after it. */
    private void releaseMemory(boolean finalCleanup, int batchIndex) {
        try {
            long usedBefore = usedHeapMegabytes();
            if (finalCleanup) {
                Thread.sleep(2000);
            }
            long gcStarted = System.nanoTime();
            System.gc();

            Runtime runtime = Runtime.getRuntime();
            log(String.format("%s heap in use %dMB -> %dMB (committed %dMB, max %dMB, GC %.1fs)",
                    finalCleanup ? "[PreGen] Memory cleanup:"
                            : String.format("  [%d/%d] Batch memory release:", batchIndex, getTotalBatchesCount()),
                    usedBefore, usedHeapMegabytes(), runtime.totalMemory() / 1048576,
                    runtime.maxMemory() / 1048576, (System.nanoTime() - gcStarted) / 1_000_000_000.0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException t) {
            LOGGER.warn("[PreGen] Memory cleanup failed", t);
        }
    }

    private static long usedHeapMegabytes() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
    }

    /** Loads the record of chunks generated in earlier runs and marks this run as started. */
    private void openSaveFile() {
        try {
            PreGenSaveFile loaded = PreGenSaveFile.load(level);
            if (loaded.seedChanged()) {
                log("[Ultra Fast Pregen] Save file " + loaded.file() + " belongs to another world seed; starting a new record.");
            } else {
                log(String.format("[Ultra Fast Pregen] Save file loaded into RAM: %d chunks already generated in this world (%s).",
                        loaded.doneChunks(), loaded.file()));
            }
            loaded.setLastRun(worldSizeBlocks / 1000, centerX, centerZ, false);
            saveFile = loaded;
            writeSaveFile();
        } catch (IOException | RuntimeException t) {
            LOGGER.error("[PreGen] Could not read the save file", t);
            log("[Ultra Fast Pregen] Could not read the save file (" + t.getMessage()
                    + "); every chunk is generated and progress is not recorded.");
        }
    }

    private void writeSaveFile() {
        PreGenSaveFile record = saveFile;
        if (record == null) {
            return;
        }
        try {
            record.save();
        } catch (IOException | RuntimeException t) {
            LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), t);
        }
    }

    /** Counts a tile whose chunks all exist already as done, without touching its chunks. */
    private void skipGeneratedBatch(int batchIndex, int totalBatches, ChunkBatchPlan.Tile tile,
                                    boolean allByFastpregen) {
        synchronized (progressLock) {
            completedChunksCount += tile.totalChunks();
            completedBatchesCount++;
        }
        resumedChunks += tile.totalChunks();
        resumedBatches++;
        if (!allByFastpregen) {
            existingBatches++;
        }

        for (long pos : corePositions(tile)) {
            seams.markHandled(pos, false);
            seams.take(pos);
        }

        log(String.format("[%d/%d] Skipped Tile at Block [%d, %d]: all %d chunks %s.",
                batchIndex, totalBatches, tile.minBlockX(), tile.minBlockZ(),
                tile.totalChunks(), allByFastpregen ? "were already generated by Ultra Fast Pregen" : "already exist"));
        reportProgress();
    }

    /** Reads the area's region headers once to find the chunks already stored. */
    private void findStoredChunks() {
        LongOpenHashSet regions = new LongOpenHashSet();
        // One chunk past the area on every side, for the border neighbours.
        int minChunkX = Math.floorDiv(batchPlan.minBlockX(), 16) - 1;
        int minChunkZ = Math.floorDiv(batchPlan.minBlockZ(), 16) - 1;
        int maxChunkX = minChunkX + batchPlan.chunksX() + 1;
        int maxChunkZ = minChunkZ + batchPlan.chunksZ() + 1;

        for (int rx = minChunkX >> 5; rx <= maxChunkX >> 5; rx++) {
            for (int rz = minChunkZ >> 5; rz <= maxChunkZ >> 5; rz++) {
                regions.add(class_1923.method_8331(rx, rz));
            }
        }

        long started = System.nanoTime();
        storedAtStart = await(chunkIO.findStoredInRegions(regions), "reading the area's region headers");

        long fullyStored = 0;
        for (int x = minChunkX + 1; x < maxChunkX; x++) {
            for (int z = minChunkZ + 1; z < maxChunkZ; z++) {
                if (WorldChunkIO.isStored(storedAtStart.full(), class_1923.method_8331(x, z))) {
                    fullyStored++;
                }
            }
        }

        log(String.format("[Ultra Fast Pregen] Existing chunks: %d fully generated in the area (checked %d region files in %.1fs).",
                fullyStored, regions.size(), (System.nanoTime() - started) / 1e9));
    }

    /**
     * Loads the kept and neighbouring chunks around the tile and applies the edge writes carried
     * from earlier batches. Returns the chunks the server holds.
     */
    private LongSet prepareNeighbors(InMemoryChunkGrid grid, LongSet done, LongSet keptCore, LongSet freshHalo) {
        long[] terrainPositions = grid.getTerrainPositions();

        LongSet held = await(WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(terrainPositions)),
                "the server's loaded chunk list");
        LongArrayList readFinal = new LongArrayList();
        LongArrayList readPart = new LongArrayList();
        LongArrayList newCore = new LongArrayList();

        for (long pos : terrainPositions) {
            boolean core = grid.isCore(pos);
            if (core && !done.contains(pos)) {
                newCore.add(pos);
                // A part-generated stored copy may hold edge blocks from an earlier run.
                if (SeamWrites.joinStoredChunks && storedPartGenerated(pos)) {
                    readPart.add(pos);
                }
                continue;
            }

            if (core) {
                // A kept core chunk is not generated, so writes carried into it are dropped.
                seams.take(pos);
            }

            if (held.contains(pos)) {
                continue;
            }

            SeamWrites.Final kept = seams.finalOf(pos);
            if (kept != null) {
                grid.adoptSaved(pos, kept);
                if (core) {
                    keptCore.add(pos);
                }
            } else if (!SeamWrites.joinStoredChunks) {
                if (!core) {
                    freshHalo.add(pos);
                }
            } else if (core || generatedBefore(pos)) {
                readFinal.add(pos);
            } else {
                // Not generated before: it stays fresh halo, and a part-generated stored copy is
                // read for its edge blocks.
                freshHalo.add(pos);
                if (storedPartGenerated(pos)) {
                    readPart.add(pos);
                }
            }
        }

        Map<Long, CompletableFuture<Optional<class_2487>>> loads = new HashMap<>();
        for (long pos : readFinal) {
            loads.put(pos, chunkIO.load(pos));
        }
        for (long pos : readPart) {
            loads.put(pos, chunkIO.load(pos));
        }

        int minSection = level.method_32891();
        int sections = level.method_32890();

        for (long pos : readFinal) {
            class_2487 nbt = await(loads.get(pos), "reading a stored chunk").orElse(null);
            SeamWrites.Final saved = nbt == null ? null : SeamWrites.finalFromStored(nbt, minSection, sections);
            if (saved == null) {
                continue;
            }
            seams.keepFinal(pos, saved, minSection);
            seams.markExisting(pos);
            grid.adoptSaved(pos, saved);
            if (grid.isCore(pos)) {
                keptCore.add(pos);
            }

        }

        for (long pos : readPart) {
            // Marked first, so the stored chunk is read only once.
            seams.markStoredRead(pos);
            class_2487 nbt = await(loads.get(pos), "reading a stored chunk").orElse(null);
            if (nbt == null || !SeamWrites.importStoredChunks) {
                continue;
            }

            // What the stored copy has beyond this batch's terrain is taken as edge writes.
            List<SeamWrites.Write> writes = SeamWrites.diffStored(nbt,
                    grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)));
            seams.importStored(pos, writes);
        }

        // Edge writes carried into the new core chunks go in before their features run.
        for (long pos : newCore) {
            List<SeamWrites.Write> writes = seams.take(pos);
            if (!writes.isEmpty()) {
                SeamWrites.applyToGenerating(grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)), writes);
            }
        }

        // Fresh halo chunks get the pending edge writes too; they stay registered for when the
        // chunk itself is generated.
        for (long pos : freshHalo) {
            List<SeamWrites.Write> edge = seams.peek(pos);
            if (!edge.isEmpty()) {
                SeamWrites.applyToGenerating(grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)), edge);
            }
        }

        return held;
    }

    /** A chunk stored on disk but not fully generated, and not read yet. */
    private boolean storedPartGenerated(long pos) {
        return !seams.storedWasRead(pos)
                && WorldChunkIO.isStored(storedAtStart.present(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos);
    }

    /** Whether the chunk's stored copy is final: outside the area a fully stored chunk; inside it
     *  one recorded in the save file, or a fully stored one that is kept. */
    private boolean generatedBefore(long pos) {
        boolean fullyStored = WorldChunkIO.isStored(storedAtStart.full(), pos);
        int chunkX = class_1923.method_8325(pos);
        int chunkZ = class_1923.method_8332(pos);

        if (!batchPlan.containsChunk(chunkX, chunkZ)) {
            return fullyStored;
        }
        boolean recorded = saveFile != null && saveFile.isDone(chunkX, chunkZ);
        if (seams.isHandled(pos)) {
            // Already handled in this run: a fully stored copy counts too.
            return recorded || fullyStored;
        }
        return recorded || (skipExistingChunks && fullyStored);
    }

    /** The chunks worth keeping: fully stored ones, plus full ones the server is holding. */
    private LongSet existingChunks(long[] core) {
        LongSet keep = new LongOpenHashSet();
        LongArrayList unstored = new LongArrayList();

        for (long pos : core) {
            if (WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                keep.add(pos);
            } else {
                unstored.add(pos);
            }
        }

        if (!unstored.isEmpty()) {
            keep.addAll(await(WorldChunkIO.findHeldFullByServer(level, unstored), "the server's loaded chunk list"));
        }
        return keep;
    }

    private void processBatch(int batchIndex, int totalBatches, ChunkBatchPlan.Tile tile) {
        processBatch(batchIndex, totalBatches, tile, new LongOpenHashSet());
    }

    /** Runs one tile end to end on this thread. */
    private void processBatch(int batchIndex, int totalBatches, ChunkBatchPlan.Tile tile, LongSet done) {
        finishBatch(generateBatch(batchIndex, totalBatches, tile, done), false);
    }

    /**
     * Hands a batch's light/encode/save to the tail executor and returns to generate the next one;
     * one tail at a time, so {@code pendingWrite} and the completion counters keep a single
     * writer.
     */
    private void startTail(BatchTail tail) {
        awaitTail();
        if (tailExecutor == null) {
            tailExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "PreGen-Tail");
                thread.setDaemon(true);
                return thread;
            });
        }
        runningTail = tail;
        pendingTail = CompletableFuture.runAsync(() -> finishBatch(tail, true), tailExecutor);
    }

    /** Waits for the running tail and rethrows its failure. */
    private void awaitTail() {
        CompletableFuture<Void> tail = pendingTail;
        try {
            tail.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while finishing the previous batch", e);
        } catch (ExecutionException e) {
            pendingTail = CompletableFuture.completedFuture(null);
            throw new IllegalStateException("Finishing a batch failed", e.getCause());
        }
    }

    /** Generates a tile up to its features and returns it for lighting and saving; the grid is
     *  set as the current grid while it runs. */
    private BatchTail generateBatch(int batchIndex, int totalBatches,
                                    ChunkBatchPlan.Tile tile, LongSet done) {
        long batchStartedAt = System.currentTimeMillis();
        currentTileChunks = tile.totalChunks();
        currentPhase = 0;

        stageTimes.setLength(0);

        currentStageName = "Preparing batch";
        reportProgress();
        updateBossBar();
        log(String.format("[%d/%d] (%.1f%%) Starting Tile at Block [%d, %d] (Core Chunks: %dx%d = %d%s)...",
                batchIndex, totalBatches, getProgressPercent(), tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), tile.totalChunks(),
                done.isEmpty() ? "" : ", " + done.size() + " that already exist are kept"));

        long[] core = corePositions(tile);

        // Chunks that already exist are neither lit nor saved again.
        LongSet existing = done;

        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, 
                tile.minBlockX(), tile.minBlockZ(), tile.chunksX(), tile.chunksZ(),
                fusedTerrain, parallelSteps);
        grid.setParallelFeatures(parallelFeatures);
        grid.setWorkerThreads(parallelThreads);
        InMemoryChunkGrid.setCurrentGrid(grid);

        boolean handedOver = false;
        try {
            // 1. Structure starts
            Runnable startsDone = startStage(batchIndex, totalBatches, "Stage 1/6: Structure Starts & References",
                    grid.getStructureStageChunks());
            grid.executeLayer(ChunkLayer.STRUCTURES, workerPool, startsDone);
            endStage();

            // 2. Terrain over the padded area; features later run on the core only.
            Runnable terrainChunkDone = startStage(batchIndex, totalBatches, "Stage 2/6: Biomes, Noise & Surface",
                    grid.getPaddedChunksCount());
            grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, workerPool, terrainChunkDone);
            endStage();
            terrainDiagnostics = grid.getTerrainDiagnostics();

            // 3. Carvers
            Runnable carverChunkDone = startStage(batchIndex, totalBatches, "Stage 3/6: Caves & Aquifers",
                    grid.getPaddedChunksCount());
            grid.executeLayer(ChunkLayer.CARVERS, workerPool, carverChunkDone);
            endStage();

            // The previous batch must be saved before its chunks are read as neighbours.
            awaitTail();

            LongSet heldByServer = LongSets.EMPTY_SET;
            LongSet keptCore = new LongOpenHashSet();
            LongSet freshHalo = new LongOpenHashSet();
            if (SeamWrites.enabled) {
                heldByServer = prepareNeighbors(grid, done, keptCore, freshHalo);
            } else {
                // Without seam handling only the writes carried into new core chunks are applied.
                for (long pos : core) {
                    List<SeamWrites.Write> carried = seams.take(pos);
                    if (!carried.isEmpty() && !done.contains(pos)) {
                        SeamWrites.applyToGenerating(grid.getChunk(class_1923.method_8325(pos),
                                class_1923.method_8332(pos)), carried);
                    }
                }
            }

            // Kept core chunks get no features of their own.
            grid.setFeatureSkip(keptCore);
            grid.snapshotHalo(keptCore);

            // 4. Features
            Runnable featureChunkDone = startStage(batchIndex, totalBatches, "Stage 4/6: Features Decoration",
                    grid.getCoreTotalChunks());
            grid.executePhased(ChunkLayer.FEATURES, workerPool, featureChunkDone);
            endStage();
            featureDiagnostics = grid.getFeatureDiagnostics();

            for (long pos : core) {
                seams.markHandled(pos, !done.contains(pos));
            }

            // Halo writes are routed by whether the server holds the target chunk.
            LongSet held = heldByServer;
            Map<Long, List<SeamWrites.Write>> intoSaved = SeamWrites.enabled
                    ? seams.route(grid.collectHaloWrites(workerPool), batchPlan, held::contains)
                    : Map.of();

            List<WorldChunkIO.EncodedChunk> partGenerated = List.of();
            if (SeamWrites.enabled) {
                // Core chunks next to unhandled ones keep their final state for later batches.
                for (long pos : core) {
                    if (!done.contains(pos) && seams.hasUnhandledNeighbor(pos, batchPlan)) {
                        seams.keepFinal(pos, grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)));
                    }
                }

                // Halo chunks with pending edge writes that are not fully stored are saved
                // part-generated.
                LongArrayList border = new LongArrayList();
                for (long pos : freshHalo) {
                    if (SeamWrites.joinStoredChunks && seams.hasPending(pos)
                            && !seams.isMergeable(pos)
                            && !WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                        border.add(pos);
                        // Marked now, so a later batch does not read it back.
                        seams.markStoredRead(pos);
                    }
                }
                partGenerated = grid.encodePartGenerated(border, workerPool);
                seams.countBorderSaved(border.size());
                seams.pruneFinals(batchPlan);
            }

            BatchTail tail = new BatchTail(batchIndex, totalBatches, tile, grid, existing, 
                    batchStartedAt, partGenerated, intoSaved, stageTimes.toString(), 
                    terrainDiagnostics, featureDiagnostics, currentPhase);

            // From here the tail owns the grid and disposes it.
            handedOver = true;
            return tail;

        } finally {
            if (!handedOver) {
                grid.dispose();
            }
        }
    }

    /**
     * Lights, spawns, encodes and saves a generated batch, then counts and reports it.
     *
     * <p>{@code overlapped} means the next tile is generating on the worker pool while this runs,
     * so stage progress is kept on the tail instead of the headline stage.
     */
    private void finishBatch(BatchTail tail, boolean overlapped) {
        int batchIndex = tail.index;
        int totalBatches = tail.total;
        ChunkBatchPlan.Tile tile = tail.tile;
        InMemoryChunkGrid grid = tail.grid;
        LongSet done = tail.done;
        List<WorldChunkIO.EncodedChunk> partGenerated = tail.partGenerated;
        Map<Long, List<SeamWrites.Write>> intoSaved = tail.intoSaved;
        StringBuilder stageTimes = overlapped ? new StringBuilder(tail.headTimes) : this.stageTimes;
        try {
            LongSet heldAtLight = await(WorldChunkIO.findHeldByServer(level,
                    LongArrayList.wrap(grid.getTerrainPositions())), "the server's loaded chunk list");

            // Held core chunks that are generated here, and not kept as full chunks, are replaced
            // in the loaded world.
            LongSet replaced = new LongOpenHashSet();
            if (!heldAtLight.isEmpty()) {
                LongArrayList heldCore = new LongArrayList();
                for (LongIterator it = heldAtLight.iterator(); it.hasNext(); ) {
                    long pos = it.nextLong();
                    if (grid.isCore(pos) && !done.contains(pos)) {
                        heldCore.add(pos);
                    }
                }
                LongSet heldFull = skipExistingChunks && !heldCore.isEmpty()
                        ? await(WorldChunkIO.findHeldFullByServer(level, heldCore), "the server's loaded chunk list")
                        : LongSets.EMPTY_SET;
                for (LongListIterator it = heldCore.iterator(); it.hasNext(); ) {
                    long pos = it.nextLong();
                    if (!heldFull.contains(pos)) {
                        replaced.add(pos);
                    }
                }
            }
            grid.setLightOwnership(heldAtLight, replaced);

            // 5. Lighting
            Runnable lightChunkDone = startTailStage(tail, overlapped, "Stage 5/6: Lighting",
                    grid.getCoreTotalChunks());
            grid.executePhased(ChunkLayer.LIGHTING, workerPool, lightChunkDone);
            endTailStage(tail, overlapped, stageTimes);

            // 6. Mob spawning
            Runnable spawnDone = startTailStage(tail, overlapped, "Stage 6/6: Mob Spawning",
                    tile.totalChunks() - done.size());
            grid.executeSpawn(workerPool, done, spawnDone);
            endTailStage(tail, overlapped, stageTimes);

            // Encoding counts as part of saving.
            Runnable encodeDone = startTailStage(tail, overlapped, "Saving: encoding chunks",
                    tile.totalChunks() - done.size());
            List<WorldChunkIO.EncodedChunk> encoded = grid.encodeForSaving(workerPool, done, encodeDone);
            endTailStage(tail, overlapped, stageTimes);

            LoadedChunkRegeneration.applyLit(level, grid, replaced);
            LOGGER.debug(grid.getEncodeDiagnostics()
                    + String.format(" | Spawned mobs: %d", grid.getSpawnedEntities()));
            keptExistingChunks.addAndGet(done.size());

            submitWrites(batchIndex, totalBatches, encoded, !overlapped);

            if (!partGenerated.isEmpty()) {
                // The batch's write completes only once the border chunks are saved too.
                WorldChunkIO.PendingWrite borders = chunkIO.write(partGenerated, false);
                pendingWrite = pendingWrite.thenCombine(borders.done(), (result, ignored) -> result);
            }

            if (!intoSaved.isEmpty()) {
                // A failed merge is logged; the batch's write also waits for the merge.
                CompletableFuture<Integer> merged = chunkIO.mergeIntoSaved(intoSaved)
                        .exceptionally(t -> {
                            LOGGER.warn("[PreGen] Could not merge feature edges into earlier batches", t);
                            return 0;
                        });
                pendingWrite = pendingWrite.thenCombine(merged, (result, count) -> {
                    LOGGER.debug("  [{}/{}] Merged feature edges into {} chunks of earlier batches",
                            batchIndex, totalBatches, count);
                    return result;
                });
            }
            synchronized (progressLock) {
                completedChunksCount += tile.totalChunks();
                completedBatchesCount++;
                tail.finished = true;
            }
            reportProgress();
        } finally {
            // The grid is disposed even when a step fails.
            grid.dispose();
        }

        if (releaseMemoryEachBatch && !isCancelled) {
            releaseMemory(false, batchIndex);
        }

        long batchElapsed = System.currentTimeMillis() - tail.startedAt;
        long usedMemoryMB = usedHeapMegabytes();

        log(String.format("[%d/%d] Completed Tile in %.1fs | Total: %.1f%% (%d/%d chunks) | ETA: %s | RAM: %dMB",
                batchIndex, totalBatches, batchElapsed / 1000.0, getProgressPercent(),
                completedChunksCount, getTotalWorldChunks(), getEstimatedRemainingTime(), usedMemoryMB));

        LOGGER.info("  [{}/{}] Step times: {} | {} | {}", batchIndex, totalBatches,
                stageTimes, tail.terrainDiagnostics, tail.featureDiagnostics);

        updateBossBar();
    }

    /**
     * {@link #startStage} repoints the headline counters, which
     * belong to the generation thread; a stage that may overlap it owns a local counter instead.
     */
    private Runnable startTailStage(BatchTail tail, boolean overlapped, String name, int total) {
        if (!overlapped) {
            return startStage(tail.index, tail.total, name, total);
        }
        StageProgress stage = new StageProgress(name, total);
        StageProgress previous = tail.stage;
        stage.tileChunks = tail.tile.totalChunks();
        stage.phase = previous == null ? tail.firstPhase : previous.phase + 1;
        tail.stage = stage;
        return stage.done::incrementAndGet;
    }

    private void endTailStage(BatchTail tail, boolean overlapped, StringBuilder stageTimes) {
        if (!overlapped) {
            endStage();
            return;
        }
        StageProgress stage = tail.stage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(stageTimes, stage);
        stage.done.set(stage.total);
    }

    /** The tile's core chunk positions, X-major. */
    private static long[] corePositions(ChunkBatchPlan.Tile tile) {
        int originChunkX = Math.floorDiv(tile.minBlockX(), 16);
        int originChunkZ = Math.floorDiv(tile.minBlockZ(), 16);
        long[] core = new long[tile.chunksX() * tile.chunksZ()];
        int n = 0;
        for (int dx = 0; dx < tile.chunksX(); dx++) {
            for (int dz = 0; dz < tile.chunksZ(); dz++) {
                core[n++] = class_1923.method_8331(originChunkX + dx, originChunkZ + dz);
            }
        }
        return core;
    }

    /**
     * Queues the batch's writes and returns. The previous write is awaited first, so at most one
     * write is in flight.
     */
    private void submitWrites(int batchIndex, int totalBatches,  List<WorldChunkIO.EncodedChunk> encoded, boolean showProgress) {
        // Bounds memory: at most one job's worth of encoded bytes waits for disk.
        awaitPendingWrites(showProgress);

        long submittedAt = System.nanoTime();
        List<class_1923> positions = encoded.stream().map(WorldChunkIO.EncodedChunk::pos).toList();

        WorldChunkIO.PendingWrite writes = chunkIO.write(encoded, !skipExistingChunks);
        pendingWriteResult = writes.progress();
        pendingWrite = writes.done().whenComplete((result, error) -> {
                    if (error != null) {
                        LOGGER.error("[PreGen] Saving tile {} failed", batchIndex, error);
                        return;
                    }
                    writtenChunks.addAndGet(result.written);
                    keptExistingChunks.addAndGet(result.skippedExisting);

                    // Recorded only after the write has completed.
                    PreGenSaveFile record = saveFile;
                    if (record != null) {
                        record.markDone(positions);
                        writeSaveFile();
                    }

                    log(String.format("  [%d/%d] Saved %d chunks to %d region files in %.1fs (disk %.1fs)%s",
                            batchIndex, totalBatches, result.written, result.regions,
                            (System.nanoTime() - submittedAt) / 1e9, result.ioNanos / 1e9,
                            result.skippedExisting > 0 ? ", kept " + result.skippedExisting + " the server saved meanwhile" : ""));
                });
    }

    /** Waits for the outstanding batch write, if any; a failed write stops the run. */
    private void awaitPendingWrites() {
        awaitPendingWrites(true);
    }

    private void awaitPendingWrites(boolean publishStage) {
        CompletableFuture<WorldChunkIO.WriteResult> write = pendingWrite;
        if (write == null || write.isDone()) {
            if (write != null) {
                write.join();
            }
            return;
        }

        // While waiting, the save is shown as the stage.
        String tileStage = currentStageName;
        long waitStart = System.nanoTime();
        try {
            while (true) {
                WorldChunkIO.WriteResult progress = pendingWriteResult;
                if (publishStage) {
                    currentStageName = progress == null ? "Saving to disk"
                            : String.format("Saving to disk (%d/%d chunks)",
                            progress.processed(), progress.total);
                }
                try {
                    write.get(10, TimeUnit.SECONDS);
                    return;
                } catch (TimeoutException e) {
                    // Stop waiting once the server is shutting down.
                    if (level != null
                            && !level.method_8503().method_3806()) {
                        log("[PreGen] Server is stopping; unsaved generated chunks will be generated normally later.");
                        return;
                    }

                    if (progress != null) {
                        LOGGER.debug(String.format("  Saving to disk: %d/%d chunks, %d/%d region files (%.0fs)",
                                progress.processed(), progress.total,
                                progress.regionsDone, progress.regions,
                                (System.nanoTime() - waitStart) / 1e9));
                    }
                    reportProgress();
                    updateBossBar();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    throw new IllegalStateException("Saving chunks failed", e.getCause());
                }
            }
        } finally {
            if (publishStage) {
                currentStageName = tileStage;
            }
        }
    }

    /** Waits up to two minutes for a future, turning failures into IllegalStateException. */
    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(2, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(what + " failed", e.getCause());
        }
    }

    /** Makes the named stage the headline stage; the returned callback counts one finished chunk. */
    private Runnable startStage(int batchIndex, int totalBatches, String stageName, int totalStageChunks) {
        StageProgress stage = new StageProgress(stageName, totalStageChunks);

        // A tail still running counts as done in the base; its own remaining part is subtracted
        // when the percentage is computed.
        synchronized (progressLock) {
            BatchTail tail = runningTail;
            stage.overlappedTail = tail != null && !tail.finished ? tail : null;
            stage.baseChunks = completedChunksCount + 
                            (stage.overlappedTail != null ? stage.overlappedTail.tile.totalChunks() : 0);
        }
        stage.tileChunks = this.currentTileChunks;
        stage.phase = this.currentPhase++;
        activeStage = stage;
        currentStageName = stageName;
        
        reportProgress();
        updateBossBar();
        return () -> onChunkDoneInStage(stage);
    }

    /** Counts only while the stage is still the headline stage. */
    private void onChunkDoneInStage(StageProgress stage) {
        if (activeStage != stage) {
            return;
        }
        stage.done.incrementAndGet();

        if (stage.total <= 0 || activeStage != stage) {
            return;
        }
        reportProgress();
    }

    /** Closes the headline stage and records its time. */
    private void endStage() {
        StageProgress stage = activeStage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(stageTimes, stage);

        // Show the stage as complete, whatever was counted.
        stage.done.set(stage.total);
        reportProgress();
        updateBossBar();
    }

    private static void appendStageTime(StringBuilder times, StageProgress stage) {
        times.append(times.length() == 0 ? "" : " | ")
                .append(shortStageName(stage.name)).append(' ')
                .append(String.format("%.1fs", (stage.endedAt - stage.startedAt) / 1000.0));
    }

    private static String shortStageName(String stageName) {
        int colon = stageName.indexOf(": ");
        return colon >= 0 ? stageName.substring(colon + 2) : stageName;
    }

    // Log progress every PROGRESS_LOG_INTERVAL_MS; the UI and boss bar update live.
    private String progressMessage() {
        return String.format("[Ultra Fast Pregen] Progress: %.1f%% | Speed: %.1f chunks/s | ETA: %s",
                getProgressPercent(), getChunksPerSecond(), getEstimatedRemainingTime());
    }

    private void reportProgress() {
        reportProgress(false);
    }

    private void reportProgress(boolean force) {
        // The CAS lets only one caller per interval write the progress line.
        long now = System.currentTimeMillis();
        if (force) {
            lastProgressLogAt.set(now);
        } else {
            long last = lastProgressLogAt.get();
            if (last != 0 && now - last < PROGRESS_LOG_INTERVAL_MS) {
                return;
            }
            if (!lastProgressLogAt.compareAndSet(last, now)) {
                return;
            }
        }
        log(progressMessage());
    }

    /** Reports progress every 250ms and refreshes the boss bar at most once a second. */
    private void startProgressTicker() {
        progressTicker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "PreGen-Progress");
            thread.setDaemon(true);
            return thread;
        });
        progressTicker.scheduleAtFixedRate(() -> {
            try {
                if (!isRunning || generationCompleted) {
                    return;
                }
                reportProgress();
                long now = System.currentTimeMillis();
                long last = lastBossBarAt.get();

                // CAS makes exactly one 250ms tick per second win, so the server thread
                // only receives one boss-bar task per second.
                if (now - last >= 1000 && lastBossBarAt.compareAndSet(last, now)) {
                    updateBossBar();
                }
            } catch (RuntimeException t) {
                LOGGER.warn("[PreGen] Progress report failed", t);
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }

    private void updateBossBar() {
        if (level == null) {
            return;
        }

        // There is no point queueing a second task that would read the same world state.
        if (!bossBarPending.compareAndSet(false, true)) {
            return;
        }

        level.method_8503().execute(() -> {
                    try {
                        if (!isRunning && !generationCompleted) {
                            return;
                        }
                        if (bossBar == null) {
                            bossBar = new class_3213(class_2561.method_43470("Ultra Fast Pregen"),
                                    class_1259.class_1260.field_5785, class_1259.class_1261.field_5795);
                        }
                        double percent = getProgressPercent();

                        bossBar.method_5413(
                                class_2561.method_43470(generationCompleted
                                        ? String.format("%s: done in %s",
                                        "Ultra Fast Pregen",
                                        formatDuration(getElapsedMillis()))
                                        : String.format("%s %.1f%% | %.1f chunks/s | ETA %s",
                                        "Ultra Fast Pregen",
                                        percent,
                                        getChunksPerSecond(),
                                        getEstimatedRemainingTime())));
                        bossBar.method_5408((float) Math.max(0, Math.min(1, percent / 100.0)));

                        for (class_3222 player : level.method_8503().method_3760().method_14571()) {
                            if (player.method_5687(2)) {
                                bossBar.method_14088(player);
                            } else {
                                bossBar.method_14089(player);
                            }
                        }

                    } finally {
                        bossBarPending.set(false);
                    }
                });
    }

    private void hideBossBar() {
        if (level == null) {
            return;
        }
        MinecraftServer server = level.method_8503();
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
                    server.execute(() -> {
                        if (bossBar != null) {
                            bossBar.method_14094();
                        }
                    });
                });
    }

    private void log(String msg) {
        LOGGER.info(msg);
        progressCallback.accept(msg);
    }
}
