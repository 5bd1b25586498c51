/*
 * Tests WorkerPool's static helpers. submit returns a future for each task, and awaitAll waits for
 * all of them, rethrowing a task's failure only after every task has ended. The power-of-two
 * helpers work on ints.
 */
package org.rentatro.pool;

import static org.junit.Assert.*;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerPoolTest {
    @Test
    public void submittedTasksAreAwaited() {
        AtomicInteger done = new AtomicInteger();
        Future<?>[] futures = new Future<?>[8];
        for (int i = 0; i < futures.length; i++) {
            // Each of the eight tasks sleeps 20 ms before counting, so the count reaches 8 only if
            // awaitAll waited for every one.
            futures[i] = WorkerPool.submit(() -> {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                done.incrementAndGet();
            });
        }
        WorkerPool.awaitAll(futures);
        assertEquals(futures.length, done.get());
    }

    @Test
    public void awaitThrowsTheFailureOnceAllTasksEnded() {
        Future<?> failed = WorkerPool.submit(() -> {
            throw new IllegalStateException("task fails");
        });
        Future<?> slow = WorkerPool.submit(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The failure arrives wrapped, with its cause carrying the task's message, and the 500 ms
        // task must already be done when it is thrown.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> WorkerPool.awaitAll(new Future<?>[]{failed, slow}));
        assertEquals("task fails", thrown.getCause().getMessage());
        assertTrue(slow.isDone());
    }

    @Test
    public void powerOfTwoHelpers() {
        assertEquals(1, WorkerPool.floorPowerOfTwo(1));
        assertEquals(4, WorkerPool.floorPowerOfTwo(6));
        assertEquals(8, WorkerPool.floorPowerOfTwo(8));
        assertEquals(1024, WorkerPool.floorPowerOfTwo(2047));
        // Zero has no power of two at or below it and is refused.
        assertThrows(IllegalArgumentException.class, () -> WorkerPool.floorPowerOfTwo(0));

        assertTrue(WorkerPool.isPowerOfTwo(1));
        assertTrue(WorkerPool.isPowerOfTwo(1 << 30));
        assertFalse(WorkerPool.isPowerOfTwo(6));
        assertFalse(WorkerPool.isPowerOfTwo(0));
        // Integer.MIN_VALUE has a single bit set, the sign bit, yet it is negative and so not a
        // power of two.
        assertFalse(WorkerPool.isPowerOfTwo(Integer.MIN_VALUE));
    }
}
