package com.belraria.oasis.util;

/**
 * Formats a count of milliseconds as an uptime, "[Nd ]HH:MM:SS.mmm".
 */
public class UptimeClock {
    public static String convertMillisToUptime(long millis) {
        // Example: 90061001 gives "1d 01:01:01.001". Hours wrap at 24, but days never do.
        long ms = millis % 1000;
        long s = (millis / 1000) % 60;
        long m = (millis / 60000) % 60;
        long h = (millis / 3600000) % 24;
        long d = millis / 86400000;
        String time = String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
        return d > 0 ? d + "d " + time : time;
    }
}
