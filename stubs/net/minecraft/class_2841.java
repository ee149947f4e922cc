// Stand-in for the host (Minecraft): the 16x16x16 values of a section, as a palette and indices into it.
// A section that holds one value keeps no index array.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_2841<T> {
    private final List<T> palette = new ArrayList<>(2);
    /**
     * Every index takes a full short here. Minecraft packs indices with only as many bits as the
     * palette size needs.
     */
    private short[] indices;

    /**
     * The ids and strategy arguments are ignored in this stub. Minecraft uses them to pick the
     * palette kind and how many bits each index takes.
     */
    public class_2841(class_2248.StateIds<T> ids, T value, class_6563 strategy) {
        palette.add(value);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public synchronized T method_12321(int x, int y, int z) {
        return palette.get(indices == null ? 0 : indices[index(x, y, z)]);
    }

    public synchronized T method_16678(int x, int y, int z, T value) {
        int slot = palette.indexOf(value);
        if (indices == null) {
            if (slot == 0) return value;
            indices = new short[4096];
        }
        if (slot < 0) {
            slot = palette.size();
            palette.add(value);
        }
        int i = index(x, y, z);
        T previous = palette.get(indices[i]);
        indices[i] = (short) slot;
        return previous;
    }

    public synchronized boolean method_19526(Predicate<T> test) {
        return palette.stream().anyMatch(test);
    }

    public synchronized class_2841<T> method_39957() {
        class_2841<T> copy = new class_2841<>(null, palette.get(0), class_6563.field_34569);
        copy.palette.clear();
        copy.palette.addAll(palette);
        copy.indices = indices == null ? null : indices.clone();
        return copy;
    }

    /** Encodes a container as {@code palette} (the values) and {@code data} (four indices per long). */
    public static <T> Codec<class_2841<T>> method_44343(class_2248.StateIds<T> ids, Codec<T> valueCodec,
                                                       class_6563 strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <O> DataResult<class_2841<T>> parse(DynamicOps<O> ops, O input) {
                Map<String, O> map = ops.getMap(input).orElse(null);
                List<O> entries = map == null || !map.containsKey("palette") ? null
                        : ops.getList(map.get("palette")).orElse(null);
                if (entries == null || entries.isEmpty()) return DataResult.error("No palette in " + input);
                class_2841<T> container = new class_2841<>(ids, defaultValue, strategy);
                container.palette.clear();
                for (O entry : entries) {
                    T value = valueCodec.parse(ops, entry).result().orElse(null);
                    if (value == null) return DataResult.error("Unknown palette entry " + entry);
                    container.palette.add(value);
                }
                if (entries.size() > 1) {
                    long[] data = ops.getLongs(map.get("data")).orElse(new long[0]);
                    // This stub requires exactly 1024 longs of 16-bit indices. Minecraft's saved
                    // data packs indices at a width taken from the palette size, so real sections
                    // with a narrower width have fewer longs and fail here.
                    if (data.length != 1024) return DataResult.error("Expected 1024 data longs, found " + data.length);
                    container.indices = new short[4096];
                    for (int i = 0; i < 4096; i++) {
                        int slot = (int) (data[i >> 2] >>> ((i & 3) << 4)) & 0xFFFF;
                        if (slot >= entries.size()) return DataResult.error("Palette index " + slot + " out of range");
                        container.indices[i] = (short) slot;
                    }
                }
                return DataResult.success(container);
            }

            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, class_2841<T> container) {
                Map<String, O> map = new LinkedHashMap<>();
                synchronized (container) {
                    List<O> entries = new ArrayList<>();
                    for (T value : container.palette) entries.add(valueCodec.encodeStart(ops, value).result().orElseThrow());
                    map.put("palette", ops.createList(entries));
                    if (container.indices != null) {
                        long[] data = new long[1024];
                        for (int i = 0; i < 4096; i++) data[i >> 2] |= (long) container.indices[i] << ((i & 3) << 4);
                        map.put("data", ops.createLongs(data));
                    }
                }
                return DataResult.success(ops.createMap(map));
            }
        };
    }

    /** How a container is sized. */
    public static final class class_6563 {
        public static final class_6563 field_34569 = new class_6563();

        private class_6563() {
        }
    }
}
