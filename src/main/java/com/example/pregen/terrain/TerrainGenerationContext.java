/*
 * Keeps a per-thread stack of contexts linked through previous. Entering puts a new context on
 * top, and closing restores the one below, so contexts must be closed in reverse order of entry,
 * as try-with-resources does.
 */
package com.example.pregen.terrain;

/** Nestable per-thread marker that terrain generation is running, with its fast-noise setting. */
public final class TerrainGenerationContext implements AutoCloseable {
    private static final ThreadLocal<TerrainGenerationContext> ACTIVE = new ThreadLocal<>();

    private final TerrainGenerationContext previous;
    private final boolean fastNoise;

    private TerrainGenerationContext(boolean fastNoise) {
        this.previous = ACTIVE.get();
        this.fastNoise = fastNoise;
        ACTIVE.set(this);
    }

    public static TerrainGenerationContext enter() {
        return new TerrainGenerationContext(true);
    }

    public static TerrainGenerationContext enter(boolean fastNoise) {
        return new TerrainGenerationContext(fastNoise);
    }

    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    public static boolean isFastNoiseEnabled() {
        TerrainGenerationContext context = ACTIVE.get();
        return context != null && context.fastNoise;
    }

    @Override
    public void close() {
        if (this.previous != null) {
            ACTIVE.set(this.previous);
        } else {
            // Closing the outermost context removes the entry entirely, so isActive returns false
            // again on this thread.
            ACTIVE.remove();
        }
    }
}
