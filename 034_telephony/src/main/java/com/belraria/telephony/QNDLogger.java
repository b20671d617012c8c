package com.belraria.telephony;

import com.belraria.oasis.util.ServiceLogger;

import java.util.logging.Level;

/**
 * Application logging wrapper. Currently base level functionality just maps to a straight 
 * methods on the service logger.
 *
 */
public class QNDLogger {

    /**
     * Static singleton instance.
     */
    private static QNDLogger instance = null;

    private ServiceLogger svc = null;
    
    private static long baseTime = 0;
    private static long lastTime = 0;
    /**
     * 10,000,000,000 ns is 10 seconds, which matches the warning text.
     */
    private static final long THRESHOLD_TRIGGER     = 10000000000l;
    private static boolean triggerTrip              = false;
    
    private Level defaultLoggingLevel = Level.FINE;

    /**
     * This constant is not referenced in the code.
     */
    private static final long THRESHOLD_LOGSIZE     = 2500000l;
    
    /**
     * Protected ctor because singleton
     */
    protected QNDLogger() {
    }
    /**
     * Static getInstance. Creates the singleton on first use.
     * @return QNDLogger singleton instance (never null)
     */
    public static QNDLogger getInstance(ServiceLogger log) {
        // Once created, the instance is kept; a later null log does not replace it.
        if (instance == null) {
            instance = new QNDLogger();
            if (log != null)
                instance.svc = log;
        }
        return instance;
    }
    
    public void setDefaultLoggingLevel(Level level) {
        if (level != null) {
            defaultLoggingLevel = level;
        }
    }
    
    /**
     * Returns the singleton instance; the argument is ignored.
     * @return QNDLogger
     */
    public static QNDLogger moveLog(String command) {
        
        return instance;
    }
    
    /**
     * delayCheck implements a simple watchdog on the time between log calls.
     * Exceeding the threshold triggers a prominent warning.
     */
    private void delayCheck() {
        // The first call sets the time base. The value stored in lastTime starts as the absolute
        // base time but later holds elapsed nanoseconds, so the first comparison uses mixed units.
        if (baseTime == 0) { 
            baseTime = System.nanoTime();
            lastTime = baseTime;
        }
        long r = System.nanoTime() - baseTime;

        if ((r-lastTime) > THRESHOLD_TRIGGER) 
            triggerPrint(); 
        lastTime = r;
    }
    
    /**
     * Spits out highly visible warning that threshold was breached 
     */
    private void triggerPrint() {
        // Prints only when triggerTrip is true; nothing in the code sets it, so the warning stays
        // off.
        if (triggerTrip) 
            svc.warning(
                "***************************************************\n\n" +
                "                     WARNING                           \n" +
                "  The previous instruction/function has taken longer   \n" +
                "than 10s to execute  \n\n" +
                "***************************************************");
    }

    /**
     * Log a message at the default logging level (FINE unless changed). Calls the
     * system logger method.
     * @param message
     */
    public void logMessage(String message) {
        delayCheck();
        svc.log(defaultLoggingLevel,message);
    }

    /**
     * Log a message at the specified logging level. Calls the
     * system logger method.
     * @param level (java.util.logging.Level)
     * @param message
     */
    public void logMessage(Level level, String message) {
        delayCheck();
        svc.log(level, message);
    }

    /**
     * Log an error message using the severe error (SEVERE). Calls the
     * system logger method.
     * @param message
     */
    public void logErrorMessage(String message) {
        delayCheck();
        svc.severe(message);
    }
}
