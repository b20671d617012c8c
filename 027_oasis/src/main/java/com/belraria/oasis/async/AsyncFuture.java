package com.belraria.oasis.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.belraria.oasis.util.DebugLogger;

/**
 * The pending result of an AsyncCallable run by AsyncExecutor.
 */
public class AsyncFuture<T> {
    private static final DebugLogger logger = new DebugLogger(AsyncFuture.class);

    private final Task task;
    private final List<AsyncCallback<T>> callbacks = new ArrayList<AsyncCallback<T>>();

    AsyncFuture(final AsyncCallable<T> callable) {
        task = new Task(callable);
    }

    Runnable getRunnable() {
        return task;
    }

    /**
     * Waits at most ms milliseconds for the result. Returns null when the work has not finished
     * by then; throws ExecutionException when it threw, CancellationException when it was
     * cancelled.
     */
    public T get(int ms) throws InterruptedException, ExecutionException {
        // A null result and a timeout both come back as null.
        try {
            return task.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    /**
     * Calls the callback when the work ends, or at once when it already has.
     */
    public void addCallback(AsyncCallback<T> callback) {
        // The isDone check and the add share the lock that done() takes. So each callback is
        // either queued and called by done(), or called here; it is never called twice and never
        // missed.
        synchronized (callbacks) {
            if (!task.isDone()) {
                callbacks.add(callback);
                return;
            }
        }
        notify(callback);
    }

    private void notify(AsyncCallback<T> callback) {
        T result;
        try {
            // Called only once the task is done, so get() does not block.
            result = task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An Error is passed on still wrapped in the ExecutionException.
            callback.onError(cause instanceof Exception ? (Exception) cause : e);
            return;
        } catch (CancellationException e) {
            callback.onError(e);
            return;
        } catch (InterruptedException e) {
            callback.onError(e);
            return;
        }
        callback.onComplete(result);
    }

    private class Task extends FutureTask<T> {
        Task(final AsyncCallable<T> callable) {
            // call() may throw any Exception; FutureTask keeps it for get().
            super(callable::call);
        }

        @Override
        protected void done() {
            List<AsyncCallback<T>> toCall;
            synchronized (callbacks) {
                toCall = new ArrayList<AsyncCallback<T>>(callbacks);
                callbacks.clear();
            }
            // Nobody is told of a failure without a callback, so it is logged.
            if (toCall.isEmpty() && !isCancelled()) {
                // Cancelled work is skipped because get() would throw CancellationException here.
                try {
                    get();
                } catch (ExecutionException e) {
                    logger.warning("Async call failed", e.getCause());
                } catch (InterruptedException e) {
                }
            }
            // Callbacks run on the thread that finished the task, outside the lock.
            for (AsyncCallback<T> callback : toCall)
                AsyncFuture.this.notify(callback);
        }
    }
}
