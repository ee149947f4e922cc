package com.example.pregen;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * {@code config/ultrafastpregen.conf} (a legacy {@code inmemory-pregen.*} file
 * is renamed on first start), a plain {@code key=value} file read fresh on every
 * {@code /pregen start}. A missing file is created or extended with every known
 * default plus a short explanation comment; unknown, malformed, or out-of-range
 * values fall back to the shipped defaults, logging a warning.
 */
final class PreGenConfig {
    static final String FILE_NAME = "ultrafastpregen.conf";
    static final java.util.List<String> LEGACY_FILE_NAMES = java.util.List.of("inmemory-pregen.conf", "inmemory-pregen.properties");
    static final int DEFAULT_BATCH_SIZE = 1000;
    static final int MIN_BATCH_SIZE = 512;
    /**
     * Lowest batch {@link #fitBatchToHeap} may shrink to, below {@link #MIN_BATCH_SIZE}
     * (which only bounds the configured value).
     */
    static final int MIN_FITTED_BATCH_SIZE = 256;
    /** Estimated heap cost of one chunk in a batch's grid, used by {@link #heapForBatch}. */
    static final long BYTES_PER_GRID_CHUNK = 300L * 1024L;
    static final int MAX_BATCH_SIZE = 10_000;
    static final int MAX_THREADS = 128;
    private static final String HEADER = "# Ultra Fast Pregen settings (key=value). Re-read on every /pregen start.\n";

    /**
     * Estimated heap a batch of {@code batchSizeBlocks} needs: its chunk grid,
     * padded by 18 chunks per side.
     */
    static long heapForBatch(int batchSizeBlocks) {
        long side = (batchSizeBlocks + 15) / 16 + 18L;
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /** Whether two batches' grids fit in {@code freeHeapBytes} at once. */
    static boolean overlapFits(int batchSizeBlocks, long freeHeapBytes) {
        return 2 * heapForBatch(batchSizeBlocks) <= freeHeapBytes;
    }

    /**
     * Shrinks {@code configured} to three quarters at a time until one batch's grid
     * fits in {@code freeHeapBytes}, never below {@link #MIN_FITTED_BATCH_SIZE}.
     */
    static int fitBatchToHeap(int configured, long freeHeapBytes) {
        int batch = configured;
        while (batch > MIN_FITTED_BATCH_SIZE && heapForBatch(batch) > freeHeapBytes) {
            batch = Math.max(MIN_FITTED_BATCH_SIZE, batch * 3 / 4);
        }
        return batch;
    }

    /**
     * Heap headroom in bytes: {@code maxMemory()} minus the heap in use. The heap in
     * use is the sum of the heap pools' usage after their last collection when the
     * collector reports it, otherwise {@code totalMemory() - freeMemory()}.
     */
    static long freeHeapBytes() {
        long inUse = 0;
        boolean collectionSeen = false;
        for (java.lang.management.MemoryPoolMXBean pool : java.lang.management.ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != java.lang.management.MemoryType.HEAP) {
                continue;
            }
            java.lang.management.MemoryUsage collection = pool.getCollectionUsage();
            if (collection != null) {
                inUse += collection.getUsed();
                collectionSeen = true;
            }
        }
        Runtime runtime = Runtime.getRuntime();
        if (!collectionSeen) {
            inUse = runtime.totalMemory() - runtime.freeMemory();
        }
        return Math.max(0L, runtime.maxMemory() - inUse);
    }

    /**
     * Terrain-stage (Stage 2) execution path:
     * <ul>
     *   <li>{@link #AUTO} (default) uses the fused path for the vanilla noise
     *       generator and Minecraft's own path when another mod changes the
     *       generator.</li>
     *   <li>{@link #FUSED} always uses the fast fused path.</li>
     *   <li>{@link #VANILLA} always uses Minecraft's own per-status path.</li>
     * </ul>
     */
    enum TerrainPipeline { AUTO, FUSED, VANILLA }

