/*
 * Checks the futures that AsyncExecutor returns. A timed get answers null while the task still
 * runs and gives the result once it is done, and callbacks receive the outcome. A latch holds the
 * first task until a callback is attached, so that callback is registered before completion. The
 * second task fails at once, and its callback is attached only after the failure.
 */
package com.belraria.oasis.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncExecutorTest {
    @Test
    public void getIsNullUntilDoneThenCallbacksGetTheOutcome() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        AsyncFuture<String> future = AsyncExecutor.execute(new AsyncCallable<String>() {
            public String call() throws Exception {
                release.await();
                return "done";
            }
        }, "test call");
        // The task is still blocked on the latch, so this short get gives null instead of
        // throwing.
        assertNull(future.get(50));

        final String[] seen = new String[1];
        // The callback may run on another thread, so the test waits on this latch before reading
        // seen. onError also releases it, so a failure ends the wait early.
        final CountDownLatch told = new CountDownLatch(1);
        future.addCallback(new AsyncCallback<String>() {
            public void onComplete(String result) {
                seen[0] = result;
                told.countDown();
            }

            public void onError(Exception e) {
                told.countDown();
            }
        });
        release.countDown();
        assertEquals("done", future.get(5000));
        assertTrue(told.await(5, TimeUnit.SECONDS));
        assertEquals("done", seen[0]);

        AsyncFuture<String> failing = AsyncExecutor.execute(new AsyncCallable<String>() {
            public String call() throws Exception {
                throw new IllegalStateException("boom");
            }
        });
        final Exception[] error = new Exception[1];
        try {
            failing.get(5000);
        } catch (ExecutionException e) {
            error[0] = e;
        }
        assertTrue(error[0].getCause() instanceof IllegalStateException);
        failing.addCallback(new AsyncCallback<String>() {
            public void onComplete(String result) {
            }

            public void onError(Exception e) {
                error[0] = e;
            }
        });
        // No wait comes between these lines. This holds only if addCallback on an already failed
        // future calls onError before it returns, passing an exception whose message is the task's
        // own.
        assertEquals("boom", error[0].getMessage());
    }
}
