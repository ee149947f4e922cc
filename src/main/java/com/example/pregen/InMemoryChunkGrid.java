/*
 * Builds a rectangular array of chunk objects covering a core area plus a padding ring, and drives
 * their generation layer by layer on a caller-supplied executor instead of through the server's
 * chunk map. The constructor allocates every chunk up front. executeLayer runs structures, the
 * terrain pipeline and carvers over whole windows at once. executePhased runs features and
 * lighting in stride phases, so chunks whose neighbourhoods overlap never run together. Static
 * registries (currentGrid, activeGrids) let outside code find the grid that owns a chunk list, a
 * lighting chunk or a worker-thread read. Afterwards, snapshot and diff methods collect halo
 * writes, encode methods serialize chunks, and dispose unregisters the grid, releases light data
 * on the server thread and drops all chunk storage.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2378;
import net.minecraft.class_247;
import net.minecraft.class_2487;
import net.minecraft.class_2501;
import net.minecraft.class_2507;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2841;
import net.minecraft.class_2843;
import net.minecraft.class_2902;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3233;
import net.minecraft.class_3485;
import net.minecraft.class_3532;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_5309;
import net.minecraft.class_6748;
import net.minecraft.class_7138;
import net.minecraft.class_7924;
import net.minecraft.class_8527;

/**
 * Shared across worker threads. The chunk array is filled in the constructor and cleared only by
 * dispose, after which every lookup returns null.
 */
public class InMemoryChunkGrid {
	// Chunks around the core that make up the terrain window.
	static final int TERRAIN_HALO = 1;
	// Neighborhood radius of the structure-reference pass.
	static final int STRUCTURE_REFERENCE_RANGE = 8;
	/**
	 * The grid extends 1 + 8 = 9 chunks beyond the core on every side. A terrain-window chunk sits
	 * at most one chunk outside the core, so its radius-8 reference neighbourhood ends exactly at
	 * the grid edge; getNeighborhoodCache would throw for anything wider.
	 */
	static final int PADDING = TERRAIN_HALO + STRUCTURE_REFERENCE_RANGE;
	/**
	 * Volatile so other threads see the switch. dispose clears it only while it still points at
	 * the disposing grid.
	 */
	private static volatile InMemoryChunkGrid currentGrid = null;
	/**
	 * Holds every grid passed to setCurrentGrid until that grid is disposed. A grid replaced as
	 * current stays findable by the static lookups here.
	 */
	private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

	public static InMemoryChunkGrid getCurrentGrid() {
		return currentGrid;
	}

	/**
	 * Passing null clears only the current pointer; grids already registered stay in activeGrids.
	 */
	public static void setCurrentGrid(InMemoryChunkGrid grid) {
		currentGrid = grid;
		if (grid != null) {
			activeGrids.add(grid);
		}
	}

	/** The grid whose cached chunks form {@code cache} on {@code level}, if any. */
	public static InMemoryChunkGrid owning(class_1937 level, List<class_2791> cache) {
		// Returns the first registered grid on the same level whose chunks match the cache by
		// identity. The set's iteration order is unspecified, so if two grids qualify, either may
		// be returned.
		for (InMemoryChunkGrid grid : activeGrids) {
			if (grid.level == level && grid.ownsRegionCache(cache)) {
				return grid;
			}
		}
		return null;
	}

	/** A grid-owned terrain chunk usable for lighting, or null. */
	public static class_8527 chunkForLighting(class_1937 level, int chunkX, int chunkZ, class_8527 held) {
		for (InMemoryChunkGrid grid : activeGrids) {
			// Only grids inside executeLighting (lighting true) whose terrain window contains the
			// position are considered. The first such grid decides, even when its answer is null.
			if (!grid.lighting || grid.level != level || !grid.isTerrain(chunkX, chunkZ)) continue;
			long pos = class_1923.method_8331(chunkX, chunkZ);
			// With a held chunk, the grid substitutes its own only if the position is in
			// lightReplaced. Without one, it substitutes unless the server holds the position. So
			// held and not replaced gives null, held and replaced gives the grid chunk, and not
			// held gives the grid chunk.
			boolean serverKeeps = held != null ? !grid.lightReplaced.contains(pos) : grid.lightHeld.contains(pos);
			return serverKeeps ? null : grid.getChunk(chunkX, chunkZ);
		}
		return null;
	}

	/**
	 * The pool's worker threads, so the pipeline can recognize them; each keeps its own cache of
	 * shape-fullness results.
	 */
	public static final class WorkerThread extends Thread {
		/**
		 * A direct-mapped cache indexed by identity hash. The length must stay a power of two for
		 * the mask in isShapeFullBlock to work. A colliding shape overwrites its slot. The arrays
		 * belong to one thread, so they need no locking.
		 */
		private final class_265[] fullShapeKeys = new class_265[1024];
		private final boolean[] fullShapeValues = new boolean[1024];

		public WorkerThread(Runnable task, String name) {
			super(task, name);
		}

		public boolean isShapeFullBlock(class_265 shape) {
			// The identity hash is masked to a slot, e.g. hash 0x12345 lands in slot 0x345 (837).
			// A hit requires the very same shape object in that slot.
			int index = System.identityHashCode(shape) & (fullShapeKeys.length - 1);
			if (fullShapeKeys[index] == shape) {
				return fullShapeValues[index];
			}
			// On a miss the result is computed once, then stored, replacing whatever shape held
			// the slot.
			boolean full = !class_259.method_1074(class_259.method_1077(), shape, class_247.field_16892);
			fullShapeKeys[index] = shape;
			fullShapeValues[index] = full;
			return full;
		}
	}

	/** The grid chunk when it has reached {@code status}, for reads from worker threads. */
	public static class_2791 chunkForWorker(class_1937 level, int chunkX, int chunkZ, class_2806 status) {
		// Only the pool's worker threads read grid chunks directly.
		if (!(Thread.currentThread() instanceof WorkerThread)) {
			return null;
		}
		// Tries grids on this level in turn. A grid whose chunk is missing, or for which
		// method_12165(status) is false, is skipped, and later grids are still tried.
		for (InMemoryChunkGrid grid : activeGrids) {
			if (grid.level != level) continue;
			class_2839 chunk = grid.getChunk(chunkX, chunkZ);
			if (chunk != null && chunk.method_12009().method_12165(status)) {
				return chunk;
			}
		}
		return null;
	}
	/**
	 * Replaced together by setLightOwnership and read from other threads by executeLighting and
	 * chunkForLighting. The sets are stored as passed.
	 */
	private volatile LongSet lightHeld = LongSets.EMPTY_SET;
	private volatile LongSet lightReplaced = LongSets.EMPTY_SET;
	/**
	 * Chunks created on demand outside the grid, keyed by packed position. ownsRegionCache and
	 * canSkipBlendingScan treat them as grid-owned, and dispose clears them.
	 */
	private final Map<Long, class_2839> fallbackChunks = new ConcurrentHashMap<>();
	/**
	 * LongAdders, because worker tasks add to them concurrently; the diagnostics methods read only
	 * their sums.
	 */
	private final LongAdder skippedBlendingScans = new LongAdder();
	private final LongAdder terrainSetupNanos = new LongAdder();
	private final LongAdder biomeNanos = new LongAdder();
	private final LongAdder noiseNanos = new LongAdder();
	private final LongAdder surfaceNanos = new LongAdder();
	private final LongAdder terrainChunks = new LongAdder();
	private final LongAdder encodeNanos = new LongAdder();
	private final LongAdder encodedChunks = new LongAdder();
	private final LongAdder spawnedEntities = new LongAdder();