    /**
     * Ordered {@code key -> file text} template: on every load, exactly the keys a
     * file is missing are appended with their full annotated text.
     */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    static {
        SECTIONS.put("batch_size",
            """

            # batch_size: edge of one tile in blocks; one tile at a time is generated in RAM.
            #   Memory grows with the square of this value. Measured peak of live heap:
            #   750 about 1.0 GB, 1000 about 1.4 GB, 1500 about 2.4 GB (the heap also needs room
            #   for garbage: give the server at least twice that). Larger is only slightly faster.
            #   Allowed: %d..%d. Default: %d.
            batch_size=%d
            """.formatted(MIN_BATCH_SIZE, MAX_BATCH_SIZE, DEFAULT_BATCH_SIZE, DEFAULT_BATCH_SIZE));
        SECTIONS.put("threads",
            """

            # threads: generation worker threads. "max" uses every CPU core the JVM can see
            #   (on hosting panels, the plan's CPU limit). Or a number 1..%d. Default: max.
            threads=max
            """.formatted(MAX_THREADS));
        SECTIONS.put("parallel_steps",
            """

            # parallel_steps: run structure starts/references, caves (carvers) and features on all
            #   threads. Minecraft itself runs these steps one chunk at a time; set false if a
            #   world-generation mod crashes in Stage 1, 3 or 4 (slower but always safe). Default: true.
            parallel_steps=true
            """);
        SECTIONS.put("release_memory_each_batch",
            """

            # release_memory_each_batch: run a garbage collection after every batch so the finished
            #   tile's memory is returned. The server pauses briefly during it (longer with a bigger
            #   heap); set false if online players notice the stutter. Default: true.
            release_memory_each_batch=true
            """);
        SECTIONS.put("skip_existing_chunks",
            """

            # skip_existing_chunks: keep every chunk that already exists, on disk or loaded by the
            #   server (player builds, chunks from other generators, older runs), and generate only
            #   missing ones. A batch whose chunks all exist is skipped without generating it.
            #   false regenerates and overwrites every chunk in the area. Default: true.
            skip_existing_chunks=true
            """);
        SECTIONS.put("terrain_pipeline",
            """

            # terrain_pipeline: how Stage 2 (biomes, noise, surface) runs.
            #   auto    - fast fused path for the vanilla noise generator; Minecraft's own
            #             per-status path when another mod changes the generator (default)
            #   fused   - always the fast path (only if you know your mods are compatible)
            #   vanilla - always Minecraft's own path (slower, most compatible)
            terrain_pipeline=auto
            """);
    }

    final int batchSizeBlocks;
    final int threads;
    /** True when the thread count is the CPU core count (threads=max or an unusable value). */
    final boolean threadsFromCpuCount;
    final boolean parallelSteps;
    final boolean releaseMemoryEachBatch;
    final boolean skipExistingChunks;
    final TerrainPipeline terrainPipeline;

    private PreGenConfig(int batchSizeBlocks, int threads, boolean threadsFromCpuCount, boolean parallelSteps,
                         boolean releaseMemoryEachBatch, boolean skipExistingChunks, TerrainPipeline terrainPipeline) {
        this.batchSizeBlocks = batchSizeBlocks;
        this.threads = threads;
        this.threadsFromCpuCount = threadsFromCpuCount;
        this.parallelSteps = parallelSteps;
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
        this.skipExistingChunks = skipExistingChunks;
        this.terrainPipeline = terrainPipeline;
    }

    /** Loads, reconciles-and-writes {@code ultrafastpregen.conf}. Never throws. */
    static PreGenConfig load() {
        return load(PreGenMod.configDirectory, Runtime.getRuntime().availableProcessors(),
                message -> PreGenMod.LOGGER.warn("[PreGen] {}", message));
    }

