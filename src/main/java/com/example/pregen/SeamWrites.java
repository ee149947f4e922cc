/*
 * Holds block writes that cross chunk borders during batch generation, and decides for each target
 * chunk whether its writes are queued for a chunk still to be generated, merged into one already
 * saved, or dropped. route sorts incoming writes using two per-chunk bitmaps, handled and written,
 * which markHandled and markExisting fill. Queued writes are later drained with take and applied
 * with applyToGenerating, while saved edits go through applyToSaved. Kept final section copies
 * mirror merged writes through updateFinal, and pruneFinals drops them once a chunk and its
 * neighbours are done. All instance state is guarded by the object's monitor; the static helpers
 * touch only their arguments.
 */
package com.example.pregen;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.class_155;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2841;
import net.minecraft.class_2902;

final class SeamWrites {
    /**
     * One block change at absolute coordinates. before is the state the change expects to replace;
     * applyToSaved and updateFinal skip the write when the current state is not identical to it.
     * blockEntity, when non-null, is a tag to place at the same position.
     */
    record Write(int x, int y, int z, class_2680 before, class_2680 after, class_2487 blockEntity) {
    }

    /**
     * Codec for one section's block_states tag. Every new class_2841 built in this file gets the
     * same field_10651, field_34569 and default field_10124.method_9564(), so decoded and freshly
     * made containers share one default.
     */
    static final Codec<class_2841<class_2680>> BLOCK_STATE_CODEC = class_2841.method_44343(
        class_2248.field_10651,
        class_2680.field_24734,
        class_2841.class_6563.field_34569,
        class_2246.field_10124.method_9564()
    );

    /**
     * Volatile, so a change made by one thread is seen by other threads without taking the
     * monitor.
     */
    static volatile boolean enabled = true;
    static volatile boolean importStoredChunks = true;
    static volatile boolean joinStoredChunks = true;

    /**
     * Writes waiting for each target chunk key, in the order they will be applied. route and
     * importStored fill it, and take drains it.
     */
    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();
    /**
     * Bitmap of chunks passed to markHandled, stored as 1024-bit blocks, one per region of 32 by
     * 32 chunks (see set).
     */
    private final Map<Long, long[]> handled = new HashMap<>();
    /**
     * Same bitmap layout, for chunks whose result is saved or already existed on disk. route sends
     * writes for these back as saved edits instead of queueing them.
     */
    private final Map<Long, long[]> written = new HashMap<>();
    /**
     * Per-chunk copy of section contents and heightmap arrays. merged lists the writes that
     * updateFinal managed to apply to states.
     */
    record Final(class_2841<class_2680>[] states, Map<class_2902.class_2903, long[]> heightmaps, List<Write> merged) {
    }

    private final Map<Long, Final> finals = new HashMap<>();
    private final LongOpenHashSet storedRead = new LongOpenHashSet();
    /**
     * One value serves every kept chunk. Each keepFinal call overwrites it, and updateFinal uses
     * it to index states.
     */
    private int minSection;
    /**
     * The counters below only grow and are read through the matching getters.
     */
    private long carried;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;

    /**
     * When hasSaved is true the chunk also becomes mergeable, so later writes for it go into its
     * saved data.
     */
    synchronized void markHandled(long chunkKey, boolean hasSaved) {
        set(handled, chunkKey);
        if (hasSaved) {
            set(written, chunkKey);
        }
    }

    /**
     * A chunk already on disk counts as written without being handled, so route returns edits for
     * it instead of queueing them.
     */
    synchronized void markExisting(long chunkKey) {
        set(written, chunkKey);
        joinedExisting++;
    }

    synchronized boolean isHandled(long chunkKey) {
        return isSet(handled, chunkKey);
    }

    synchronized boolean isMergeable(long chunkKey) {
        return isSet(written, chunkKey);
    }

    synchronized boolean storedWasRead(long chunkKey) {
        return storedRead.contains(chunkKey);
    }

    synchronized void markStoredRead(long chunkKey) {
        storedRead.add(chunkKey);
    }

    synchronized void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    /**
     * An empty list returns before any queue is created, so hasPending stays false for a chunk
     * that had nothing stored.
     */
    synchronized void importStored(long chunkKey, List<Write> stored) {
        if (stored.isEmpty()) {
            return;
        }
        List<Write> queue = pending.computeIfAbsent(chunkKey, key -> new ArrayList<>());
        // Stored writes go ahead of everything already queued.
        queue.addAll(0, stored);
        importedWrites += stored.size();
    }

