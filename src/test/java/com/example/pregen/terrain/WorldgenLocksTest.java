/*
 * Checks that WorldgenLocks.acquire makes a thread wait while another thread holds the same
 * ReentrantLock, and that WorldgenLocks.release called from a thread that does not hold the lock
 * leaves it locked. A latch lets the main thread go on only once the first thread holds the lock.
 * Both threads record events in one list, and its final order shows which thread got the lock
 * first.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class WorldgenLocksTest {
    @Test
    void aSecondThreadWaitsForTheFirstOnesRelease() throws Exception {
        ReentrantLock lock = new ReentrantLock();
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch held = new CountDownLatch(1);
        Thread first = new Thread(() -> {
            WorldgenLocks.acquire(lock, "test");
            held.countDown();
            try {
                // The pause keeps the lock held while the main thread reaches its own acquire and
                // waits there.
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            events.add("first releases");
            WorldgenLocks.release(lock);
        });
        first.start();
        held.await();
        WorldgenLocks.release(lock); // not held here: leaves the first thread's lock alone
        assertTrue(lock.isLocked());
        WorldgenLocks.acquire(lock, "test");
        events.add("second acquired");
        assertTrue(lock.isHeldByCurrentThread());
        WorldgenLocks.release(lock);
        first.join();
        assertEquals(List.of("first releases", "second acquired"), events);
        assertFalse(lock.isLocked());
    }
}
