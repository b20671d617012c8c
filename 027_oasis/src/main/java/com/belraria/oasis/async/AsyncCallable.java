package com.belraria.oasis.async;

/**
 * Work to run on another thread with AsyncExecutor.
 */
public interface AsyncCallable<T> {
    /**
     * Whatever it throws reaches onError, or reaches get() wrapped in an ExecutionException.
     */
    T call() throws Exception;
}
