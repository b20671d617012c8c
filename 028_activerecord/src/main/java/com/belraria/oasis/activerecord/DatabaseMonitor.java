/*
 * Shares lock objects and counters among threads waiting for session state changes. Waiters count
 * themselves before waiting on sessionState, and notifySessionStateChange wakes them only when
 * that count is positive, then zeroes it.
 */
package com.belraria.oasis.activerecord;

/**
 * Used to coordinate get of sessions and receiving filtering of notifications to allow delete
 */
class DatabaseMonitor {

    Object sessionRequest = new Object();

    Object sessionState = new Object();

    int sessionStateWaitCount = 0;

    Session exclusiveSession;

    int exclusiveRequestRefCount = 0;

    /**
     * Callers must already hold the sessionState lock, as Object.wait requires; interrupts are
     * swallowed.
     */
    void waitForSessionStateChange(long mstimeout) {
        sessionStateWaitCount++;
        try {
            sessionState.wait(mstimeout);
        } catch (InterruptedException e) {}
    }    

    void waitForSessionStateChange() {
        sessionStateWaitCount++;
        try {
            sessionState.wait();
        } catch (InterruptedException e) {}
    }

    void notifySessionStateChange() {
        synchronized(sessionState) {
            if (sessionStateWaitCount > 0) {
                sessionStateWaitCount = 0;
                sessionState.notifyAll();
            }
        }
    }
}
