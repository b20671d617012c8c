package com.belraria.oasis.util;

/**
 * Debug output on the console.
 */
public class Debug {
    public static void println(String msg) {
        // Bypasses java.util.logging, so no logger level filters it.
        System.out.println(msg);
    }
}
