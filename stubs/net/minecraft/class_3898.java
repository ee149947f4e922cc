// Stand-in for the host (Minecraft): the chunk map of a level: the chunks the server holds, in holders, and the
// players who see them. It holds the chunks around each player, read from the region files or generated.
package net.minecraft;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class class_3898 extends class_3977 implements ChunkMapAccessor {
    /** How many chunks around a player the player sees and the server holds. */
    public static final int VIEW_RADIUS = 2;

    private final class_3218 level;
    private final Long2ObjectLinkedOpenHashMap<class_3193> updating = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<class_3193> visible = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<class_3193> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public class_3898(class_3218 level, class_4698 worker) {
        super(worker);
        this.level = level;
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<class_3193> pregen$getPendingUnloads() {
        return pendingUnloads;
    }

    @Override
    public class_3193 pregen$getUpdatingChunk(long chunkPos) {
        return updating.get(chunkPos);
    }

    @Override
    public class_3193 pregen$getVisibleChunk(long chunkPos) {
        return visible.get(chunkPos);
    }

    /** The players of this level who see the chunk. */
    public List<class_3222> method_17210(class_1923 pos, boolean onlyOnEdge) {
        return level.method_8503().method_3760().method_14571().stream()
                .filter(player -> player.level() == level)
                .filter(player -> Math.max(Math.abs(player.chunkX() - pos.field_9181),
                        Math.abs(player.chunkZ() - pos.field_9180)) <= VIEW_RADIUS)
                .toList();
    }

    /**
     * Holds the full chunks within the view radius of a chunk (the stored copy if it is full, else a new one) and sends
     * each to the players who see it.
     */
    public void holdAround(int chunkX, int chunkZ) {
        for (int x = chunkX - VIEW_RADIUS; x <= chunkX + VIEW_RADIUS; x++) {
            for (int z = chunkZ - VIEW_RADIUS; z <= chunkZ + VIEW_RADIUS; z++) {
                long key = class_1923.method_8331(x, z);
                if (visible.containsKey(key)) continue;
                class_1923 pos = new class_1923(x, z);
                class_2791 chunk = worker.method_31738(pos).join().map(tag -> class_2852.read(level, tag)).orElse(null);
                if (!(chunk instanceof class_2818)) {
                    chunk = generate(pos);
                }
                class_3193 holder = new class_3193(chunk);
                updating.put(key, holder);
                visible.put(key, holder);
                class_2672 packet = new class_2672((class_2818) chunk, level.method_14178().method_17293(), null, null);
                method_17210(pos, false).forEach(player -> player.field_13987.method_14364(packet));
            }
        }
    }

    /** Generates a chunk on its own, status after status, without neighbours. */
    private class_2818 generate(class_1923 pos) {
        class_2839 proto = new class_2839(pos, class_2843.field_12950, level,
                level.method_30349().method_30530(class_7924.field_41236), null);
        class_3215 cache = level.method_14178();
        for (class_2806 status : class_2806.all()) {
            if (status == class_2806.field_12803) break;
            status.method_12154(Runnable::run, level, cache.method_12129(), level.method_14183(), cache.method_17293(),
                    chunk -> CompletableFuture.completedFuture(Either.left(chunk)), List.of(proto)).join();
        }
        proto.method_12308(class_2806.field_12803);
        class_2818 chunk = new class_2818(level, proto, null);
        chunk.method_12008(true);
        return chunk;
    }

    /** Hands every held chunk with unsaved changes to the IO worker. */
    public void saveAll() {
        for (class_3193 holder : visible.values()) {
            class_2791 chunk = holder.method_14010();
            if (chunk.isUnsaved()) {
                worker.store(chunk.method_12004(), class_2852.method_12410(level, chunk));
                chunk.method_12008(false);
            }
        }
    }
}
