// Stand-in for the host (Minecraft): the square of chunks a generation step works in.
package net.minecraft;

import java.util.List;

public class class_3233 {
    private final List<class_2791> chunks;
    private final int side;
    private final int minX;
    private final int minZ;

    public class_3233(class_3218 level, List<class_2791> chunks, class_2806 status, int writeRadius) {
        this.chunks = chunks;
        this.side = (int) Math.round(Math.sqrt(chunks.size()));
        class_1923 first = chunks.get(0).method_12004();
        this.minX = first.field_9181;
        this.minZ = first.field_9180;
    }

    /** The region's chunk at chunk position x, z, or null outside the region. */
    public class_2791 chunkAt(int chunkX, int chunkZ) {
        int dx = chunkX - minX;
        int dz = chunkZ - minZ;
        return dx < 0 || dz < 0 || dx >= side || dz >= side ? null : chunks.get(dz * side + dx);
    }

    public class_2680 blockAt(int x, int y, int z) {
        class_2791 chunk = chunkAt(x >> 4, z >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.blockAt(x & 15, y, z & 15);
    }

    /** Places a block; outside the region's chunks nothing is placed. */
    public void setBlock(int x, int y, int z, class_2680 state) {
        class_2791 chunk = chunkAt(x >> 4, z >> 4);
        if (chunk != null) chunk.method_12010(new class_2338(x, y, z), state, false);
    }
}
