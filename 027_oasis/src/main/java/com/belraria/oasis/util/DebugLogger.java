package com.belraria.oasis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ServiceLogger named after a class or a dotted name, with plain log(...) calls written at INFO.
 */
public class DebugLogger extends ServiceLogger {
    /**
     * Wraps the logger named Logger.GLOBAL_LOGGER_NAME.
     */
    public static final DebugLogger global = new DebugLogger(Logger.GLOBAL_LOGGER_NAME);

    public DebugLogger(String name) {
        super(name);
    }

    public DebugLogger(Class<?> cls) {
        super(cls.getName());
    }

    /**
     * Returns a new wrapper on each call, and its level flags are read at that moment.
     */
    public static DebugLogger getLogger(String name) {
        return new DebugLogger(name);
    }

    public void log(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void log(String msg, Object[] params) {
        logger.log(Level.INFO, msg, params);
    }
}
