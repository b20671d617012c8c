package com.belraria.oasis.async;

/**
 * Told the outcome of an AsyncFuture: onComplete with the result, or onError with what the
 * callable threw.
 */
public interface AsyncCallback<T> {
    /**
     * Called once per added callback, on the worker thread or on the thread that added it.
     */
    void onComplete(T result);

    void onError(Exception e);
}