	public class_3218 getLevel() {
		return level;
	}

	/**
	 * Unlike getChunk, this ignores dispose and still answers from the bounds afterwards.
	 */
	public boolean isInsideGrid(int chunkX, int chunkZ) {
		int gx = chunkX - gridMinChunkX;
		int gz = chunkZ - gridMinChunkZ;
		return gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ;
	}

	public boolean ownsRegionCache(List<class_2791> cache) {
		// An empty list, or a disposed grid, never counts as owned.
		if (cache.isEmpty() || chunks == null) {
			return false;
		}
		for (class_2791 chunk : cache) {
			class_1923 pos = chunk.method_12004();
			class_2791 owned = getChunk(pos.field_9181, pos.field_9180);
			if (owned == null) {
				owned = fallbackChunks.get(pos.method_8324());
			}
			// Each entry must be the identical object the grid or its fallback map holds at that
			// position; one foreign chunk makes the whole list foreign.
			if (chunk != owned) {
				return false;
			}
		}
		return true;
	}

	/** Whether the blending scan over this region can be skipped; see {@link FreshChunkBlending}. */
	public boolean canSkipBlendingScan(List<class_2791> regionCache, class_1923 center, int radius) {
		// The lookup resolves grid chunks first, then fallback chunks, and yields null where
		// neither exists. A disposed grid never skips.
		boolean fresh = chunks != null && FreshChunkBlending.canSkip(regionCache, center, radius, (x, z) -> {
			class_2791 chunk = getChunk(x, z);
			return chunk != null ? chunk : fallbackChunks.get(class_1923.method_8331(x, z));
		});
		if (fresh) {
			skippedBlendingScans.increment();
		}
		return fresh;
	}

	/** Aggregated worker time per terrain-pipeline sub-step (zero for worlds whose generator doesn't take the fused path). */
	public String getTerrainDiagnostics() {
		long count = terrainChunks.sum();
		// terrainChunks only grows on the fused path, so a zero count means the per-status chain
		// ran (or nothing ran) and per-step timings would be meaningless.
		if (count == 0) {
			return "Stage 2 used Minecraft's per-status pipeline" + " | Skipped disk blending queries: " + skippedBlendingScans.sum();
		}
		// Nanosecond totals divided by count×1e6 give milliseconds per chunk. For example,
		// 500,000,000 ns of noise over 100 chunks prints noise=5.00ms.
		double divisor = count * 1.0e6;
		return String.format(Locale.ROOT,
				"Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms | Skipped disk blending queries: %d",
				terrainSetupNanos.sum() / divisor,
				biomeNanos.sum() / divisor,
				noiseNanos.sum() / divisor,
				surfaceNanos.sum() / divisor,
				skippedBlendingScans.sum());
	}

	/** Returns the in-grid chunk at a world chunk position, or a detached fallback chunk outside the grid. */
	public class_2791 getChunkOrFallback(int worldChunkX, int worldChunkZ) {
		class_2839 c = getChunk(worldChunkX, worldChunkZ);
		if (c != null) return c;
		long key = class_1923.method_8331(worldChunkX, worldChunkZ);
		// computeIfAbsent keeps a single fallback per position even when threads race. The new
		// chunk is marked field_12803 before it becomes visible in the map.
		return fallbackChunks.computeIfAbsent(
				key,
				k -> {
					class_2839 fallback = new class_2839(
							new class_1923(worldChunkX, worldChunkZ),
							class_2843.field_12950,
							level,
							level.method_30349().method_30530(class_7924.field_41236),
							null);
					fallback.method_12308(class_2806.field_12803);
					return fallback;
				});
	}

	private final class_3218 level;
	private final class_2794 generator;
	private final class_3485 templateManager;
	private final class_3227 lightEngine;
	/**
	 * Never loads anything: the constructor makes it complete at once with the chunk it was given,
	 * as the left side of the Either.
	 */
	private final java.util.function.Function<class_2791, java.util.concurrent.CompletableFuture<Either<class_2791, class_3193.class_3724>>> fullChunkGetter;
	/**
	 * Requests the fused terrain path. That path is taken only when the generator is also a
	 * class_3754.
	 */
	private final boolean fusedTerrain;
	/**
	 * Whether vanilla's per-chunk step pipeline runs on the shared pool. When false, steps run
	 * inline on the calling thread and only chunk concurrency remains.
	 */
	private final boolean parallelSteps;
	/**
	 * Whether the FEATURES layer runs with placement parallelism. Starts equal to {@link #parallelSteps}
	 * and can only be enabled while that is set.
	 */
	private boolean parallelFeatures;

	/**
	 * Core bounds in chunk coordinates; the core is the area whose chunks are finished and saved.
	 */
	private final int coreMinChunkX, coreMinChunkZ;
	private final int coreChunksX, coreChunksZ;

	/**
	 * Grid bounds: the core widened by PADDING on every side.
	 */
	private final int gridMinChunkX, gridMinChunkZ;
	private final int gridChunksX, gridChunksZ;

	/**
	 * Indexed [worldX - gridMinChunkX][worldZ - gridMinChunkZ]. dispose sets it to null, which
	 * makes getChunk return null everywhere.
	 */
	private class_2839[][] chunks;
	/**
	 * True only while executeLighting runs, which limits chunkForLighting's substitution to that
	 * span.
	 */
	private volatile boolean lighting;

	public InMemoryChunkGrid(
			class_3218 level, int minBlockX, int minBlockZ, int coreChunksX, int coreChunksZ, boolean fusedTerrain, boolean parallelSteps) {
		this.level = level;
		this.generator = level.method_14178().method_12129();
		this.templateManager = level.method_14183();
		this.lightEngine = level.method_14178().method_17293();
		this.fullChunkGetter = c -> java.util.concurrent.CompletableFuture.completedFuture(Either.left(c));
		this.fusedTerrain = fusedTerrain;
		this.parallelSteps = parallelSteps;
		this.parallelFeatures = parallelSteps;

		// floorDiv rounds negative block coordinates down, so block -1 maps to chunk -1, where
		// plain division would give 0.
		this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
		this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
		this.coreChunksX = coreChunksX;
		this.coreChunksZ = coreChunksZ;

		this.gridMinChunkX = coreMinChunkX - PADDING;
		this.gridMinChunkZ = coreMinChunkZ - PADDING;
		// Example: a 10x10 core gives a 28x28 grid of 784 chunks.
		this.gridChunksX = this.coreChunksX + (2 * PADDING);
		this.gridChunksZ = this.coreChunksZ + (2 * PADDING);

		// Every grid chunk is allocated eagerly, so memory grows with the padded area, not just
		// the core.
		this.chunks = new class_2839[gridChunksX][gridChunksZ];
		class_2378<class_1959> biomeRegistry = level.method_30349().method_30530(class_7924.field_41236);
		for (int gx = 0; gx < gridChunksX; gx++) {
			for (int gz = 0; gz < gridChunksZ; gz++) {
				int worldChunkX = gridMinChunkX + gx;
				int worldChunkZ = gridMinChunkZ + gz;

				chunks[gx][gz] = new class_2839(
						new class_1923(worldChunkX, worldChunkZ),
						class_2843.field_12950,
						level,
						biomeRegistry,
						null);
			}
		}
	}