    /**
     * Returns an immutable copy, so a caller can read the queue without holding the monitor while
     * take or route change it.
     */
    synchronized List<Write> peek(long chunkKey) {
        List<Write> queue = pending.get(chunkKey);
        return queue == null ? List.of() : List.copyOf(queue);
    }

    synchronized boolean hasPending(long chunkKey) {
        List<Write> queue = pending.get(chunkKey);
        return queue != null && !queue.isEmpty();
    }

    /**
     * Splits writes keyed by target chunk three ways. It returns, under the same keys, only the
     * writes for written chunks; the rest are either dropped or appended to pending.
     */
    synchronized Map<Long, List<Write>> route(
        Map<Long, List<Write>> routed,
        ChunkBatchPlan plan,
        LongPredicate serverHasChunk
    ) {
        Map<Long, List<Write>> savedEdits = new HashMap<>();
        for (var entry : routed.entrySet()) {
            long key = entry.getKey();
            // A written chunk wins over every other case, and its writes also patch the kept Final
            // if one exists.
            if (isSet(written, key)) {
                savedEdits.put(key, entry.getValue());
                mergedBack += entry.getValue().size();
                updateFinal(key, entry.getValue());
                continue;
            }
            // Because && binds tighter than ||, writes are dropped when serverHasChunk accepts the
            // key, or when the chunk is both in the plan and handled. A handled chunk outside the
            // plan still gets its writes queued.
            if (
                serverHasChunk.test(key)
                    || plan.containsChunk(class_1923.method_8325(key), class_1923.method_8332(key))
                        && isSet(handled, key)
            ) {
                continue;
            }
            // Anything else waits for the chunk to be generated. Appending keeps arrival order,
            // after any imported stored writes.
            pending.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(entry.getValue());
        }
        return savedEdits;
    }

    /**
     * Snapshots a generated chunk: each section becomes a fresh writable copy and each heightmap
     * array is cloned, so later updateFinal calls change only this snapshot.
     */
    synchronized void keepFinal(long chunkKey, class_2791 generated) {
        class_2826[] source = generated.method_12006();
        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] states = (class_2841<class_2680>[]) new class_2841<?>[source.length];
        for (int i = 0; i < source.length; i++) {
            states[i] = writableCopy(source[i].method_12265());
        }

