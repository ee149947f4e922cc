/*
 * Lays a square area of worldSizeBlocks per side, centred on a block position, over chunk
 * coordinates and splits it into a tilesPerAxis by tilesPerAxis grid of batches. Each Axis fixes
 * its chunk range once, in the constructor. tile asks boundaryChunk for a tile's start and end on
 * each axis, and tile i ends exactly where tile i+1 starts, so the tiles cover the range with no
 * gap or overlap.
 */
package com.example.pregen;

final class ChunkBatchPlan {
    private final Axis x;
    private final Axis z;
    private final int batchSizeBlocks;
    private final int tilesPerAxis;

    private record Axis(int minBlock, int minChunk, int maxChunkExclusive) {
        static Axis around(int centerBlock, int sizeBlocks) {
            int minBlock = centerBlock - sizeBlocks / 2;
            // floorDiv rounds negative blocks down: size 100 around 0 gives minBlock -50, minChunk
            // floorDiv(-50,16) = -4 and maxChunkExclusive floorDiv(49,16)+1 = 4, so 8 chunks.
            return new Axis(minBlock, Math.floorDiv(minBlock, 16), Math.floorDiv(minBlock + sizeBlocks - 1, 16) + 1);
        }

        int chunks() {
            return maxChunkExclusive - minChunk;
        }
    }

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks) {
        this(worldSizeBlocks, batchSizeBlocks, 0, 0);
    }

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks, int centerBlockX, int centerBlockZ) {
        if (worldSizeBlocks <= 0 || batchSizeBlocks <= 0) {
            throw new IllegalArgumentException("World and batch sizes must be positive");
        }
        this.batchSizeBlocks = batchSizeBlocks;
        x = Axis.around(centerBlockX, worldSizeBlocks);
        z = Axis.around(centerBlockZ, worldSizeBlocks);
        // Ceiling division of the side by the batch size: side 100 with batch 32 gives
        // floorDiv(99,32)+1 = 4 tiles per axis.
        tilesPerAxis = Math.floorDiv(worldSizeBlocks - 1, batchSizeBlocks) + 1;
    }

    int chunksX() {
        return x.chunks();
    }

    boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= x.minChunk() && chunkX < x.maxChunkExclusive()
                && chunkZ >= z.minChunk() && chunkZ < z.maxChunkExclusive();
    }

    int chunksZ() {
        return z.chunks();
    }

    int minBlockX() {
        return x.minBlock();
    }

    int minBlockZ() {
        return z.minBlock();
    }

    int totalChunks() {
        // multiplyExact throws ArithmeticException instead of wrapping when the product leaves int
        // range.
        return Math.multiplyExact(chunksX(), chunksZ());
    }

    int tilesPerAxis() {
        return tilesPerAxis;
    }

    int totalBatches() {
        return Math.multiplyExact(tilesPerAxis, tilesPerAxis);
    }

    Tile tile(int tileX, int tileZ) {
        if (tileX < 0 || tileX >= tilesPerAxis || tileZ < 0 || tileZ >= tilesPerAxis) {
            throw new IndexOutOfBoundsException("Tile outside generation bounds");
        }
        int minX = boundaryChunk(x, tileX);
        int minZ = boundaryChunk(z, tileZ);
        return new Tile(minX, minZ, boundaryChunk(x, tileX + 1) - minX, boundaryChunk(z, tileZ + 1) - minZ);
    }

    private int boundaryChunk(Axis axis, int boundary) {
        // Boundary tilesPerAxis would otherwise come from tilesPerAxis*batchSizeBlocks blocks,
        // which can reach past the area's edge, so it is pinned to maxChunkExclusive; in the
        // 100/32 example boundaries 0 to 4 give chunks -4, -2, 0, 2, 4.
        if (boundary == tilesPerAxis) {
            return axis.maxChunkExclusive();
        }
        return Math.floorDiv(axis.minBlock() + boundary * batchSizeBlocks, 16);
    }

    record Tile(int minChunkX, int minChunkZ, int chunksX, int chunksZ) {
        int minBlockX() {
            // Derived from the chunk start, so it is chunk-aligned and can lie below the plan's
            // own minBlockX, for example -64 against -50.
            return minChunkX * 16;
        }

        int minBlockZ() {
            return minChunkZ * 16;
        }

        int totalChunks() {
            return Math.multiplyExact(chunksX, chunksZ);
        }
    }
}
