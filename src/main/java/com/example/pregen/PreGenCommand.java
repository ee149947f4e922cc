/*
 * Registers the /pregen command tree and routes each subcommand to a handler that stores the next
 * run's world and center, edits persistent settings, or starts, resumes, stops or reports on one
 * background pre-generation task. The static volatile fields hold that shared state across command
 * calls. The handlers that start, resume, reset or stop are synchronized on the class, so the "is
 * a task running" check and the replacement of activeTask cannot interleave between two commands.
 * Start and resume both end in the six-argument startPreGen. That method checks the area against
 * the world limit, reads the config, fits the batch size to free heap, builds a DynamicBatchPreGen
 * and runs it on a daemon thread. The task sends its progress messages back through a callback.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2181;
import net.minecraft.class_2264;
import net.minecraft.class_2265;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7157;

public class PreGenCommand {
    // Largest block coordinate that a generated area may reach.
    private static final long MAX_WORLD_COORDINATE = 29999984L;
    /**
     * Last task started. It stays set after the task finishes or is cancelled, so status keeps
     * reporting it. It is null only before the first start, which status shows as Idle.
     */
    private static volatile DynamicBatchPreGen activeTask = null;
    /**
     * Dimension key for the next start. While null, selectedLevel uses the world returned by the
     * command source's method_9225.
     */
    private static volatile class_5321<class_1937> selectedWorld = null;
    /**
     * Block coordinates of the next square's center, set by /pregen center. They start at 0, 0 and
     * are kept until changed.
     */
    private static volatile int centerX = 0;
    private static volatile int centerZ = 0;

    /**
     * Every branch ends in a handler returning 1 on success or 0 on refusal or error. The integer
     * arguments are range-checked by the parser, so setConfig only sees batch sizes within the
     * PreGenConfig bounds and thread counts from 1 to MAX_THREADS, or the literal "max".
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 buildContext, class_2170.class_5364 selection) {
        dispatcher.register(class_2170.method_9247("pregen")
                .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("start")
                .then(class_2170.method_9244("world_k", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), false))
                    // trailing "profile" keyword turns on profiling
                    .then(class_2170.method_9247("profile")
                        .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), true)))))
            // /pregen world <dimension> -- world that the next /pregen start generates in
            .then(class_2170.method_9247("world")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(class_2170.method_9244("dimension", class_2181.method_9288())
                    .executes(ctx -> setWorld(ctx.getSource(), class_2181.method_9289(ctx, "dimension")))))
            // /pregen center <x> <z> -- center of the next square (block coordinates)
            .then(class_2170.method_9247("center")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(class_2170.method_9244("position", class_2264.method_9701())
                    .executes(ctx -> setCenter(ctx.getSource(), class_2264.method_9702(ctx, "position")))))
            // /pregen resume -- continue the most recent run from the save file
            .then(class_2170.method_9247("resume")
                .executes(ctx -> resumePreGen(ctx.getSource())))
            .then(class_2170.method_9247("reset")
                .executes(ctx -> resetSaveFile(ctx.getSource())))
            .then(class_2170.method_9247("stop")
                .executes(ctx -> stopPreGen(ctx.getSource())))
            .then(class_2170.method_9247("status")
                .executes(ctx -> statusPreGen(ctx.getSource())))
            // persistent settings: written to config/ultrafastpregen.conf
            .then(class_2170.method_9247("set")
                .executes(ctx -> showConfig(ctx.getSource()))
                .then(class_2170.method_9247("batch_size")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(PreGenConfig.MIN_BATCH_SIZE, PreGenConfig.MAX_BATCH_SIZE))
                        .executes(ctx -> setConfig(ctx.getSource(), "batch_size",
                                Integer.toString(IntegerArgumentType.getInteger(ctx, "blocks"))))))
                .then(class_2170.method_9247("threads")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(class_2170.method_9247("max")
                        .executes(ctx -> setConfig(ctx.getSource(), "threads", "max")))
                    .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, PreGenConfig.MAX_THREADS))
                        .executes(ctx -> setConfig(ctx.getSource(), "threads",
                                Integer.toString(IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(class_2170.method_9247("skip_existing_chunks")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(class_2170.method_9244("keep", BoolArgumentType.bool())
                        .executes(ctx -> setConfig(ctx.getSource(), "skip_existing_chunks",
                                Boolean.toString(BoolArgumentType.getBool(ctx, "keep")))))))
        );
    }

    private static int setConfig(class_2168 source, String key, String value) {
        try {
            // The value is written before any message is sent. If writing fails, the handler
            // returns 0 and nothing else happens.
            PreGenConfig.set(PreGenMod.configDirectory, key, value);
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470("§c[PreGen] Could not write config/ultrafastpregen.conf: " + e.getMessage()));
            return 0;
        }
        // Read once into a local so the null check and isRunning act on the same task even if a
        // start replaces the field meanwhile.
        DynamicBatchPreGen running = activeTask;
        // A running task is not changed, because startPreGen reads the config only when a task is
        // created.
        String when = (running != null && running.isRunning())
                ? "the running task keeps its settings; the next /pregen start uses it"
                : "used from the next /pregen start";
        source.method_9226(() -> class_2561.method_43470("§a[PreGen] " + key + "=" + value
                + " saved in config/ultrafastpregen.conf §7(" + when + ")"), true);
        return 1;
    }

    private static int showConfig(class_2168 source) {
        // Loaded fresh on each call, so the output reflects the file as it is now, including edits
        // made outside the game.
        PreGenConfig config = PreGenConfig.load();
        // When threads come from the CPU count, both the word "max" and the resolved count are
        // shown, e.g. "max (8)".
        String threads = config.threadsFromCpuCount ? "max (" + config.threads + ")" : Integer.toString(config.threads);
        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] batch_size=%d | threads=%s | skip_existing_chunks=%b"
                        + " §7(change with /pregen set <key> <value>; config/%s)",
                config.batchSizeBlocks, threads, config.skipExistingChunks, "ultrafastpregen.conf")), false);
        return 1;
    }

    /** Starts a run of {@code worldK} kilometres at the selected world and center. */
    private static synchronized int startPreGen(class_2168 source, int worldK, boolean profile) {
        class_3218 world = selectedLevel(source);
        // Uses the center and world stored by /pregen center and /pregen world. Returns 0 without
        // starting when the world cannot be resolved.
        return world == null ? 0 : startPreGen(source, world, worldK, centerX, centerZ, profile);
    }

    /** The level the next task generates in, or null (with an error message) if it is unloaded. */
    private static class_3218 selectedLevel(class_2168 source) {
        // Read once so a concurrent setWorld cannot change the key between the lookup and the
        // error message.
        class_5321<class_1937> key = selectedWorld;
        // With a key chosen, the world is looked up by that key. Otherwise the command source's
        // own world is used.
        class_3218 world = (key != null)
                ? source.method_9211().method_3847(key)
                : source.method_9225();
        if (world == null) {
            source.method_9213(class_2561.method_43470("§c[PreGen] World " + key.method_29177()
                    + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return world;
    }

    /**
     * Continues the most recent run recorded in the level's save file, with the same size and centre.
     */
    private static synchronized int resumePreGen(class_2168 source) {
        class_3218 world = selectedLevel(source);
        if (world == null) {
            return 0;
        }
        PreGenSaveFile saved;
        try {
            // IOException and RuntimeException from loading are both reported, so a corrupt file
            // yields a chat error rather than a failed command.
            saved = PreGenSaveFile.load(world);
        } catch (IOException | RuntimeException e) {
            source.method_9213(class_2561.method_43470("§c[PreGen] Could not read the save file: " + e.getMessage()));
            return 0;
        }
        // A save file recorded under a different seed is treated the same as one with no recorded
        // run: nothing is resumed.
        if (saved.seedChanged() || !saved.hasLastRun()) {
            source.method_9213(class_2561.method_43470("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in "
                    + world.method_27983().method_29177() + ". Use /pregen start <world_k>."));
            return 0;
        }
        // A completed run is still restarted with the same parameters. The note only tells the
        // user that its tiles will be skipped.
        if (saved.lastCompleted()) {
            source.method_9226(() -> class_2561.method_43470(String.format(
                    "§7[PreGen] The last run (%dk centered on [%d, %d]) already completed; every finished tile is skipped.",
                    saved.lastWorldK(), saved.lastCenterX(), saved.lastCenterZ())), false);
        }
        // Resume always runs without profiling and ignores the stored /pregen center, using the
        // saved center instead.
        return startPreGen(source, world, saved.lastWorldK(), saved.lastCenterX(), saved.lastCenterZ(), false);
    }

    /** Deletes the save file of the selected level. */
    private static synchronized int resetSaveFile(class_2168 source) {
        class_3218 world = selectedLevel(source);
        if (world == null) {
            return 0;
        }
        DynamicBatchPreGen task = activeTask;
        // Deletion is refused while the current task reports running.
        if (task != null && task.isRunning()) {
            source.method_9213(class_2561.method_43470("§c[PreGen] Stop the running task before resetting its save file."));
            return 0;
        }
        try {
            // False means there was no file to delete, which is reported as information and still
            // returns 1.
            boolean removed = PreGenSaveFile.delete(world);
            source.method_9226(() -> class_2561.method_43470(removed
                    ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in "
                            + world.method_27983().method_29177()
                            + "; chunks that exist on disk are still kept while skip_existing_chunks=true."
                    : "§7[PreGen] " + world.method_27983().method_29177()
                            + " has no Ultra Fast Pregen save file."), true);
            return 1;
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470("§c[PreGen] Could not delete the save file: " + e.getMessage()));
            return 0;
        }
    }

    /** Shared start path for /pregen start and /pregen resume. */
    private static synchronized int startPreGen(
            class_2168 source, class_3218 world, int worldK, int x, int z, boolean profile) {
        // This check and the later assignment of activeTask happen under the class lock, so two
        // start commands cannot both pass.
        if (activeTask != null && activeTask.isRunning()) {
            source.method_9213(class_2561.method_43470("§c[PreGen] A pre-generation task is already currently running!"));
            return 0;
        }

        // Reject areas whose outer edge would reach past the world limit.
        long reach = worldK * 500L + 160L;
        // The coordinates are widened to long before Math.abs, so the sum cannot overflow int.
        if (Math.abs((long) x) + reach > MAX_WORLD_COORDINATE || Math.abs((long) z) + reach > MAX_WORLD_COORDINATE) {
            source.method_9213(class_2561.method_43470(String.format(
                "§c[PreGen] A %dk area centered on [%d, %d] reaches past the world limit of ±%d.",
                worldK, x, z, MAX_WORLD_COORDINATE)));
            return 0;
        }

        // Read the persistent settings: they may have been changed with /pregen set.
        PreGenConfig config = PreGenConfig.load();

        // Shrink the batches when the free heap is too small for the configured size.
        long freeHeap = PreGenConfig.freeHeapBytes();
        // Returns the configured size or a smaller one that fits freeHeap. Only the fitted value
        // is passed to the task.
        int fittedBatch = PreGenConfig.fitBatchToHeap(config.batchSizeBlocks, freeHeap);
        if (fittedBatch != config.batchSizeBlocks) {
            String warning = String.format(
                    "§e[PreGen] Only %.1f GB of heap is free, too little for batch_size=%d; using %d"
                            + " (a little slower). Give Minecraft more memory (-Xmx on a server, the"
                            + " launcher's memory setting in singleplayer) to use the configured size.",
                    freeHeap / (1024.0 * 1024.0 * 1024.0), config.batchSizeBlocks, fittedBatch);
            source.method_9226(() -> class_2561.method_43470(warning), true);
        }

        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] Starting generation for %dk x %dk in %s centered on [%d, %d] | Batch: %d x %d blocks | Threads: %d%s | Existing chunks: %s §7(change in config/%s)",
                worldK, worldK, world.method_27983().method_29177(), x, z, fittedBatch, fittedBatch,
                config.threads, config.threadsFromCpuCount ? " (max)" : "",
                config.skipExistingChunks ? "kept" : "overwritten",
                "ultrafastpregen.conf")), true);

        // Forward the worker thread's progress messages to the player who ran the command
        // (cross-thread -> hop onto the server thread).
        DynamicBatchPreGen task = new DynamicBatchPreGen(world, worldK, fittedBatch, config.threads, x, z,
                msg -> {
                    // The callback runs on the worker thread. Messages are forwarded only when the
                    // command source's entity is a class_3222. They are queued on the server's
                    // executor rather than sent from the worker, and are otherwise dropped.
                    if (source.method_9228() instanceof class_3222 player) {
                        source.method_9211().execute(() -> player.method_43496(class_2561.method_43470("§7" + msg)));
                    }
                });
        task.setTerrainPipeline(config.terrainPipeline);
        task.setParallelSteps(config.parallelSteps);
        task.setReleaseMemoryEachBatch(config.releaseMemoryEachBatch);
        task.setSkipExistingChunks(config.skipExistingChunks);
        // Overlapping batches stay at the task's default unless the fitted batch size would not
        // fit in free heap alongside that overlap.
        if (!PreGenConfig.overlapFits(fittedBatch, freeHeap)) {
            task.setOverlapBatches(false);
        }
        if (profile) {
            task.enableProfiling();
        }
        // Published before the thread starts, so stop and status can see the task immediately.
        activeTask = task;

        // Launch generation on a separate worker thread to avoid blocking the server thread
        Thread workerThread = new Thread(task::start, "PreGen-Worker");
        // As a daemon, the worker does not keep the JVM alive on shutdown.
        workerThread.setDaemon(true);
        workerThread.start();

        return 1;
    }

    /** Sets the world (dimension) that the next /pregen start generates in. */
    private static int setWorld(class_2168 source, class_3218 world) {
        // Only the key is stored. It is resolved again at the next start, so a world unloaded in
        // between is reported then.
        selectedWorld = world.method_27983();
        source.method_9226(() -> class_2561.method_43470("§a[PreGen] Next /pregen start generates in §f"
                + world.method_27983().method_29177() + "§a" + runningNote()), true);
        return 1;
    }

    /** Sets the block coordinates at the centre of the next square. */
    private static int setCenter(class_2168 source, class_2265 position) {
        // Takes effect only at the next start. A running task keeps its own center.
        centerX = position.comp_638();
        centerZ = position.comp_639();
        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a", position.comp_638(), position.comp_639())
                + runningNote()), true);
        return 1;
    }

    private static String runningNote() {
        // Read once for a consistent null check and isRunning call.
        DynamicBatchPreGen task = activeTask;
        return (task != null && task.isRunning()) ? " §7(the running task keeps its current settings)" : ".";
    }

    private static int showSettings(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470(settingsLine()), false);
        return 1;
    }

    private static String settingsLine() {
        // Read once so the null check and the printed name refer to the same key.
        class_5321<class_1937> key = selectedWorld;
        return String.format("§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7. "
                + "Change with /pregen world <dimension> and /pregen center <x> <z>.",
                (key != null) ? key.method_29177().toString() : "your current world", centerX, centerZ);
    }

    private static synchronized int stopPreGen(class_2168 source) {
        // A task that exists but is no longer running counts as no task.
        if (activeTask == null || !activeTask.isRunning()) {
            source.method_9213(class_2561.method_43470("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }
        // Only requests cancellation. The worker decides when to stop, and activeTask keeps
        // pointing at it afterwards.
        activeTask.cancel();
        source.method_9226(() -> class_2561.method_43470("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."), true);
        return 1;
    }

    /**
     * Not synchronized: it reads only the volatile field and the task's getters, so it does not
     * wait behind a start, resume, reset or stop.
     */
    private static int statusPreGen(class_2168 source) {
        DynamicBatchPreGen task = activeTask;
        if (task == null) {
            source.method_9226(() -> class_2561.method_43470("§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n" + settingsLine()), false);
            return 1;
        }
        // The counters are read one after another while the worker may still be advancing, so the
        // figures need not come from the same instant.
        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();

        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();

        double overallSpeed = task.getRealtimeChunksPerSecond();

        // Fetch actual JVM RAM allocations
        long totalMemoryMB = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long freeMemoryMB = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        long usedMemoryMB = totalMemoryMB - freeMemoryMB;
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        String msg = String.format(
            "§6========== [PreGen Status] ==========\n" +
            "§aOverall Progress: §e%.1f%%\n" +
            "§aCompleted Tiles: §e%d / %d\n" +
            "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n" +
            "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n" +
            "§aCurrent Tile: §f%d §7Block [%d, %d]\n" +
            "§aOverall Speed: §f%.1f chunks/s\n" +
            "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n" +
            "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n" +
            "§6=====================================",
            task.getProgressPercent(),
            completedBatches, total,
            completedChunks, totalChunks, task.getResumedChunksCount(),
            task.getWorldName(), task.getCenterX(), task.getCenterZ(),
            current, task.getCurrentMinX(), task.getCurrentMinZ(),
            overallSpeed,
            DynamicBatchPreGen.formatDuration(task.getElapsedMillis()), task.getEstimatedRemainingTime(),
            usedMemoryMB, totalMemoryMB, maxMemoryMB
        );

        source.method_9226(() -> class_2561.method_43470(msg), false);
        return 1;
    }
}
