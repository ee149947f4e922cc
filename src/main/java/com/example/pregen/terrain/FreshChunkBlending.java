package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2791;

/** Decides whether blending can be skipped for a chunk whose neighbourhood is freshly generated. */
public final class FreshChunkBlending {
    private FreshChunkBlending() {
    }

    /**
     * Checks that the center is the middle cache entry, every cache entry is the loaded chunk at its
     * position and has no blending data, and no loaded chunk within {@code radius} has blending data.
     */
    public static boolean canSkip(
        List<class_2791> requestedCache,
        class_1923 center,
        int radius,
        ChunkLookup loadedChunks
    ) {
        if (radius < 0 || requestedCache.isEmpty()
            || loadedChunks.get(center.field_9181, center.field_9180) != requestedCache.get(requestedCache.size() / 2)) {
            return false;
        }

        for (class_2791 cached : requestedCache) {
            class_1923 pos = cached.method_12004();
            if (loadedChunks.get(pos.field_9181, pos.field_9180) != cached || cached.method_39299() != null) {
                return false;
            }
        }

        // No loaded chunk within the radius may carry blending data.
        for (int z = center.field_9180 - radius; z <= center.field_9180 + radius; ++z) {
            for (int x = center.field_9181 - radius; x <= center.field_9181 + radius; ++x) {
                class_2791 loaded = loadedChunks.get(x, z);
                if (loaded != null && loaded.method_39299() != null) {
                    return false;
                }
            }
        }

        return true;
    }

    @FunctionalInterface
    public interface ChunkLookup {
        class_2791 get(int x, int z);
    }
}
