package com.belraria.pim;

/**
 * IM availability values. Lower values are more available; Person keeps the lowest one among its
 * contacts and starts from NO_PRESENCE.
 */
public class IMPresence {

    public static final int AVAILABLE = 0;
    public static final int IDLE = 2;
    public static final int BUSY = 3;
    public static final int OFFLINE = 4;
    /**
     * The highest value, so any known presence wins when the lowest one is taken.
     */
    public static final int NO_PRESENCE = 6;

    /** Availability values that count as offline. */
    public static final int[] OFFLINE_ARRAY = { OFFLINE };
}
