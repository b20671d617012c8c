/*
 * Static helpers that send warning and debug text to this package's shared java.util.logging
 * logger.
 */
package org.freedesktop.minidbus;

import java.util.logging.Logger;

/**
 * Log of the D-Bus layer.
 */
public class PalmIpcLogger {
	private static final Logger logger = Logger.getLogger("org.freedesktop.minidbus");

	public static void WARN(String msg) {
		logger.warning(msg);
	}

	public static void DEBUG(String msg) {
		// Debug text is logged at FINE, so it appears only when that level is enabled.
		logger.fine(msg);
	}
}
