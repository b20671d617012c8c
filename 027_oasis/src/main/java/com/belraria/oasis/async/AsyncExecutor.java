/*
 * Wraps each callable in an AsyncFuture, hands it to one static cached pool of numbered daemon
 * threads and returns the future at once, before the work runs.
 */
package com.belraria.oasis.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs AsyncCallables on a shared pool of daemon threads. A named call runs on a thread
 * renamed to that name for the time of the call.
 */
public class AsyncExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count;

        public synchronized Thread newThread(Runnable r) {
            // The counter is guarded by synchronized, so threads created at the same time never
            // share a number.
            Thread t = new Thread(r, "AsyncExecutor-" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    public static <T> AsyncFuture<T> execute(AsyncCallable<T> callable) {
        return execute(callable, null);
    }

    public static <T> AsyncFuture<T> execute(AsyncCallable<T> callable, final String name) {
        final AsyncFuture<T> future = new AsyncFuture<T>(callable);
        final Runnable run = future.getRunnable();
        executor.execute(new Runnable() {
            public void run() {
                Thread thread = Thread.currentThread();
                String oldName = thread.getName();
                if (name != null)
                    thread.setName(name);
                try {
                    run.run();
                } finally {
                    // Restoring the name in finally means a reused pool thread never keeps a
                    // caller's name, even when the work throws.
                    thread.setName(oldName);
                }
            }
        });
        return future;
    }
}
