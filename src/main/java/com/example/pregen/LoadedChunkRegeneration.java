/*
 * Overwrites chunks the server currently holds with their counterparts from an InMemoryChunkGrid.
 * The public entry points only choose which positions to touch. The private apply first waits,
 * through one server task, on a combined future from each position's holder, then replaces chunks
 * in slices of SLICE positions, one server task per slice, stopping early once
 * server.method_3806() is false. replace copies the generated chunk's sections, map entries and
 * other state into the held object in place; for a live chunk it also rebuilds derived data and
 * sends a fresh packet to the players the chunk map lists.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2672;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2821;
import net.minecraft.class_2839;
import net.minecraft.class_2902;
import net.minecraft.class_3193;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_4076;
import net.minecraft.class_6755;
import net.minecraft.class_6762;
import net.minecraft.server.MinecraftServer;

final class LoadedChunkRegeneration {
    /**
     * Sixteen positions per server task: 40 positions run as three tasks of 16, 16 and 8, with the
     * running check made before each.
     */
    private static final int SLICE = 16;
    /**
     * Applies to each await separately, not to a whole apply call.
     */
    private static final long TIMEOUT_SECONDS = 120;

    private LoadedChunkRegeneration() {
    }

    static void apply(class_3218 level, InMemoryChunkGrid grid) {
        apply(level, grid, LongSets.EMPTY_SET, false);
    }

    /**
     * @param keep positions of loaded chunks to leave untouched;
     *             {@code keepFull} additionally preserves loaded full chunks.
     */
    static void apply(class_3218 level, InMemoryChunkGrid grid, LongSet keep, boolean keepFull) {
        // Positions in keep are dropped here; keepFull is only checked later, per chunk, against
        // the object actually held.
        apply(level, Arrays.stream(grid.getCorePositions()).filter(pos -> !keep.contains(pos)).toArray(), grid, keepFull);
    }

    /** Replaces only the given loaded chunk positions with their generated counterparts. */
    static void applyLit(class_3218 level, InMemoryChunkGrid grid, LongSet replaced) {
        apply(level, replaced.toLongArray(), grid, false);
    }

    private static void apply(class_3218 level, long[] positions, InMemoryChunkGrid grid, boolean keepFull) {
        MinecraftServer server = level.method_8503();
        // The task returns a combined future instead of waiting inside it, and the caller blocks
        // on it with the second await; positions without a holder add nothing, and an empty list
        // gives an already completed allOf.
        CompletableFuture<Void> saves = await(server.method_5385(() -> {
            var map = (ChunkMapAccessor) level.method_14178().field_17254;
            List<CompletableFuture<class_2791>> pending = new ArrayList<>();
            for (long pos : positions) {
                class_3193 holder = holder(map, pos);
                if (holder != null) pending.add(holder.method_14000());
            }
            return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]));
        }), "server chunk list");
        await(saves, "pending chunk saves");
        // A stop seen between slices leaves earlier slices replaced and later ones untouched.
        for (int start = 0; start < positions.length; start += SLICE) {
            if (!server.method_3806()) return;
            // Copies for the lambda, which needs effectively final values.
            final int from = start;
            final int to = Math.min(positions.length, start + SLICE);
            await(server.method_5385(() -> {
                var map = (ChunkMapAccessor) level.method_14178().field_17254;
                for (int index = from; index < to; index++) {
                    long pos = positions[index];
                    class_3193 holder = holder(map, pos);
                    class_2791 target = holder == null ? null : holder.method_14010();
                    // keepFull is tested on the held object before any unwrapping.
                    if (keepFull && WorldChunkIO.isFull(target)) continue;
                    // A class_2821 is swapped for the object its method_12240 returns, so the
                    // change lands on that wrapped chunk.
                    if (target instanceof class_2821 imposter) target = imposter.method_12240();
                    if (target == null) continue;
                    // The grid is indexed by the chunk x and z unpacked from the long position.
                    class_2839 generated = grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos));
                    replace(level, target, generated);
                }
                return null;
            }), "loaded chunk replacement");
        }
    }

    private static <T> T await(CompletableFuture<T> future, String what) {
        // Every failure path throws IllegalStateException; an ExecutionException is unwrapped so
        // the task's own exception becomes the cause.
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", timeout);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the interrupted get cleared, so callers further up
            // still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, interrupted);
        } catch (ExecutionException failure) {
            throw new IllegalStateException(what + " failed", failure.getCause());
        }
    }

    private static class_3193 holder(ChunkMapAccessor map, long pos) {
        // Lookup order is updating, then visible, then pending unloads; the first non-null holder
        // wins, and null means none of the three has the position.
        class_3193 holder = map.pregen$getUpdatingChunk(pos);
        if (holder == null) holder = map.pregen$getVisibleChunk(pos);
        return holder != null ? holder : map.pregen$getPendingUnloads().get(pos);
    }

    /** True when all eight neighbouring chunks are loaded. */
    private static boolean neighborsLoaded(class_3218 level, class_1923 pos) {
        class_3215 chunks = level.method_14178();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                if (chunks.method_21730(pos.field_9181 + dx, pos.field_9180 + dz) == null) return false;
            }
        }
        return true;
    }

    /**
     * Requires the generated section array to be at least as long as the held one, since the copy
     * reads held's length from generated; copied sections are shared, not duplicated.
     */
    private static void replace(class_3218 level, class_2791 held, class_2839 generated) {
        class_2818 live = held instanceof class_2818 chunk ? chunk : null;
        // Iterates a copy so removing each position cannot alter the collection being walked.
        for (class_2338 pos : List.copyOf(held.method_12021())) held.method_12041(pos);
        if (live != null) live.method_38289();
        System.arraycopy(generated.method_12006(), 0, held.method_12006(), 0, held.method_12006().length);
        for (Map.Entry<class_2902.class_2903, class_2902> entry : generated.method_12011()) {
            // For a live chunk only keys in the set from class_2806.field_12803.method_12160() are
            // copied; otherwise every entry is.
            if (live != null && !class_2806.field_12803.method_12160().contains(entry.getKey())) continue;
            held.method_12037(entry.getKey(), entry.getValue().method_12598());
        }
        held.method_12034(generated.method_12016());
        held.method_12183(generated.method_12179());
        held.method_39294(null);
        held.method_12028(0L);
        System.arraycopy(generated.method_12012(), 0, held.method_12012(), 0, held.method_12012().length);
        held.method_51522();
        held.method_12020(generated.method_12038());
        if (live != null) {
            // A throwaway chunk built from generated supplies the collections copied below, while
            // live keeps its identity, so holders and players still reference the same object.
            class_2818 fresh = new class_2818(level, generated, null);
            fresh.method_20530(level.method_8510());
            live.method_20530(level.method_8510());
            class_1923 pos = live.method_12004();
            class_3341 bounds = new class_3341(pos.method_8326(), level.method_31607(), pos.method_8328(),
                    pos.method_8327(), level.method_31600() - 1, pos.method_8329());
            // Both level structures drop entries inside the chunk's full column box, from the
            // lowest y to the top minus one.
            level.method_14196().method_39380(bounds);
            level.method_14179().method_39380(bounds);
            fresh.method_12214().values().forEach(live::method_12007);
            generated.method_12316().values().forEach(live::method_12042);
            ((class_6755) (Object) fresh.method_12013()).method_39372()
                    .forEach(((class_6762) live.method_12013())::method_39363);
            ((class_6755) (Object) fresh.method_12014()).method_39372()
                    .forEach(((class_6762) live.method_12014())::method_39363);
            live.method_31713();
            // Every section of live is reported under its section position, so the whole column is
            // refreshed, not only the changed sections.
            for (int section = 0; section < live.method_12006().length; section++) {
                level.method_19494().method_19510(class_4076.method_18681(pos, live.method_31604(section)),
                        live.method_12006()[section]);
            }
            // With any neighbour missing this step is skipped for this call.
            if (neighborsLoaded(level, pos)) live.method_12221();
            // One packet is built and the same instance is sent to each player that method_17210
            // returns for this position.
            var packet = new class_2672(live, level.method_14178().method_17293(), null, null);
            level.method_14178().field_17254.method_17210(pos, false)
                    .forEach(player -> player.field_13987.method_14364(packet));
        } else {
            // A held chunk that is not live must be a class_2839, or the casts below throw
            // ClassCastException.
            generated.method_12309().values().forEach(held::method_12007);
            generated.method_12316().values().forEach(held::method_12042);
            ((class_2839) held).method_17032(level.method_14178().method_17293());
            ((class_2839) held).method_12308(class_2806.field_12803);
        }
        // Runs on both branches, after all copying.
        held.method_12008(true);
    }
}
