// Stand-in for the host (Minecraft): a chunk, its sections, heightmaps, block entities and generation data.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class class_2791 {
    protected final class_1923 pos;
    protected final class_3218 level;
    protected final class_2826[] sections;
    protected final Map<class_2902.class_2903, class_2902> heightmaps = new EnumMap<>(class_2902.class_2903.class);
    protected final Map<class_2338, class_2586> blockEntities = new ConcurrentHashMap<>();
    protected final Map<class_2338, class_2487> pendingBlockEntities = new ConcurrentHashMap<>();
    protected final LongArrayList[] postProcessing;
    protected Map<String, Object> structureStarts = Map.of();
    protected Map<String, Object> structureReferences = Map.of();
    protected class_2843 upgradeData;
    protected Object blendingData;
    protected long inhabitedTime;
    protected volatile boolean unsaved;
    private class_6568 noiseChunk;

    protected class_2791(class_1923 pos, class_3218 level, class_2826[] sections, class_2843 upgradeData) {
        this.pos = pos;
        this.level = level;
        this.sections = sections;
        this.upgradeData = upgradeData;
        this.postProcessing = new LongArrayList[sections.length];
    }

    public class_1923 method_12004() {
        return pos;
    }

    public Object method_39299() {
        return blendingData;
    }

    public void method_39294(Object blending) {
        this.blendingData = blending;
    }

    public int method_32891() {
        return level.method_32891();
    }

    public int method_32890() {
        return sections.length;
    }

    public int method_31607() {
        return method_32891() << 4;
    }

    public int method_31600() {
        return (method_32891() + sections.length) << 4;
    }

    public int method_31602(int blockY) {
        return (blockY >> 4) - method_32891();
    }

    public int method_31603(int sectionY) {
        return sectionY - method_32891();
    }

    public int method_31604(int index) {
        return index + method_32891();
    }

    public class_2826 method_38259(int index) {
        return sections[index];
    }

    public class_2826[] method_12006() {
        return sections;
    }

    /** The state at chunk-local x, z and absolute y; air outside the chunk's height. */
    public class_2680 blockAt(int x, int y, int z) {
        int index = method_31602(y);
        if (index < 0 || index >= sections.length) return class_2246.field_10124.method_9564();
        return sections[index].method_12265().method_12321(x & 15, y & 15, z & 15);
    }

    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int y = pos.method_10264();
        int index = method_31602(y);
        if (index < 0 || index >= sections.length) return null;
        int x = pos.method_10263() & 15;
        int z = pos.method_10260() & 15;
        class_2680 previous = sections[index].method_12256(x, y & 15, z, state, false);
        if (previous != state) {
            synchronized (this) {
                for (class_2902 heightmap : heightmaps.values()) heightmap.method_12597(x, y, z, state);
            }
        }
        return previous;
    }

    public synchronized class_2902 method_12032(class_2902.class_2903 type) {
        return heightmaps.computeIfAbsent(type, t -> new class_2902(this, t));
    }

    public synchronized boolean method_39295(class_2902.class_2903 type) {
        return heightmaps.containsKey(type);
    }

    public synchronized Collection<Map.Entry<class_2902.class_2903, class_2902>> method_12011() {
        return Map.copyOf(heightmaps).entrySet();
    }

    public void method_12037(class_2902.class_2903 type, long[] data) {
        method_12032(type).setRaw(data);
    }

    /** Marks a position for post-processing (for instance a fluid to update). */
    public void method_12039(class_2338 pos) {
        int index = method_31602(pos.method_10264());
        if (index < 0 || index >= sections.length) return;
        synchronized (postProcessing) {
            if (postProcessing[index] == null) postProcessing[index] = new LongArrayList();
            postProcessing[index].add(class_2338.method_10064(pos.method_10263() & 15, pos.method_10264() & 15,
                    pos.method_10260() & 15));
        }
    }

    /**
     * Each entry is a position packed with class_2338.method_10064 into a long list, unlike
     * Minecraft, which keeps short-packed section-relative offsets.
     */
    public LongArrayList[] method_12012() {
        return postProcessing;
    }

    public Collection<class_2338> method_12021() {
        Set<class_2338> positions = new HashSet<>(blockEntities.keySet());
        positions.addAll(pendingBlockEntities.keySet());
        return positions;
    }

    public void method_12007(class_2586 blockEntity) {
        blockEntities.put(blockEntity.pos(), blockEntity);
    }

    public void method_12042(class_2487 tag) {
        pendingBlockEntities.put(new class_2338(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z")), tag);
    }

    public void method_12041(class_2338 pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public Map<String, Object> method_12016() {
        return structureStarts;
    }

    public void method_12034(Map<String, Object> starts) {
        this.structureStarts = starts;
    }

    public Map<String, Object> method_12179() {
        return structureReferences;
    }

    public void method_12183(Map<String, Object> references) {
        this.structureReferences = references;
    }

    public class_2843 method_12038() {
        return upgradeData;
    }

    public void method_12020(class_2843 upgradeData) {
        this.upgradeData = upgradeData;
    }

    public void method_12028(long inhabitedTime) {
        this.inhabitedTime = inhabitedTime;
    }

    /** Light sources are found again from the blocks when the chunk is next lit; nothing is kept here. */
    public void method_51522() {
    }

    public void method_12008(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public synchronized class_6568 method_38255(Function<class_2791, class_6568> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }

    /** How many blocks of each kind the chunk holds, for printing. */
    public String describe() {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (class_2826 section : sections) {
            class_2841<class_2680> states = section.method_12265();
            for (int i = 0; i < 4096; i++) {
                class_2680 state = states.method_12321(i & 15, i >> 8, (i >> 4) & 15);
                if (!state.method_26215()) counts.merge(state.toString().replace("minecraft:", ""), 1, Integer::sum);
            }
        }
        return "chunk " + pos + " holds " + counts;
    }
}
