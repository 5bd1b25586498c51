/*
 * Keeps one process-wide cached thread pool, created in the static initializer. Tasks are run on
 * it with submit and later joined with awaitAll. Its threads come from a factory that attaches a
 * handler which prints the stack trace of any uncaught exception. The class also holds fixed block
 * sizes and the processor count rounded down to a power of two, which is computed once at class
 * load.
 */
package org.rentatro.pool;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A Pool of workers.
 */
public class WorkerPool {
    private static long smallBlockSize = 8 * 1024L;
    private static long largeBlockSize = 64 * 1024L;
    private static final ExecutorService executor;
    private static int pow2CpuCount;

    static {
        executor = Executors.newCachedThreadPool(new HandlerThreadFactory(
                new StackTracePrinter()));

        // Rounded once at class load, so 6 available processors give 4, and a later change in
        // processor count is never seen here.
        pow2CpuCount = floorPowerOfTwo(countProcessors());
    }

    public static int countProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getPow2CpuCount() {
        return pow2CpuCount;
    }

    public static long getSmallBlockSize() {
        return smallBlockSize;
    }

    public static long getLargeBlockSize() {
        return largeBlockSize;
    }

    public static int floorPowerOfTwo(int x) {
        if (x < 1)
            throw new IllegalArgumentException("x must be greater or equal 1");

        // Takes the base-2 logarithm through natural logs and floors it. For x = 6, log2 is about
        // 2.58, which floors to 2, so the result is 4; x = 1 gives 1.
        return (int) Math.pow(2,
                Math.floor(Math.log(x) / Math.log(2)));
    }

    public static Future<?> submit(Runnable r) {
        return executor.submit(r);
    }

    /**
     * Waits for the futures in array order. When a task threw, the later futures are still
     * waited for and the first failure is then thrown, wrapped in a RuntimeException. An
     * interrupted wait is printed, the thread's interrupt status is set again, and it stops,
     * leaving any later futures unwaited.
     */
    public static void awaitAll(Future<?>[] futures) {
        Throwable failure = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                if (failure == null)
                    failure = e.getCause();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (failure != null)
            throw new RuntimeException(failure);
    }

    private static class HandlerThreadFactory implements ThreadFactory {
        private static final ThreadFactory defaultFactory = Executors
                .defaultThreadFactory();
        private final Thread.UncaughtExceptionHandler exceptionHandler;

        HandlerThreadFactory(Thread.UncaughtExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
        }

        public Thread newThread(Runnable r) {
            Thread t = defaultFactory.newThread(r);
            t.setUncaughtExceptionHandler(exceptionHandler);
            return t;
        }
    }

    private static class StackTracePrinter implements
            Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread thread, Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isPowerOfTwo(int n) {
        if (n <= 0) {
            return false;
        } else {
            // Clearing the lowest set bit leaves zero only when a single bit is set: 8 & 7 is 0,
            // while 6 & 5 is 4.
            return (n & (n - 1)) == 0;
        }
    }
}
