package com.belraria.oasis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger over java.util.logging. The isXxxLoggable fields tell callers, without a call,
 * whether a message of that level would be written; they are taken from the logger's level
 * (set by logging.properties or java.util.logging.config.file) when the logger is made.
 */
public class ServiceLogger {
    protected final Logger logger;

    public boolean isFinestLoggable;
    public boolean isFinerLoggable;
    public boolean isFineLoggable;
    public boolean isInfoLoggable;
    public boolean isWarningLoggable;
    public boolean isSevereLoggable;

    public ServiceLogger(String name) {
        logger = Logger.getLogger(name);
        // These are a snapshot. A later level change on this logger or a parent does not update
        // them, while isLoggable() asks again each time.
        isFinestLoggable = logger.isLoggable(Level.FINEST);
        isFinerLoggable = logger.isLoggable(Level.FINER);
        isFineLoggable = logger.isLoggable(Level.FINE);
        isInfoLoggable = logger.isLoggable(Level.INFO);
        isWarningLoggable = logger.isLoggable(Level.WARNING);
        isSevereLoggable = logger.isLoggable(Level.SEVERE);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    /**
     * The level in force for this logger: its own, else the nearest ancestor's.
     */
    public Level getLevel() {
        // Walks up the parent chain. INFO is returned only when no logger up to the root has a
        // level.
        for (Logger l = logger; l != null; l = l.getParent()) {
            if (l.getLevel() != null)
                return l.getLevel();
        }
        return Level.INFO;
    }

    public void finest(String msg) {
        logger.finest(msg);
    }

    public void finer(String msg) {
        logger.finer(msg);
    }

    public void fine(String msg) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.log(Level.INFO, msg, t);
    }

    public void warning(String msg) {
        logger.warning(msg);
    }

    public void warning(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void severe(String msg) {
        logger.severe(msg);
    }

    public void severe(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void log(Level level, String msg) {
        logger.log(level, msg);
    }

    public void log(Level level, String msg, Throwable t) {
        logger.log(level, msg, t);
    }

    /**
     * The params fill the {0}, {1}, ... placeholders in msg when a handler formats the record.
     */
    public void log(Level level, String msg, Object[] params) {
        logger.log(level, msg, params);
    }
}
