package com.example.pregen.terrain;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded-wait lock helpers for world generation paths.
 *
 * <p>If a lock cannot be acquired within the wait, a warning is logged and the caller continues without
 * it; {@link #release} only unlocks a lock the current thread holds.</p>
 */
public final class WorldgenLocks {

    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");
    private static final long WAIT_SECONDS = 30L;

    public static final ReentrantLock STRONGHOLD_LAYOUT = new ReentrantLock();

    private WorldgenLocks() {}

    public static void acquire(ReentrantLock lock, String what) {
        try {
            if (!lock.tryLock(WAIT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("[PreGen] Waited {}s for {}; continuing without the lock", WAIT_SECONDS, what);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void release(ReentrantLock lock) {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
