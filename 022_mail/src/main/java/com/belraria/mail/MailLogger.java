/*
 * Logging wrapper for the mail package: a lazily created singleton forwards each message to a
 * ServiceLogger delegate, and most level methods check the delegate's flag for that level before
 * writing.
 */
package com.belraria.mail;

import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.ServiceLogger;

import java.util.logging.Level;

public class MailLogger {
    private ServiceLogger logger;
    private static MailLogger instance;

    private MailLogger() {
        logger = new DebugLogger("com.belraria.mail");
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MailLogger getLogger() {
        if (instance == null) {
                instance = new MailLogger();
        }
        return instance;
    }

    /**
     * Replaces the delegate for every holder of the singleton.
     */
    protected void setLogger(ServiceLogger ml) {
        logger = ml;
    }


    public void finest(String msg) {
    	if (logger.isFinestLoggable) logger.finest(msg);
    }
    
    public void finer(String msg) {
    	if (logger.isFinerLoggable) logger.finer(msg);
    }

    public void fine(String msg) {
    	if (logger.isFineLoggable) logger.fine(msg);
    }

    public void warning(String msg) {
    	if (logger.isWarningLoggable) logger.warning(msg);
    }

    public void warning(String msg, Throwable throwable) {
    	if (logger.isWarningLoggable) logger.warning(msg, throwable);
    }
    
    public void info(String msg)
    {
    	if (logger.isInfoLoggable) logger.info(msg);
    }
    
    public void severe(String msg)
    {
    	logger.severe(msg);			// severe messages are always logged
    }

    /**
     * Matches levels by identity against the java.util.logging constants and skips the loggable
     * flags; any other level, such as SEVERE or CONFIG, is written at finest.
     */
    public void log(Level logLevel, String msg) {
    	if (logLevel == Level.WARNING) {
    		logger.warning(msg);
    	} else if (logLevel == Level.INFO) {
    		logger.info(msg);
    	} else if (logLevel == Level.FINE) {
    		logger.fine(msg);
    	} else if (logLevel == Level.FINER) {
    		logger.finer(msg);
    	} else {
    		logger.finest(msg);
    	}
    }
    
    /**
     * The level argument is ignored: the message and throwable are written at warning whenever
     * warning is loggable.
     */
    public void log(Level level, String msg, Throwable t) {
    	if (logger.isWarningLoggable) logger.warning(msg, t);
    }
   
}