    static PreGenConfig load(Path directory, int availableProcessors, Consumer<String> warn) {
        Path file = directory.resolve(FILE_NAME);
        Properties properties = new Properties();
        try {
            Files.createDirectories(directory);
            // Rename the first legacy file found, in order, while the current name is
            // still absent.
            for (String legacy : LEGACY_FILE_NAMES) {
                Path candidate = directory.resolve(legacy);
                if (Files.notExists(file) && Files.exists(candidate)) {
                    Files.move(candidate, file);
                }
            }
            if (Files.notExists(file)) {
                Files.writeString(file, HEADER, StandardCharsets.UTF_8);
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            StringBuilder missing = new StringBuilder();
            for (var section : SECTIONS.entrySet()) {
                if (!properties.containsKey(section.getKey())) {
                    missing.append(section.getValue());
                }
            }
            if (!missing.isEmpty()) {
                Files.writeString(file, missing, StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.APPEND);
            }
        } catch (IOException failure) {
            warn.accept("Could not read or update " + file + "; using defaults (" + failure + ")");
        }

        int batch = DEFAULT_BATCH_SIZE;
        String batchValue = properties.getProperty("batch_size", Integer.toString(DEFAULT_BATCH_SIZE)).trim();
        try {
            batch = Integer.parseInt(batchValue);
            if (batch < MIN_BATCH_SIZE || batch > MAX_BATCH_SIZE) {
                warn.accept("batch_size=" + batch + " in " + file + " is outside "
                    + MIN_BATCH_SIZE + ".." + MAX_BATCH_SIZE + "; using " + DEFAULT_BATCH_SIZE);
                batch = DEFAULT_BATCH_SIZE;
            }
        } catch (NumberFormatException invalid) {
            warn.accept("batch_size='" + batchValue + "' in " + file + " is not a number; using "
                + DEFAULT_BATCH_SIZE);
        }

        int cores = Math.max(1, Math.min(MAX_THREADS, availableProcessors));
        int threads = cores;
        boolean fromCpuCount = true;
        String threadValue = properties.getProperty("threads", "max").trim();
        if (!threadValue.equalsIgnoreCase("max")) {
            try {
                int parsed = Integer.parseInt(threadValue);
                if (parsed < 1 || parsed > MAX_THREADS) {
                    warn.accept("threads=" + parsed + " in " + file + " is outside 1.." + MAX_THREADS
                        + "; using max (" + cores + ")");
                } else {
                    threads = parsed;
                    fromCpuCount = false;
                }
            } catch (NumberFormatException invalid) {
                warn.accept("threads='" + threadValue + "' in " + file + " is not max or a number; using max ("
                    + cores + ")");
            }
        }

        boolean parallelSteps = readBoolean(properties, "parallel_steps", true, file, warn);
        boolean releaseMemoryEachBatch = readBoolean(properties, "release_memory_each_batch", true, file, warn);
        boolean skipExistingChunks = readBoolean(properties, "skip_existing_chunks", true, file, warn);

        String pipelineValue = properties.getProperty("terrain_pipeline", "auto").trim().toUpperCase(
            java.util.Locale.ROOT);
        TerrainPipeline pipeline;
        try {
            pipeline = TerrainPipeline.valueOf(pipelineValue);
        } catch (IllegalArgumentException unknown) {
            warn.accept("Unknown terrain_pipeline '" + pipelineValue + "' in " + file + "; using auto");
            pipeline = TerrainPipeline.AUTO;
        }
        return new PreGenConfig(batch, threads, fromCpuCount, parallelSteps, releaseMemoryEachBatch,
            skipExistingChunks, pipeline);
    }

    /** Sets one key in ultrafastpregen.conf, preserving the file's other lines. */
    static void set(Path directory, String key, String value) throws IOException {
        load(directory, 1, message -> {
        }); // ensure the file exists and carries every key
        Path file = directory.resolve(FILE_NAME);
        var lines = new java.util.ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        boolean updated = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) {
                continue;
            }
            int separator = line.length();
            for (char sep : new char[]{'=', ':', ' ', '\t'}) {
                int position = line.indexOf(sep);
                if (position >= 0 && position < separator) {
                    separator = position;
                }
            }
            if (line.substring(0, separator).equals(key)) {
                lines.set(i, key + "=" + value);
                updated = true;
            }
        }
        if (!updated) {
            lines.add(key + "=" + value);
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private static boolean readBoolean(Properties properties, String key, boolean fallback, Path file,
                                       Consumer<String> warn) {
        String value = properties.getProperty(key, Boolean.toString(fallback)).trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        warn.accept(key + "='" + value + "' in " + file + " is not true or false; using " + fallback);
        return fallback;
    }

}
