package com.belraria.oasis.util;

import java.util.logging.Level;

/**
 * Writes through a ServiceLogger, putting the zone (usually a class name) in front of each message.
 */
public class ZoneLogger {
    /**
     * Level filtering is left to the wrapped logger; the prefix is joined on even when the level
     * is off.
     */
    private final ServiceLogger logger;
    private final String prefix;

    public ZoneLogger(ServiceLogger logger, String zone) {
        this.logger = logger;
        // Built once: zone "Foo" gives messages like "[Foo] text".
        this.prefix = "[" + zone + "] ";
    }

    /**
     * Messages written straight to this logger carry no prefix.
     */
    public ServiceLogger getLogger() {
        return logger;
    }

    public void finest(String msg) {
        logger.finest(prefix + msg);
    }

    public void finer(String msg) {
        logger.finer(prefix + msg);
    }

    public void fine(String msg) {
        logger.fine(prefix + msg);
    }

    public void info(String msg) {
        logger.info(prefix + msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(prefix + msg, t);
    }

    public void warning(String msg) {
        logger.warning(prefix + msg);
    }

    public void warning(String msg, Throwable t) {
        logger.warning(prefix + msg, t);
    }

    public void severe(String msg) {
        logger.severe(prefix + msg);
    }

    public void severe(String msg, Throwable t) {
        logger.severe(prefix + msg, t);
    }

    public void log(Level level, String msg) {
        logger.log(level, prefix + msg);
    }

    public void log(Level level, String msg, Throwable t) {
        logger.log(level, prefix + msg, t);
    }
}
