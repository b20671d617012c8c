package com.belraria.oasis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times a stretch of work: start(name) starts the clock, each milestone(msg) logs the time since
 * the previous milestone and since start, stop() logs the total. Timings are written at FINE.
 */
public class PerfLogger {
    private final Logger logger;
    private String name = "";
    /**
     * Before start() these are 0, so any times logged are meaningless.
     */
    private long startNanos;
    private long lastNanos;

    public PerfLogger() {
        this(PerfLogger.class);
    }

    public PerfLogger(Class<?> cls) {
        logger = Logger.getLogger(cls.getName());
    }

    public void start(String name) {
        this.name = name;
        startNanos = System.nanoTime();
        lastNanos = startNanos;
    }

    public void milestone(String msg) {
        long now = System.nanoTime();
        // The check skips building the message when FINE is off; lastNanos still advances.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(name + " " + msg + ": " + millis(now - lastNanos) + " ms (total " + millis(now - startNanos) + " ms)");
        }
        lastNanos = now;
    }

    public void stop() {
        long now = System.nanoTime();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(name + " done: " + millis(now - startNanos) + " ms");
        }
        // A milestone after stop() measures from stop().
        lastNanos = now;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    /**
     * 1,500,000 ns gives 1.5.
     */
    private static double millis(long nanos) {
        return nanos / 1e6;
    }
}
