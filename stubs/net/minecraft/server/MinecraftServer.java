// Stand-in for the host (Minecraft): the server: its thread, its levels (overworld, nether, end, each in its own
// dimension folder) and its players.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3754;
import net.minecraft.class_5218;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Queues every task on one daemon executor thread, which drops tasks handed over once it is shut
 * down, and builds its three levels in the constructor.
 */
public class MinecraftServer {
    private final Path worldDir;
    /** Tasks handed over after the server stopped are dropped. */
    private final ExecutorService serverThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "Server thread");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardPolicy());
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        addLevel("minecraft:overworld", seed, new class_3754(seed, class_2246.STONE, class_2246.GRASS, 48,
                new class_5284(new class_5309(-32, 128, 8), class_2246.STONE.method_9564())));
        addLevel("minecraft:the_nether", seed, new class_2794(seed, class_2246.NETHERRACK, class_2246.NETHERRACK, 40));
        addLevel("minecraft:the_end", seed, new class_2794(seed, class_2246.END_STONE, class_2246.END_STONE, 40));
    }

    private void addLevel(String id, long seed, class_2794 generator) {
        class_5321<class_1937> key = class_5321.of(class_7924.DIMENSION.method_29177(), id);
        levels.put(key, new class_3218(this, key, seed, generator, -2, 8));
    }

    public class_3218 overworld() {
        return levels.values().iterator().next();
    }

    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    /**
     * This stub always queues the task, unlike Minecraft, which runs it at once when called on the
     * server thread, so joining the result from the server thread here waits for ever.
     */
    public <T> CompletableFuture<T> method_5385(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, serverThread);
    }

    public boolean method_3806() {
        return running;
    }

    public class_3218 method_3847(class_5321<class_1937> dimension) {
        return levels.get(dimension);
    }

    /** The server's folder, the one holding the world. */
    public File method_3831() {
        return worldDir.getParent().toFile();
    }

    public PlayerList method_3760() {
        return players;
    }

    public Path method_27050(class_5218 folder) {
        return worldDir.resolve(folder.relativePath()).normalize();
    }

    /** Saves the held chunks, closes the region files and ends the server thread. */
    public void stop() throws IOException {
        running = false;
        method_5385(() -> {
            for (class_3218 level : levels.values()) {
                try {
                    level.close();
                } catch (IOException failure) {
                    throw new java.io.UncheckedIOException(failure);
                }
            }
            return null;
        }).join();
        serverThread.shutdown();
        try {
            serverThread.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** The players online. */
    public static final class PlayerList {
        private final List<class_3222> online = new CopyOnWriteArrayList<>();

        public List<class_3222> method_14571() {
            return online;
        }

        public void add(class_3222 player) {
            online.add(player);
        }
    }
}