	/**
	 * Returns null outside the grid or after dispose; out-of-range positions never throw here.
	 */
	public class_2839 getChunk(int worldChunkX, int worldChunkZ) {
		int gx = worldChunkX - gridMinChunkX;
		int gz = worldChunkZ - gridMinChunkZ;
		if (gx < 0 || gx >= gridChunksX || gz < 0 || gz >= gridChunksZ || chunks == null) return null;
		return chunks[gx][gz];
	}

	/**
	 * Row-major with Z outer and X inner, giving (2r+1)^2 entries, e.g. 289 for radius 8. Any
	 * position outside the grid, or a disposed grid, throws, so callers must keep center ± radius
	 * inside the padding.
	 */
	public List<class_2791> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
		final int size = (2 * radius + 1) * (2 * radius + 1);
		List<class_2791> cache = new ArrayList<>(size);

		for (int cz = worldChunkZ - radius; cz <= worldChunkZ + radius; cz++) {
			for (int cx = worldChunkX - radius; cx <= worldChunkX + radius; cx++) {
				class_2839 c = getChunk(cx, cz);
				if (c != null) {
					cache.add(c);
				} else {
					throw new IllegalStateException(String.format("Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
				}
			}
		}
		return cache;
	}

	// --- Stage calculations ---
	public int getGridTotalChunks() {
		return gridChunksX * gridChunksZ;
	}

	/**
	 * The terrain window's size, with the one-chunk halo written as +2. Example: a 10x10 core
	 * gives 144.
	 */
	public int getPaddedChunksCount() {
		return (coreChunksX + 2) * (coreChunksZ + 2);
	}

	/**
	 * Matches the onChunkDone calls of the STRUCTURES layer: one start per grid chunk plus one
	 * reference per terrain-window chunk. A 10x10 core gives 784 + 144 = 928.
	 */
	public int getStructureStageChunks() {
		return getGridTotalChunks() + getPaddedChunksCount();
	}

	public int getCoreTotalChunks() {
		return coreChunksX * coreChunksZ;
	}

	/** Packed (chunkX, chunkZ) of every core chunk. */
	public long[] getCorePositions() {
		long[] positions = new long[coreChunksX * coreChunksZ];
		int index = 0;
		// X is the outer loop here, while getTerrainPositions puts Z outer; callers that depend on
		// order must not mix the two.
		for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++) {
			for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++) {
				positions[index++] = class_1923.method_8331(cx, cz);
			}
		}
		return positions;
	}

	/** Enables or disables placement parallelism for subsequent FEATURES passes. */
	public void setParallelFeatures(boolean parallel) {
		// Enabling has no effect while parallelSteps is false.
		this.parallelFeatures = parallel && this.parallelSteps;
	}

	private CompletableFuture<?> generateOnPool(
			class_2806 status, java.util.concurrent.ExecutorService workerPool, List<class_2791> cache) {
		return generateOnPool(status, workerPool, cache, parallelSteps);
	}

	/**
	 * Runs a status's generation task, either directly on the calling thread or submitted to the pool.
	 */
	private CompletableFuture<?> generateOnPool(
			class_2806 status, java.util.concurrent.ExecutorService workerPool, List<class_2791> cache, boolean parallel) {
		// Inline: the status call runs on the caller, and its own future is returned as is.
		if (!parallel) {
			return status.method_12154(workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache);
		}
		// Parallel: the call itself moves to the pool, and thenCompose flattens the nested future.
		// The result therefore completes when the status's work completes, not when the call
		// merely returned.
		return CompletableFuture.supplyAsync(
						() -> status.method_12154(workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache),
						workerPool)
				.thenCompose(java.util.function.Function.identity());
	}

	/**
	 * Generates the given layer on the worker pool and waits until every chunk of it is done.
	 * Structures run over the whole grid; terrain and carvers over the terrain window.
	 */
	public void executeLayer(ChunkLayer layer, java.util.concurrent.ExecutorService workerPool, Runnable onChunkDone) {
		if (layer == ChunkLayer.STRUCTURES) {
			// Structure starts for the whole grid first, then references for the terrain window.
			List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
			for (int gx = 0; gx < gridChunksX; gx++) {
				for (int gz = 0; gz < gridChunksZ; gz++) {
					class_2839 chunk = chunks[gx][gz];
					CompletableFuture<?> f =
							generateOnPool(class_2806.field_16423, workerPool, List.of(chunk));
					if (onChunkDone != null) {
						f = f.thenRun(onChunkDone);
					}
					futures.add(f);
				}
			}
			// Each reference cache spans radius 8 of other chunks, so all starts must finish
			// before any reference step is submitted.
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			futures.clear();
			for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
				for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
					// The window reaches one chunk past the core, and 1 + 8 equals PADDING, so
					// this cache always fits inside the grid.
					List<class_2791> cache = getNeighborhoodCache(cx, cz, STRUCTURE_REFERENCE_RANGE);
					CompletableFuture<?> f = generateOnPool(class_2806.field_16422, workerPool, cache);
					if (onChunkDone != null) {
						f = f.thenRun(onChunkDone);
					}
					futures.add(f);
				}
			}
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			// Chunks outside the terrain window never ran the reference step; mark every grid
			// chunk as having reached STRUCTURE_REFERENCES.
			for (int gx = 0; gx < gridChunksX; gx++) {
				for (int gz = 0; gz < gridChunksZ; gz++) {
					if (!chunks[gx][gz].method_12009().method_12165(class_2806.field_16422)) {
						chunks[gx][gz].method_12308(class_2806.field_16422);
					}
				}
			}
			return;
		}

		// Inclusive terrain-window bounds shared by the terrain and carver layers.
		int minX = terrainMinX(), maxX = terrainMaxX();
		int minZ = terrainMinZ(), maxZ = terrainMaxZ();

		if (layer == ChunkLayer.TERRAIN_PIPELINE) {
			// Run the terrain pipeline per chunk as one dependency chain instead of one batch per status.
			List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
			// The fused path runs only when both the flag and the generator type allow it.
			// Otherwise the else branch chains the three statuses per chunk.
			if (fusedTerrain && generator instanceof class_3754 noiseGen) {
				NoiseBasedChunkGeneratorInvoker invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
				class_7138 randomState = level.method_14178().method_41248();
				class_5138 structureManager = level.method_27056();
				class_5309 noiseSettings = noiseGen.method_41541().comp_349().comp_474();
				int sizeX = maxX - minX + 1;
				int sizeZ = maxZ - minZ + 1;
				// Both arrays are indexed relative to the window (ix = cx - minX), so the
				// dependency loop can find a neighbour's region and biome future by offset.
				TerrainRegion[][] regions = new TerrainRegion[sizeX][sizeZ];
				CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];
				// Region setup and biomes for every chunk of the window.
				for (int cz = minZ; cz <= maxZ; cz++) {
					for (int cx = minX; cx <= maxX; cx++) {
						int x = cx;
						int z = cz;
						class_2839 chunk = getChunk(x, z);
						if (chunk == null) continue;
						int ix = x - minX;
						int iz = z - minZ;
						// First stage: one pool task per window chunk that builds its region and
						// biomes, with no dependencies on other chunks.
						biomesDone[ix][iz] = CompletableFuture.runAsync(
								() -> {
									// Each fused step runs inside
									// TerrainGenerationContext.enter(). try-with-resources closes
									// the result when the block exits, including on exceptions.
									try (var ignored = TerrainGenerationContext.enter()) {
										long partStart = System.nanoTime();
										List<class_2791> regionCache =
												getNeighborhoodCache(x, z, class_2806.field_12796.method_12152());
										class_3233 region = new class_3233(
												this.level, regionCache, class_2806.field_12796, 0);
										TerrainRegion terrain = new TerrainRegion(
												region,
												class_6748.method_39342(region),
												structureManager.method_29951(region));
										// Read later by this chunk's fill task. That task always
										// waits for this chunk's own biome future, which orders
										// this write before the read.
										regions[ix][iz] = terrain;
										terrainSetupNanos.add(System.nanoTime() - partStart);

										partStart = System.nanoTime();
										invoker.callDoCreateBiomes(
												terrain.blender(),
												randomState,
												terrain.structureManager(),
												chunk);
										// Status advances only after biomes succeed; a throw
										// leaves it unchanged and fails the future.
										chunk.method_12308(class_2806.field_12794);
										biomeNanos.add(System.nanoTime() - partStart);
									}
								},
								workerPool);
					}
				}
				for (int cz = minZ; cz <= maxZ; cz++) {
					for (int cx = minX; cx <= maxX; cx++) {
						class_2839 chunk = getChunk(cx, cz);
						if (chunk == null) continue;
						int ix = cx - minX;
						int iz = cz - minZ;
						// Fill and surface wait for the biomes of the surrounding 3x3 chunks in the window.
						List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
						for (int dz = -1; dz <= 1; dz++) {
							for (int dx = -1; dx <= 1; dx++) {
								int nx = ix + dx;
								int nz = iz + dz;
								if (nx >= 0 && nz >= 0 && nx < sizeX && nz < sizeZ && biomesDone[nx][nz] != null) {
									neighbors.add(biomesDone[nx][nz]);
								}
							}
						}
						if (!biomesBeforeSurface) {
							// Only wait for the chunk's own biomes.
							neighbors.removeIf(n -> n != biomesDone[ix][iz]);
						}
						// Fill and surface run as one pool task once the chosen biome futures
						// complete. If any of them failed, this task does not run and its future
						// fails too.
						CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
								.thenRunAsync(
										() -> {
											try (var ignored = TerrainGenerationContext.enter()) {
												TerrainRegion terrain = regions[ix][iz];
												// The settings are clamped to this chunk before
												// minCellY and cellCountY are derived, and both are
												// passed to callDoFill.
												class_5309 clamped = noiseSettings.method_42368(chunk.method_39460());
												int minCellY = class_3532.method_48116(
														clamped.comp_173(), clamped.method_39545());
												int cellCountY = class_3532.method_48116(
														clamped.comp_174(), clamped.method_39545());
												long partStart = System.nanoTime();
												invoker.callDoFill(
														terrain.blender(),
														terrain.structureManager(),
														randomState,
														chunk,
														minCellY,
														cellCountY);
												// Statuses are advanced step by step, so a failure
												// in surface leaves the chunk marked at field_12804.
												chunk.method_12308(class_2806.field_12804);
												noiseNanos.add(System.nanoTime() - partStart);

												partStart = System.nanoTime();
												noiseGen.method_12110(
														terrain.region(),
														terrain.structureManager(),
														randomState,
														chunk);
												chunk.method_12308(class_2806.field_12796);
												surfaceNanos.add(System.nanoTime() - partStart);
												// Counted only after surface finishes, so
												// getTerrainDiagnostics divides by fully completed
												// chunks.
												terrainChunks.increment();
											}
										},
										workerPool);
						futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
					}
				}
			} else {
				for (int cz = minZ; cz <= maxZ; cz++) {
					for (int cx = minX; cx <= maxX; cx++) {
						// Per-status chain. All three statuses share one cache sized for
						// field_12796. The first call runs on the calling thread, and
						// parallelSteps is not consulted on this path.
						List<class_2791> cache = getNeighborhoodCache(cx, cz, class_2806.field_12796.method_12152());
						CompletableFuture<?> f = class_2806.field_12794
								.method_12154(workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache)
								.thenCompose(c -> class_2806.field_12804.method_12154(
										workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache))
								.thenCompose(c -> class_2806.field_12796.method_12154(
										workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache));
						if (onChunkDone != null) {
							f = f.thenRun(onChunkDone);
						}
						futures.add(f);
					}
				}
			}
			// A failure in any chunk resurfaces here as an exception from join, after all futures
			// have settled.
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			return;
		}

		if (layer == ChunkLayer.CARVERS) {
			List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
			for (int cz = minZ; cz <= maxZ; cz++) {
				for (int cx = minX; cx <= maxX; cx++) {
					// Carvers run on every window chunk at once; only the cache radius of
					// field_12801 bounds their reads.
					List<class_2791> cache = getNeighborhoodCache(cx, cz, class_2806.field_12801.method_12152());
					CompletableFuture<?> f =
							generateOnPool(class_2806.field_12801, workerPool, cache);
					if (onChunkDone != null) {
						f = f.thenRun(onChunkDone);
					}
					futures.add(f);
				}
			}
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			return;
		}

		// FEATURES, LIGHTING and any other layer must go through executePhased.
		throw new IllegalArgumentException(
				"Layer " + layer + " must be executed with executePhased()");
	}

	/**
	 * Half-open range: the core spans coreMin to coreMin + count - 1.
	 */
	private boolean isCore(int chunkX, int chunkZ) {
		return chunkX >= coreMinChunkX
				&& chunkX < coreMinChunkX + coreChunksX
				&& chunkZ >= coreMinChunkZ
				&& chunkZ < coreMinChunkZ + coreChunksZ;
	}

	/** Seeds a chunk with already-saved block states and heightmaps. */
	public void adoptSaved(long packed, SeamWrites.Final saved) {
		// The position must lie inside a live grid; otherwise chunk is null and the next line
		// throws.
		class_2839 chunk = getChunk(class_1923.method_8325(packed), class_1923.method_8332(packed));
		class_2826[] sections = chunk.method_12006();
		for (int i = 0; i < sections.length; i++) {
			// Each section is rebuilt from a writable copy of its saved states plus the old
			// section's method_38294 value. saved.states() must hold at least one entry per
			// section.
			sections[i] = new class_2826(SeamWrites.writableCopy(saved.states()[i]), sections[i].method_38294());
		}
		// Restore the saved heightmaps; those not saved are rebuilt from the restored blocks.
		java.util.EnumSet<class_2902.class_2903> missing = java.util.EnumSet.noneOf(class_2902.class_2903.class);
		for (class_2902.class_2903 type : class_2902.class_2903.values()) {
			long[] data = saved.heightmaps().get(type);
			if (data != null) {
				// Cloned so later heightmap updates on the chunk do not write into the saved data.
				chunk.method_12037(type, data.clone());
			} else {
				// Missing types get a fresh heightmap first. They are then recomputed together
				// from the restored blocks in a single method_16684 call.
				chunk.method_12037(type, new class_2902(chunk, type).method_12598());
				missing.add(type);
			}
		}
		if (!missing.isEmpty()) {
			class_2902.method_16684(chunk, missing);
		}
		// Apply the merged writes to the heightmaps the features status uses.
		for (SeamWrites.Write write : saved.merged()) {
			for (class_2902.class_2903 type : class_2806.field_12795.method_12160()) {
				// x & 15 turns world coordinates into chunk-local ones, e.g. x = -3 gives 13.
				chunk.method_12032(type).method_12597(write.x() & 15, write.y(), write.z() & 15, write.after());
			}
		}
		// Marked last, only after blocks and heightmaps are in place.
		chunk.method_12308(class_2806.field_12795);
	}

	boolean isCore(long packed) {
		return isCore(class_1923.method_8325(packed), class_1923.method_8332(packed));
	}

	/** Packed (chunkX, chunkZ) of the terrain window: the core plus a one-chunk halo. */
	public long[] getTerrainPositions() {
		// Same count as getPaddedChunksCount, e.g. 144 positions for a 10x10 core.
		long[] positions =
				new long[(terrainMaxX() - terrainMinX() + 1) * (terrainMaxZ() - terrainMinZ() + 1)];
		int index = 0;
		for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
			for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
				positions[index++] = class_1923.method_8331(cx, cz);
			}
		}
		return positions;
	}

	/**
	 * Stays in effect until replaced; no phase clears it.
	 */
	private LongSet featureSkip = LongSets.EMPTY_SET;

	/** Chunks skipped by the next feature phase. */
	public void setFeatureSkip(LongSet chunks) {
		this.featureSkip = chunks;
	}

	/**
	 * Serializes the given chunks in parallel on the worker pool.
	 *
	 * @param positions Packed positions to encode.
	 */
	public List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, java.util.concurrent.ExecutorService workerPool) {
		final net.minecraft.class_4486 version = net.minecraft.class_4486.field_20443;
		java.util.List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new java.util.ArrayList<>(positions.size());
		for (LongIterator it = positions.iterator(); it.hasNext(); ) {
			long packed = it.nextLong();
			// Positions must lie inside the grid; otherwise chunk is null and the task fails when
			// it runs.
			final class_2839 chunk = getChunk(class_1923.method_8325(packed), class_1923.method_8332(packed));
			futures.add(CompletableFuture.supplyAsync(() -> {
				// Unlike encodeForSaving, this neither promotes placeholder block entities nor
				// adds extra heightmaps or entities.
				class_2487 tag = net.minecraft.class_2852.method_12410(this.level, chunk);
				FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
				try (var out = new java.io.DataOutputStream(version.method_21886(framed))) {
					class_2507.method_10628(tag, out);
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(
							String.format("Failed to encode chunk [%d, %d]", chunk.method_12004().field_9181, chunk.method_12004().field_9180), e);
				}
				return new WorldChunkIO.EncodedChunk(chunk.method_12004(), framed.frame());
			}, workerPool));
		}
		List<WorldChunkIO.EncodedChunk> encoded = new java.util.ArrayList<>(futures.size());
		// Joined in submission order, so results follow the collection's iteration order. The
		// first failure rethrows from join and stops collection.
		for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
			encoded.add(future.join());
		}
		return encoded;
	}

	/**
	 * Written by snapshotHalo, then consumed and cleared by collectHaloWrites.
	 */
	private java.util.Map<Long, class_2841<class_2680>[]> haloSnapshot;

	/** Clones the block states of the terrain-window chunks, leaving out core chunks not in {@code keptCore}. */
	public void snapshotHalo(LongSet keptCore) {
		haloSnapshot = new java.util.HashMap<>();
		for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
			for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
				// Halo chunks are always included; core chunks only when kept.
				if (isCore(cx, cz) && !keptCore.contains(class_1923.method_8331(cx, cz))) {
					continue;
				}
				class_2839 chunk = getChunk(cx, cz);
				if (chunk == null) {
					continue;
				}
				class_2826[] sections = chunk.method_12006();
				@SuppressWarnings("unchecked")
				class_2841<class_2680>[] copy = new class_2841[sections.length];
				for (int i = 0; i < sections.length; i++) {
					// One container per section, in section order, so diffHalo can compare them
					// index by index.
					copy[i] = sections[i].method_12265().method_39957();
				}
				haloSnapshot.put(class_1923.method_8331(cx, cz), copy);
			}
		}
	}

	/** Diffs each snapshotted chunk against its snapshot to collect the blocks changed since. */
	public java.util.Map<Long, List<SeamWrites.Write>> collectHaloWrites(java.util.concurrent.ExecutorService workerPool) {
		java.util.Map<Long, List<SeamWrites.Write>> writes = new java.util.concurrent.ConcurrentHashMap<>();
		// Without a prior snapshot the result is simply empty.
		if (haloSnapshot == null) {
			return writes;
		}
		List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
		for (var entry : haloSnapshot.entrySet()) {
			futures.add(CompletableFuture.runAsync(() -> {
				// Each chunk is diffed in its own pool task. Only non-empty lists are stored, so a
				// missing key means the chunk did not change.
				List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
				if (!changed.isEmpty()) {
					writes.put(entry.getKey(), changed);
				}
			}, workerPool));
		}
		CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
		// The snapshot is dropped, so a second call returns an empty map until snapshotHalo runs
		// again.
		haloSnapshot = null;
		return writes;
	}

	private List<SeamWrites.Write> diffHalo(long packed, class_2841<class_2680>[] before) {
		class_2839 chunk = getChunk(class_1923.method_8325(packed), class_1923.method_8332(packed));
		// Shifting by 4 multiplies by 16, so chunk -2 starts at block -32.
		int minX = class_1923.method_8325(packed) << 4;
		int minZ = class_1923.method_8332(packed) << 4;
		class_2826[] sections = chunk.method_12006();
		List<SeamWrites.Write> writes = new ArrayList<>();
		class_2338.class_2339 pos = new class_2338.class_2339();
		for (int i = 0; i < sections.length; i++) {
			class_2841<class_2680> after = sections[i].method_12265();
			int baseY = chunk.method_31604(i) << 4;
			// Loops in y, z, x order, so writes are listed in that order within each section.
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						class_2680 now = after.method_12321(x, y, z);
						class_2680 was = before[i].method_12321(x, y, z);
						// States are compared by reference.
						if (now != was) {
							pos.method_10103(minX + x, baseY + y, minZ + z);
							// Block-entity data is captured only when the new state reports
							// method_31709, and is read from the chunk at that position.
							class_2487 blockEntity = now.method_31709() ? chunk.method_20598(pos) : null;
							writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z, was, now, blockEntity));
						}
					}
				}
			}
		}
		return writes;
	}

	// --- Terrain window: the core plus a one-chunk halo on every side. ---
	private int terrainMinX() {
		return coreMinChunkX - TERRAIN_HALO;
	}

	private int terrainMaxX() {
		return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO;
	}

	private int terrainMinZ() {
		return coreMinChunkZ - TERRAIN_HALO;
	}

	private int terrainMaxZ() {
		return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO;
	}

	/**
	 * Generates a layer whose cross-chunk writes forbid running every chunk at once. Core chunks
	 * are split into phases on a 3x3 stride for features (2x2 otherwise); chunks of one phase run
	 * concurrently and each phase completes before the next begins.
	 */
	public void executePhased(ChunkLayer layer, java.util.concurrent.ExecutorService workerPool, Runnable onChunkDone) {
		int minX = coreMinChunkX, maxX = coreMinChunkX + coreChunksX - 1;
		int minZ = coreMinChunkZ, maxZ = coreMinChunkZ + coreChunksZ - 1;

		if (layer == ChunkLayer.LIGHTING) {
			executeLighting(workerPool, onChunkDone);
			return;
		}

		// FEATURES uses a 3x3 stride (9 phases); other layers use 2x2 (4 phases).
		int spacing = layer == ChunkLayer.FEATURES ? 3 : 2;
		// The volatile field is read once, so a concurrent change cannot alter the choice midway.
		IntBinaryOperator groups = featureGroups;
		// Precedence: group scheduling first, then neighbour-ordered scheduling, then plain
		// phases.
		if (layer == ChunkLayer.FEATURES && groups != null) {
			executeFeaturesInGroups(groups, workerPool, onChunkDone);
			return;
		}
		if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
			executeFeaturesByNeighbors(workerPool, onChunkDone);
			return;
		}
		for (int phase = 0; phase < spacing * spacing; phase++) {
			List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
			for (int cz = minZ; cz <= maxZ; cz++) {
				for (int cx = minX; cx <= maxX; cx++) {
					// Chunks in one phase share both X and Z modulo spacing, so any two of them
					// are at least spacing apart on some axis.
					if (phaseOf(cx, cz, spacing) != phase) continue;
					class_2839 chunk = getChunk(cx, cz);
					if (chunk == null) continue;
					List<class_2791> cache = getNeighborhoodCache(
							cx, cz, layer == ChunkLayer.FEATURES ? class_2806.field_12795.method_12152() : class_2806.field_12805.method_12152());
					if (layer == ChunkLayer.FEATURES) {
						if (!featureSkip.contains(class_1923.method_8331(cx, cz))) {
							CompletableFuture<?> f =
									generateOnPool(class_2806.field_12795, workerPool, cache, parallelFeatures);
							if (onChunkDone != null) {
								f = f.thenRun(onChunkDone);
							}
							phaseFutures.add(f);
						}
					}
				}
			}
			// Each phase is fully joined before the next starts; a failure rethrows here and the
			// remaining phases do not run.
			CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
		}
	}

	/** Sets which positions' light the server holds and which of those are replaced. */
	public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
		this.lightHeld = heldByServer;
		this.lightReplaced = replaced;
	}

	/**
	 * Inclusive terrain-window test, used by chunkForLighting.
	 */
	private boolean isTerrain(int chunkX, int chunkZ) {
		return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
				&& chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
	}

	/**
	 * Runs lighting for the terrain window: light initialization for every lit chunk, then the
	 * LIGHT status in four phases on a 2x2 stride.
	 */
	private void executeLighting(java.util.concurrent.ExecutorService workerPool, Runnable onChunkDone) {
		List<class_2839> lit = new ArrayList<>();
		for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
			for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
				// Skip positions whose light the server holds, unless they were replaced.
				long pos = class_1923.method_8331(cx, cz);
				// Example: a held, unreplaced position is skipped; a held and replaced one is lit;
				// an unheld one is lit.
				if (!lightHeld.contains(pos) || lightReplaced.contains(pos)) {
					class_2839 chunk = getChunk(cx, cz);
					if (chunk != null) {
						lit.add(chunk);
					}
				}
			}
		}
		// Set before initialization, so chunkForLighting substitutes during init too. finally
		// resets it even if a join throws.
		this.lighting = true;
		try {
			List<CompletableFuture<?>> initFutures = new ArrayList<>(lit.size());
			for (class_2839 chunk : lit) {
				// Every lit chunk is initialized alone, and all of them finish before any LIGHT
				// step reads neighbours.
				initFutures.add(class_2806.field_44633.method_12154(
						workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, List.of(chunk)));
			}
			CompletableFuture.allOf(initFutures.toArray(new CompletableFuture[0])).join();

			for (int phase = 0; phase < 4; phase++) {
				List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
				for (class_2839 chunk : lit) {
					class_1923 pos = chunk.method_12004();
					if (phaseOf(pos.field_9181, pos.field_9180, 2) != phase) continue;
					CompletableFuture<?> f = class_2806.field_12805.method_12154(
							workerPool, level, generator, templateManager, lightEngine, fullChunkGetter,
							getNeighborhoodCache(pos.field_9181, pos.field_9180, class_2806.field_12805.method_12152()));
					// Progress counts core chunks only, even though halo chunks are lit as well.
					if (onChunkDone != null && isCore(pos.field_9181, pos.field_9180)) {
						f = f.thenRun(onChunkDone);
					}
					phaseFutures.add(f);
				}
				CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
			}
		} finally {
			this.lighting = false;
		}
	}

	/**
	 * Static and shared by every grid. While null, grouped feature scheduling is off.
	 */
	static volatile IntBinaryOperator featureGroups;

	/** Feature phases group by group in ascending id order; negative group ids are skipped. */
	private void executeFeaturesInGroups(IntBinaryOperator groups, java.util.concurrent.ExecutorService workerPool, Runnable onChunkDone) {
		// The TreeSet removes duplicates and sorts ids, so groups run in ascending order.
		java.util.TreeSet<Integer> ids = new java.util.TreeSet<>();
		for (long packed : getCorePositions()) {
			ids.add(groups.applyAsInt(class_1923.method_8325(packed), class_1923.method_8332(packed)));
		}
		for (int id : ids) {
			if (id < 0) continue;
			// Each group runs all 9 phases to completion before the next group starts. Empty
			// phases join at once.
			for (int phase = 0; phase < 9; phase++) {
				List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
				for (long packed : getCorePositions()) {
					int cx = class_1923.method_8325(packed);
					int cz = class_1923.method_8332(packed);
					if (groups.applyAsInt(cx, cz) != id || phaseOf(cx, cz, 3) != phase || featureSkip.contains(packed)) {
						continue;
					}
					CompletableFuture<?> f = generateOnPool(
							class_2806.field_12795, workerPool,
							getNeighborhoodCache(cx, cz, class_2806.field_12795.method_12152()), parallelFeatures);
					phaseFutures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
				}
				CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
			}
		}
	}

	/**
	 * Static and shared by every grid. It takes effect only together with parallelFeatures.
	 */
	static volatile boolean featuresByNeighbors = true;

	/**
	 * Starts each feature chunk as soon as the earlier-phase chunks within its 5x5 neighborhood
	 * are done, instead of waiting for whole phases. Phase order still orders every conflict.
	 */
	private void executeFeaturesByNeighbors(java.util.concurrent.ExecutorService workerPool, Runnable onChunkDone) {
		final int spacing = 3;
		long stageStart = System.nanoTime();
		// Indexed relative to the core. Workers write it, and featureStats reads it after the
		// final join, which orders those writes before the reads.
		long[][] took = new long[coreChunksX][coreChunksZ];
		CompletableFuture<?>[][] done = new CompletableFuture[coreChunksX][coreChunksZ];
		List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);
		// Chunks are visited in phase order, so every earlier-phase neighbour's future already
		// exists when a chunk builds its dependency list.
		for (int phase = 0; phase < spacing * spacing; phase++) {
			for (int z = 0; z < coreChunksZ; z++) {
				for (int x = 0; x < coreChunksX; x++) {
					int cx = coreMinChunkX + x;
					int cz = coreMinChunkZ + z;
					if (phaseOf(cx, cz, spacing) != phase) continue;
					if (getChunk(cx, cz) == null) continue;
					if (featureSkip.contains(class_1923.method_8331(cx, cz))) {
						// A skipped chunk gets an already-completed future, so its dependents do
						// not wait on it.
						done[x][z] = java.util.concurrent.CompletableFuture.completedFuture(null);
						continue;
					}
					List<CompletableFuture<?>> before = new ArrayList<>(16);
					for (int dz = -2; dz <= 2; dz++) {
						for (int dx = -2; dx <= 2; dx++) {
							int nx = x + dx, nz = z + dz;
							// Only core neighbours are tracked; halo chunks have no futures here.
							if (nx < 0 || nz < 0 || nx >= coreChunksX || nz >= coreChunksZ) continue;
							// A different chunk of the same phase is at least 3 away on some axis,
							// so within radius 2 only earlier phases can conflict.
							if (phaseOf(cx + dx, cz + dz, spacing) < phase && done[nx][nz] != null) {
								before.add(done[nx][nz]);
							}
						}
					}
					List<class_2791> cache = getNeighborhoodCache(cx, cz, class_2806.field_12795.method_12152());
					final int ix = x, iz = z;
					CompletableFuture<?> f = CompletableFuture.allOf(before.toArray(new CompletableFuture[0]))
							.thenApplyAsync(ignored -> {
								long started = System.nanoTime();
								try {
									return class_2806.field_12795.method_12154(
											workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache);
								} finally {
									took[ix][iz] = System.nanoTime() - started;
								}
							}, workerPool)
							.thenCompose(Function.identity());
					done[x][z] = f;
					all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
				}
			}
		}
		CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
		// Replaces the previous report only after a neighbour-ordered run completes.
		featureDiagnostics = featureStats(took, stageStart, spacing);
	}

	/**
	 * Empty until a neighbour-ordered feature run completes.
	 */
	private volatile String featureDiagnostics = "";

	/** Scheduler stats from the last neighbor-ordered feature phase; empty if none ran. */
	public String getFeatureDiagnostics() {
		return featureDiagnostics;
	}

	private String featureStats(long[][] took, long stageStart, int spacing) {
		double wall = (System.nanoTime() - stageStart) / 1e9;
		long busy = 0;
		long slowest = 0;
		class_1923 slowestPos = null;
		// Counterfactual finish times under the same dependency rule but unlimited workers:
		// the longest chunk chain bounds what worker count alone cannot fix.
		long[][] finish = new long[coreChunksX][coreChunksZ];
		long longest = 0;
		// Replays the same phase order and radius-2 dependency rule with measured durations, so
		// each chunk starts when its slowest earlier-phase neighbour finishes.
		for (int phase = 0; phase < spacing * spacing; phase++) {
			for (int z = 0; z < coreChunksZ; z++) {
				for (int x = 0; x < coreChunksX; x++) {
					int cx = coreMinChunkX + x;
					int cz = coreMinChunkZ + z;
					if (phaseOf(cx, cz, spacing) != phase) continue;
					long start = 0;
					for (int dz = -2; dz <= 2; dz++) {
						for (int dx = -2; dx <= 2; dx++) {
							int nx = x + dx, nz = z + dz;
							if (nx < 0 || nz < 0 || nx >= coreChunksX || nz >= coreChunksZ) continue;
							if (phaseOf(cx + dx, cz + dz, spacing) < phase) {
								start = Math.max(start, finish[nx][nz]);
							}
						}
					}
					// Example: chunk A in phase 0 takes 2s and an adjacent chunk B in phase 1
					// takes 3s. B finishes at 5s, so the run cannot beat 5s however many workers
					// there are.
					finish[x][z] = start + took[x][z];
					longest = Math.max(longest, finish[x][z]);
					busy += took[x][z];
					if (took[x][z] > slowest) {
						slowest = took[x][z];
						slowestPos = new class_1923(cx, cz);
					}
				}
			}
		}
		// Clamped to at least 1 so the busy percentage never divides by zero threads.
		int threads = Math.max(1, workerThreads);
		return String.format(Locale.ROOT,
				"features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
				busy / 1e9 / (wall * threads) * 100.0, threads, longest / 1e9, slowest / 1e9, slowestPos);
	}

	/**
	 * Used only to scale the busy percentage in featureStats.
	 */
	private int workerThreads = Runtime.getRuntime().availableProcessors();

	public void setWorkerThreads(int threads) {
		this.workerThreads = threads;
	}

	/** Whether fill waits for the biomes of all 3x3 neighbors; when off, only for the chunk's own biomes. */
	static volatile boolean biomesBeforeSurface =
			Boolean.parseBoolean(System.getProperty("fastpregen.biomesBeforeSurface", "true"));

	/**
	 * One chunk's region and the two objects built from it, created in the biome stage and reused
	 * by fill and surface.
	 */
	private record TerrainRegion(class_3233 region, class_6748 blender, class_5138 structureManager) {
	}

	/** Phase index of a chunk on a {@code spacing} x {@code spacing} stride. */
	static int phaseOf(int chunkX, int chunkZ, int spacing) {
		// floorMod keeps negative coordinates in range, so results run from 0 to spacing² - 1.
		// Example: (-1, 4) with spacing 3 gives 2 + 3·1 = 5.
		return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
	}

	/**
	 * Runs the spawn status over the core chunks not in {@code skip} and counts the entities spawned.
	 */
	public void executeSpawn(java.util.concurrent.ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {

		List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
		for (long packed : getCorePositions()) {
			if (skip.contains(packed)) continue;
			class_2839 chunk = getChunk(class_1923.method_8325(packed), class_1923.method_8332(packed));
			// Each chunk runs alone with a single-element cache, started on the calling thread
			// rather than through generateOnPool.
			CompletableFuture<?> f = class_2806.field_12786
					.method_12154(workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, List.of(chunk))
					.thenRun(() -> spawnedEntities.add(chunk.method_12295().size()));
			if (onChunkDone != null) {
				f = f.thenRun(onChunkDone);
			}
			futures.add(f);
		}
		CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
	}

	/** Entities spawned by the spawn layer. */
	public long getSpawnedEntities() {
		return spawnedEntities.sum();
	}

	/**
	 * Encodes the core chunks not in {@code skip} for saving, in parallel on the worker pool.
	 * Blocks until every selected chunk has been encoded.
	 */
	public List<WorldChunkIO.EncodedChunk> encodeForSaving(java.util.concurrent.ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
		final net.minecraft.class_4486 version = net.minecraft.class_4486.field_20443;

		List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());

		for (long packed : getCorePositions()) {
			if (skip.contains(packed)) continue;
			class_2839 chunk = getChunk(class_1923.method_8325(packed), class_1923.method_8332(packed));
			// Marked on the calling thread before its encode task is submitted.
			chunk.method_12308(class_2806.field_12803);
			futures.add(CompletableFuture.supplyAsync(() -> {
				long encodeStart = System.nanoTime();
				// Turn placeholder block entities into real ones before serializing.
				promoteDummyBlockEntities(chunk);
				class_2487 compoundTag = net.minecraft.class_2852.method_12410(this.level, chunk);
				// Also store the heightmap types the serializer leaves out.
				class_2487 heightmaps = compoundTag.method_10562("Heightmaps");
				// Only types whose method_20454 is false are added here.
				for (Map.Entry<class_2902.class_2903, class_2902> entry : chunk.method_12011()) {
					if (!entry.getKey().method_20454()) {
						heightmaps.method_10566(entry.getKey().method_12605(), new class_2501(entry.getValue().method_12598()));
					}
				}
				compoundTag.method_10566("Heightmaps", heightmaps);

				// Store the chunk's pending entities.
				if (!chunk.method_12295().isEmpty()) {
					net.minecraft.class_2499 entities = new net.minecraft.class_2499();
					entities.addAll(chunk.method_12295());
					compoundTag.method_10566("entities", entities);
				}

				FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
				try (var out = new java.io.DataOutputStream(version.method_21886(framed))) {
					class_2507.method_10628(compoundTag, out);
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(
							String.format("Failed to encode chunk [%d, %d]", chunk.method_12004().field_9181, chunk.method_12004().field_9180), e);
				}
				encodeNanos.add(System.nanoTime() - encodeStart);
				encodedChunks.increment();

				// Runs on a worker thread inside the task, so onChunkDone must tolerate concurrent
				// calls.
				if (onChunkDone != null) {
					onChunkDone.run();
				}

				return new WorldChunkIO.EncodedChunk(chunk.method_12004(), framed.frame());
			}, workerPool));
		}

		List<WorldChunkIO.EncodedChunk> encoded = new java.util.ArrayList<>(futures.size());
		// Results follow core order minus skipped positions. The first failed encode rethrows from
		// join.
		for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
			encoded.add(future.join());
		}

		return encoded;
	}

	/**
	 * Replaces pending block entities with id {@code DUMMY} by the block entity the block creates,
	 * or removes them when the block creates none. Returns how many were promoted.
	 */
	static int promoteDummyBlockEntities(class_2839 chunk) {
		int promoted = 0;
		// Iterates a snapshot of the entries, so the calls below can alter the chunk's map without
		// disturbing the loop.
		for (var pending : List.copyOf(chunk.method_12316().entrySet())) {
			if (!"DUMMY".equals(pending.getValue().method_10558("id"))) continue;
			class_2338 pos = pending.getKey();
			class_2680 state = chunk.method_8320(pos);
			// A replacement exists only when the state reports method_31709 and its block is a
			// class_2343 that returns a non-null entity; otherwise the entry is removed.
			class_2586 blockEntity = state.method_31709() && state.method_26204() instanceof class_2343 block
					? block.method_10123(pos, state) : null;
			if (blockEntity != null) {
				chunk.method_12007(blockEntity);
				promoted++;
			} else {
				chunk.method_12041(pos);
			}
		}
		return promoted;
	}

	/** Aggregated worker time per saving-encode chunk. */
	public String getEncodeDiagnostics() {
		long count = encodedChunks.sum();
		if (count == 0) {
			return "Saving: no new chunks to encode.";
		}
		return String.format(Locale.ROOT, "Saving worker time/chunk: serialize+deflate=%.2fms", encodeNanos.sum() / (count * 1.0e6));
	}

	/**
	 * Drops the lighting engine's data for every grid position the server's chunk map holds no
	 * chunk for.
	 */
	private void releaseLightData() {
		// Positions are gathered on the calling thread, so the server task never touches the chunk
		// array.
		long[] positions = new long[gridChunksX * gridChunksZ];
		int index = 0;
		for (int gx = 0; gx < gridChunksX; gx++) {
			for (int gz = 0; gz < gridChunksZ; gz++) {
				positions[index++] = class_1923.method_8331(gridMinChunkX + gx, gridMinChunkZ + gz);
			}
		}
		final class_3218 target = this.level;
		final class_3227 engine = this.lightEngine;
		final ThreadedLevelLightEngineInvoker invoker = (ThreadedLevelLightEngineInvoker) engine;

		// Runs on the server thread.
		target.method_8503().execute(() -> {
			ChunkMapAccessor map = (ChunkMapAccessor) target.method_14178().field_17254;
			for (long packed : positions) {
				// Only positions that the chunk map holds neither as visible nor as updating are
				// released.
				if (map.pregen$getVisibleChunk(packed) == null && map.pregen$getUpdatingChunk(packed) == null) {
					invoker.callUpdateChunkStatus(new class_1923(class_1923.method_8325(packed), class_1923.method_8332(packed)));
				}
			}
			// Called once, after every qualifying position has been passed to
			// callUpdateChunkStatus.
			engine.method_17303();
		});
	}

	/** Unregisters the grid, releases its light data and drops all chunk storage. */
	public void dispose() {
		// Unregistering first stops the static lookups from returning this grid while its storage
		// is being dropped.
		activeGrids.remove(this);
		if (currentGrid == this) {
			currentGrid = null;
		}
		if (this.chunks != null) {
			// Asynchronous: the release runs later on the server thread and uses only the captured
			// positions array.
			releaseLightData();
		}
		this.fallbackChunks.clear();
		// Every cell is cleared, then the array itself. A second dispose finds chunks null and
		// skips both the light release and this step.
		if (this.chunks != null) {
			for (int gx = 0; gx < gridChunksX; gx++) {
				for (int gz = 0; gz < gridChunksZ; gz++) {
					this.chunks[gx][gz] = null;
				}
			}
			this.chunks = null;
		}
	}

}