        Map<class_2902.class_2903, long[]> heightmaps = new EnumMap<>(class_2902.class_2903.class);
        for (var heightmap : generated.method_12011()) {
            heightmaps.put(heightmap.getKey(), heightmap.getValue().method_12598().clone());
        }
        finals.put(chunkKey, new Final(states, heightmaps, new ArrayList<>()));
        minSection = generated.method_32891();
    }

    /**
     * Stores an already built Final, such as one from finalFromStored, as given and without
     * copying.
     */
    synchronized void keepFinal(long chunkKey, Final kept, int minSectionY) {
        finals.put(chunkKey, kept);
        minSection = minSectionY;
    }

    /**
     * True only when the tag holds a numeric DataVersion equal to the value reached through
     * class_155.method_16673(); data of any other version is treated as having no status.
     */
    private static boolean currentVersion(class_2487 raw) {
        return raw.method_10573("DataVersion", 99)
            && raw.method_10550("DataVersion") == class_155.method_16673().method_37912().method_38494();
    }

    /**
     * Returns null for another data version or for a missing string Status, so a comparison
     * against any class_2806 constant fails in both cases.
     */
    static class_2806 storedStatus(class_2487 raw) {
        if (!currentVersion(raw) || !raw.method_10573("Status", 8)) {
            return null;
        }
        return class_2806.method_12168(raw.method_10558("Status"));
    }

    /**
     * Rebuilds a Final from a saved chunk whose status is class_2806.field_12803, with states
     * indexed from minSectionY. It returns null for any other status or when any section's
     * block_states fails to decode, so one bad section rejects the whole chunk.
     */
    static Final finalFromStored(class_2487 stored, int minSectionY, int sectionCount) {
        if (storedStatus(stored) != class_2806.field_12803) {
            return null;
        }

        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] states = (class_2841<class_2680>[]) new class_2841<?>[sectionCount];
        class_2499 sections = stored.method_10554("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            // Sections outside 0 to sectionCount - 1 are ignored. For example, with minSectionY -4
            // and sectionCount 24, a tag with Y 20 gives index 24 and is skipped.
            int index = section.method_10571("Y") - minSectionY;
            if (index < 0 || index >= sectionCount || !section.method_10573("block_states", 10)) {
                continue;
            }
            var decoded = BLOCK_STATE_CODEC.parse(class_2509.field_11560, section.method_10562("block_states"))
                .result()
                .orElse(null);
            if (decoded == null) {
                return null;
            }
            states[index] = writableCopy(decoded);
        }
        // Sections missing from the tag become fresh default containers, so updateFinal never
        // finds a null slot.
        for (int i = 0; i < sectionCount; i++) {
            if (states[i] == null) {
                states[i] = new class_2841<>(class_2248.field_10651, class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569);
            }
        }

        Map<class_2902.class_2903, long[]> heightmaps = new EnumMap<>(class_2902.class_2903.class);
        // Only heightmap types present as long arrays are copied, so this map may hold fewer
        // entries than keepFinal produces.
        class_2487 storedHeightmaps = stored.method_10562("Heightmaps");
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            if (storedHeightmaps.method_10573(type.method_12605(), 12)) {
                heightmaps.put(type, storedHeightmaps.method_10565(type.method_12605()));
            }
        }
        return new Final(states, heightmaps, new ArrayList<>());
    }

    // Every block where the stored chunk differs from a fresh generation becomes a write
    // whose `before` state is the generated one.
    static List<Write> diffStored(class_2487 stored, class_2839 plainGen) {
        // Only stored chunks with status class_2806.field_12801 are diffed; any other status or
        // version gives no writes.
        if (storedStatus(stored) != class_2806.field_12801) {
            return List.of();
        }

        int blockX = plainGen.method_12004().method_8326();
        int blockZ = plainGen.method_12004().method_8328();
        // Block entity tags are indexed by a position key built from their x, y and z, so a
        // changed block can find its tag in one lookup.
        Map<Long, class_2487> blockEntities = new HashMap<>();
        class_2499 blockEntityTags = stored.method_10554("block_entities", 10);
        for (int i = 0; i < blockEntityTags.size(); i++) {
            class_2487 tag = blockEntityTags.method_10602(i);
            blockEntities.put(class_2338.method_10064(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z")), tag);
        }

        List<Write> writes = new ArrayList<>();
        class_2826[] generated = plainGen.method_12006();
        class_2499 storedSections = stored.method_10554("sections", 10);
        for (int i = 0; i < storedSections.size(); i++) {
            class_2487 section = storedSections.method_10602(i);
            int sectionY = section.method_10571("Y");
            // The index comes from plainGen.method_31603, which matches each stored section to the
            // generated section with the same Y.
            int index = plainGen.method_31603(sectionY);
            if (index < 0 || index >= generated.length || !section.method_10573("block_states", 10)) {
                continue;
            }
            var decoded = BLOCK_STATE_CODEC.parse(class_2509.field_11560, section.method_10562("block_states"))
                .result()
                .orElse(null);
            // Unlike finalFromStored, a section that fails to decode is skipped here, and the
            // remaining sections are still diffed.
            if (decoded == null) {
                continue;
            }

            class_2841<class_2680> generatedStates = generated[index].method_12265();
            for (int ly = 0; ly < 16; ly++) {
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        class_2680 after = decoded.method_12321(lx, ly, lz);
                        class_2680 before = generatedStates.method_12321(lx, ly, lz);
                        // States are compared by identity, so only positions where the two state
                        // objects differ produce writes.
                        if (after == before) {
                            continue;
                        }
                        int x = blockX + lx;
                        // Section Y times 16 plus the local y: for section -4 and ly 3 this gives
                        // -64 + 3 = -61.
                        int y = (sectionY << 4) + ly;
                        int z = blockZ + lz;
                        // A tag is looked up only when after.method_31709() is true. blockEntity
                        // stays null otherwise, and also when no stored tag sits at that position.
                        class_2487 blockEntity = after.method_31709()
                            ? blockEntities.get(class_2338.method_10064(x, y, z))
                            : null;
                        writes.add(new Write(x, y, z, before, after, blockEntity));
                    }
                }
            }
        }
        return writes;
    }

    /**
     * Builds a new default-filled container, then copies into it every state for which
     * method_26215 is false; all other positions keep the default.
     */
    static class_2841<class_2680> writableCopy(class_2841<class_2680> source) {
        class_2841<class_2680> copy = new class_2841<>(
            class_2248.field_10651,
            class_2246.field_10124.method_9564(),
            class_2841.class_6563.field_34569
        );

        // When method_19526 finds no state with method_26215 false, the per-block loop is skipped
        // and the default copy is returned.
        if (!source.method_19526(state -> !state.method_26215())) {
            return copy;
        }
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = source.method_12321(x, y, z);
                    if (!state.method_26215()) {
                        copy.method_16678(x, y, z, state);
                    }
                }
            }
        }
        return copy;
    }

    synchronized Final finalOf(long chunkKey) {
        return finals.get(chunkKey);
    }

    /**
     * Checks the eight surrounding chunks. A neighbour counts only if the plan contains it and it
     * is not yet marked in handled.
     */
    synchronized boolean hasUnhandledNeighbor(long chunkKey, ChunkBatchPlan plan) {
        int x = class_1923.method_8325(chunkKey);
        int z = class_1923.method_8332(chunkKey);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (
                    (dx != 0 || dz != 0)
                        && plan.containsChunk(x + dx, z + dz)
                        && !isSet(handled, class_1923.method_8331(x + dx, z + dz))
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A kept Final is removed once its chunk is settled.
     */
    synchronized void pruneFinals(ChunkBatchPlan plan) {
        finals.keySet().removeIf(key -> settled(key, plan));
        // Queued writes for chunks outside the batch are dropped once no neighbour
        // inside the batch is left unhandled.
        pending.keySet().removeIf(
            key -> !plan.containsChunk(class_1923.method_8325(key), class_1923.method_8332(key))
                && !hasUnhandledNeighbor(key, plan)
        );
    }

    /**
     * A chunk is settled when it is outside the batch or handled, and no in-batch neighbour is
     * still unhandled. For a chunk on the batch edge, this means all of its in-batch neighbours
     * must be handled first.
     */
    private boolean settled(long chunkKey, ChunkBatchPlan plan) {
        boolean inBatch = plan.containsChunk(class_1923.method_8325(chunkKey), class_1923.method_8332(chunkKey));
        return (!inBatch || isSet(handled, chunkKey)) && !hasUnhandledNeighbor(chunkKey, plan);
    }

    synchronized int keptFinals() {
        return finals.size();
    }

    /**
     * Removes the queue, so each write is handed out once. The returned list is the internal one,
     * which this object no longer references.
     */
    synchronized List<Write> take(long chunkKey) {
        List<Write> writes = pending.remove(chunkKey);
        if (writes == null) {
            return List.of();
        }
        carried += writes.size();
        return writes;
    }

    synchronized long carriedForward() {
        return carried;
    }

    synchronized long mergedBack() {
        return mergedBack;
    }

    synchronized int pendingChunks() {
        return pending.size();
    }

    synchronized long joinedExisting() {
        return joinedExisting;
    }

    synchronized long importedWrites() {
        return importedWrites;
    }

    synchronized long borderChunksSaved() {
        return borderChunksSaved;
    }

    /**
     * Places each write's after state into a chunk still being generated, without checking before.
     * Writes go in list order, so a later write to the same position replaces an earlier one.
     */
    static void applyToGenerating(class_2839 chunk, List<Write> writes) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (Write write : writes) {
            pos.method_10103(write.x(), write.y(), write.z());
            chunk.method_12010(pos, write.after(), false);
            // When after.method_26227().method_15769() is false, the position is passed to
            // method_12039 as pos.method_10062(), because pos is reused for the next write.
            if (!write.after().method_26227().method_15769()) {
                chunk.method_12039(pos.method_10062());
            }
            if (write.blockEntity() != null) {
                // Both apply paths hand over write.blockEntity().method_10553() rather than the
                // record's own tag.
                chunk.method_12042(write.blockEntity().method_10553());
            }
        }
    }

    /**
     * Applies writes to a saved chunk tag in place. It returns true if at least one write matched
     * its before state; on false, nothing is written back into raw.
     */
    static boolean applyToSaved(class_2487 raw, List<Write> writes) {
        class_2499 sections = raw.method_10554("sections", 10);
        // Sections are indexed by Y. A write whose section is missing or has no block_states is
        // skipped; no section is created for it.
        Map<Integer, class_2487> sectionTags = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            sectionTags.put((int) section.method_10571("Y"), section);
        }

        Map<Integer, class_2841<class_2680>> sectionStates = new HashMap<>();
        class_2499 blockEntities = raw.method_10554("block_entities", 10);
        boolean changed = false;
        for (Write write : writes) {
            int sectionY = write.y() >> 4;
            class_2487 section = sectionTags.get(sectionY);
            if (section == null || !section.method_10573("block_states", 10)) {
                continue;
            }

            // A section that decodes is parsed once and shared by all writes into it. A failed
            // decode gives null, and that write is skipped.
            var states = sectionStates.computeIfAbsent(sectionY, key -> BLOCK_STATE_CODEC
                .parse(class_2509.field_11560, section.method_10562("block_states"))
                .result()
                .orElse(null)
            );
            if (states == null) {
                continue;
            }

            int lx = write.x() & 15;
            int ly = write.y() & 15;
            int lz = write.z() & 15;
            // A write applies only if the saved block is still its before state, so a block
            // changed since generation stays as saved.
            if (states.method_12321(lx, ly, lz) != write.before()) {
                continue;
            }

            states.method_16678(lx, ly, lz, write.after());
            // Any existing tag at the position is removed first, so after the write at most the
            // write's own tag remains there.
            removeBlockEntity(blockEntities, write.x(), write.y(), write.z());
            if (write.blockEntity() != null) {
                blockEntities.add(write.blockEntity().method_10553());
            }
            changed = true;
        }

        if (!changed) {
            return false;
        }
        // Every section decoded above is re-encoded, including sections where no write matched. If
        // encoding fails, that section keeps its old tag.
        for (var entry : sectionStates.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            BLOCK_STATE_CODEC.encodeStart(class_2509.field_11560, entry.getValue())
                .result()
                .ifPresent(tag -> sectionTags.get(entry.getKey()).method_10566("block_states", tag));
        }

        raw.method_10566("block_entities", blockEntities);
        // Heightmap types for which method_20454 is true are deleted from the tag and isLightOn is
        // cleared, so values computed before these edits are not kept.
        class_2487 heightmaps = raw.method_10562("Heightmaps");
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            if (type.method_20454()) {
                heightmaps.method_10551(type.method_12605());
            }
        }
        raw.method_10566("Heightmaps", heightmaps);
        raw.method_10556("isLightOn", false);
        return true;
    }

    /**
     * Mirrors merged-back writes into the kept Final using the same before check as applyToSaved,
     * and records each applied write in merged. A chunk with no kept Final is ignored.
     */
    private void updateFinal(long chunkKey, List<Write> writes) {
        Final kept = finals.get(chunkKey);
        if (kept == null) {
            return;
        }

        class_2841<class_2680>[] states = kept.states();
        for (Write write : writes) {
            // Uses the shared minSection: for minSection -4, a write at y -61 falls in section -4,
            // which is index 0.
            int index = (write.y() >> 4) - minSection;
            if (index < 0 || index >= states.length) {
                continue;
            }

            int lx = write.x() & 15;
            int ly = write.y() & 15;
            int lz = write.z() & 15;
            if (states[index].method_12321(lx, ly, lz) != write.before()) {
                continue;
            }
            states[index].method_16678(lx, ly, lz, write.after());
            kept.merged().add(write);
        }
    }

    private static void removeBlockEntity(class_2499 blockEntities, int x, int y, int z) {
        // Walks backwards, so removing an entry does not shift the entries still to be checked.
        for (int i = blockEntities.size() - 1; i >= 0; i--) {
            class_2487 tag = blockEntities.method_10602(i);
            if (tag.method_10550("x") == x && tag.method_10550("y") == y && tag.method_10550("z") == z) {
                blockEntities.method_10536(i);
            }
        }
    }

    /**
     * Each region of 32 by 32 chunks owns 16 longs, one bit per chunk. The region key is built
     * with class_1923.method_8331 from x >> 5 and z >> 5.
     */
    private static void set(Map<Long, long[]> table, long key) {
        int x = class_1923.method_8325(key);
        int z = class_1923.method_8332(key);
        // Example: x 37 and z -3 give region (1, -1) and bit 5 * 32 + 29 = 189, which lands in
        // word 189 >>> 6 = 2. Java uses only the low six bits of a long shift count, so 1L << 189
        // sets bit 61 of that word.
        int bit = (x & 31) * 32 + (z & 31);
        table.computeIfAbsent(class_1923.method_8331(x >> 5, z >> 5), ignored -> new long[16])[bit >>> 6] |= 1L << bit;
    }

    private static boolean isSet(Map<Long, long[]> table, long key) {
        int x = class_1923.method_8325(key);
        int z = class_1923.method_8332(key);
        long[] words = table.get(class_1923.method_8331(x >> 5, z >> 5));
        int bit = (x & 31) * 32 + (z & 31);
        // A region with no array has no bits set, so a chunk never marked always reads as not set.
        return words != null && (words[bit >>> 6] & (1L << bit)) != 0L;
    }
}
