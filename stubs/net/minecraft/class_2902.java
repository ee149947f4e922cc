// Stand-in for the host (Minecraft): a heightmap, the first free Y above the highest non-air block of each
// column, kept relative to the chunk's lowest Y, four 16-bit heights per long.
package net.minecraft;

import java.util.Set;

public class class_2902 {
    private final class_2791 chunk;
    private final long[] data = new long[64];

    public class_2902(class_2791 chunk, class_2903 type) {
        this.chunk = chunk;
    }

    public long[] method_12598() {
        return data;
    }

    void setRaw(long[] raw) {
        System.arraycopy(raw, 0, data, 0, Math.min(raw.length, data.length));
    }

    /** The first free Y above the column's highest block. */
    public int height(int x, int z) {
        int i = (z << 4) | x;
        return (int) (data[i >> 2] >>> ((i & 3) << 4)) & 0xFFFF;
    }

    private void set(int x, int z, int relative) {
        int i = (z << 4) | x;
        int shift = (i & 3) << 4;
        data[i >> 2] = (data[i >> 2] & ~(0xFFFFL << shift)) | ((long) relative << shift);
    }

    /** Records a block change at chunk-local x, z; returns whether the height changed. */
    public synchronized boolean method_12597(int x, int y, int z, class_2680 state) {
        int minY = chunk.method_31607();
        int top = height(x, z) + minY;
        if (!state.method_26215()) {
            if (y >= top) {
                set(x, z, y + 1 - minY);
                return true;
            }
        } else if (y == top - 1) {
            int below = y - 1;
            while (below >= minY && chunk.blockAt(x, below, z).method_26215()) below--;
            set(x, z, below + 1 - minY);
            return true;
        }
        return false;
    }

    /** Computes the given heightmaps of a chunk from its blocks. */
    public static void method_16684(class_2791 chunk, Set<class_2903> types) {
        int minY = chunk.method_31607();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = chunk.method_31600() - 1;
                while (y >= minY && chunk.blockAt(x, y, z).method_26215()) y--;
                for (class_2903 type : types) chunk.method_12032(type).set(x, z, y + 1 - minY);
            }
        }
    }

    /** The kinds of heightmap. The first two serve world generation and are not saved with a chunk. */
    public enum class_2903 {
        field_13194("SURFACE_WG", false),
        field_13195("FLOOR_WG", false),
        SURFACE("SURFACE", true),
        FLOOR("FLOOR", true);

        private final String key;
        private final boolean saved;

        class_2903(String key, boolean saved) {
            this.key = key;
            this.saved = saved;
        }

        public String method_12605() {
            return key;
        }

        public boolean method_20454() {
            return saved;
        }
    }
}
