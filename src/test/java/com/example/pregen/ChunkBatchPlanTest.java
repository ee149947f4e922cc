/*
 * Checks how ChunkBatchPlan splits a square area into square tiles. For several sizes, tile edges
 * and centres, every chunk of every tile must lie in the area and in no other tile. The number of
 * chunks found this way must equal totalChunks. A second test checks that sizes of zero or below,
 * and tile indices outside the plan, throw.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {
    @Test
    void tilesCoverTheAreaExactlyOnce() {
        // Each case is area size, tile edge, centre x and centre z, all in blocks. The cases
        // include a tile larger than the area, odd and negative centres, and a centre near the
        // world edge.
        int[][] cases = {{1000, 1000, 0, 0}, {1000, 512, 0, 0}, {2000, 512, 5000, -3000}, {3000, 1000, -7, 13},
            {1000, 10000, 8, 8}, {5000, 1500, -29990000, 17}};
        for (int[] c : cases) {
            ChunkBatchPlan plan = new ChunkBatchPlan(c[0], c[1], c[2], c[3]);
            // The area starts size / 2 blocks west of the centre. floorDiv keeps negative block
            // coordinates in the right chunk: for size 3000 and centre -7, minBlock is -1507 and
            // the last block is 1492, giving 93 - (-95) + 1 = 189 chunks.
            int minBlock = c[2] - c[0] / 2;
            assertEquals(Math.floorDiv(minBlock + c[0] - 1, 16) - Math.floorDiv(minBlock, 16) + 1, plan.chunksX());
            // Tiles per axis is the size divided by the tile edge, rounded up: 1000 and 512 give
            // 2, while 1000 and 10000 give 1.
            assertEquals((c[0] + c[1] - 1) / c[1], plan.tilesPerAxis());
            Set<Long> seen = new HashSet<>();
            for (int i = 0; i < plan.tilesPerAxis(); i++) {
                for (int j = 0; j < plan.tilesPerAxis(); j++) {
                    ChunkBatchPlan.Tile tile = plan.tile(i, j);
                    for (int x = tile.minChunkX(); x < tile.minChunkX() + tile.chunksX(); x++) {
                        for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++) {
                            // x goes in the high 32 bits and z is masked into the low 32, so a
                            // negative z cannot spill its sign into x. add returns false on a
                            // repeat, which catches a chunk that lies in two tiles.
                            assertTrue(plan.containsChunk(x, z) && seen.add(((long) x << 32) | (z & 0xFFFFFFFFL)),
                                "chunk " + x + ", " + z + " outside the area or in two tiles");
                        }
                    }
                }
            }
            // No overlap alone does not prove the tiles cover the area; equal counts show that
            // they reach every chunk.
            assertEquals(plan.totalChunks(), seen.size());
        }
    }

    @Test
    void rejectsEmptySizesAndTilesOutsideThePlan() {
        assertThrows(IllegalArgumentException.class, () -> new ChunkBatchPlan(0, 512));
        assertThrows(IllegalArgumentException.class, () -> new ChunkBatchPlan(1000, -1));
        ChunkBatchPlan plan = new ChunkBatchPlan(1000, 512);
        // With 1000 and 512 there are two tiles per axis, so index 2 is the first one past the
        // end.
        assertThrows(IndexOutOfBoundsException.class, () -> plan.tile(2, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> plan.tile(0, -1));
    }
}
