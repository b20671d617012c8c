package com.belraria.oasis.async;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A pool of up to maxThreads threads, in a thread group of its own, that runs queued tasks
 * highest priority first (equal priorities in the order queued). minThreads threads are started
 * up front; idle threads end after keepAlive milliseconds.
 */
public class ThreadPool {
    private final ThreadGroup group = new ThreadGroup("ThreadPool");
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor;

    public ThreadPool(int minThreads, int maxThreads, long keepAlive) {
        // Core and maximum are both maxThreads. With an unbounded queue a ThreadPoolExecutor never
        // grows past its core size, so only this lets it reach maxThreads.
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, keepAlive, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    private int count;

                    public synchronized Thread newThread(Runnable r) {
                        Thread t = new Thread(group, r, "ThreadPool-" + (++count));
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Lets core threads end after keepAlive as well. keepAlive must then be above 0, or the
        // executor throws IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
        // Prestarted threads also end once they have been idle for keepAlive.
        for (int i = 0; i < minThreads && i < maxThreads; i++)
            executor.prestartCoreThread();
    }

    /**
     * Queues the task; afterRun, when not null, runs after it on the same thread.
     */
    public void execute(Runnable task, Runnable afterRun, int priority) throws InterruptedException {
        // Tasks go in through execute() unwrapped, because PriorityBlockingQueue needs Comparable
        // elements. After shutdown the task is rejected with RejectedExecutionException.
        executor.execute(new Prioritized(task, afterRun, priority, sequence.getAndIncrement()));
    }

    /** Takes no new tasks; those queued still run. */
    public void shutdownAfterProcessingCurrentlyQueuedTasks() {
        executor.shutdown();
    }

    public void awaitTerminationAfterShutdown() throws InterruptedException {
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    public void awaitTerminationAfterShutdown(long maxWaitTime) throws InterruptedException {
        executor.awaitTermination(maxWaitTime, TimeUnit.MILLISECONDS);
    }

    /** Drops the queued tasks and interrupts the running ones. */
    public void shutdownNow() {
        executor.shutdownNow();
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    public ThreadGroup getThreadGroup() {
        return group;
    }

    private static class Prioritized implements Runnable, Comparable<Prioritized> {
        private final Runnable task;
        private final Runnable afterRun;
        private final int priority;
        private final long seq;

        Prioritized(Runnable task, Runnable afterRun, int priority, long seq) {
            this.task = task;
            this.afterRun = afterRun;
            this.priority = priority;
            this.seq = seq;
        }

        public void run() {
            try {
                task.run();
            } finally {
                if (afterRun != null)
                    afterRun.run();
            }
        }

        public int compareTo(Prioritized o) {
            if (priority != o.priority)
                return priority > o.priority ? -1 : 1;
            return Long.compare(seq, o.seq);
        }
    }
}
