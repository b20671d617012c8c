package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

/**
 * The checked exception of the ORM. An error code tells the kind of failure where callers test it
 * (11: the class or its table is not stored, read as an empty result).
 */
public class ActiveRecordException extends Exception {
	private static final long serialVersionUID = 1L;

	static final DebugLogger logger = new DebugLogger(ActiveRecordException.class);

	/**
	 * Set only by the (int, String) constructor; every other constructor leaves 0.
	 */
	private int errorCode = 0;

	public ActiveRecordException(String message) {
		super(message);
	}

	public ActiveRecordException(Throwable cause) {
		super(cause);
	}

	public ActiveRecordException(String message, Throwable cause) {
		super(message, cause);
	}

	public ActiveRecordException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * The class name prefixes the message, and the error code stays 0.
	 */
	public ActiveRecordException(Class<?> recordClass, String message) {
		super(recordClass.getName() + ": " + message);
	}

	public ActiveRecordException(Class<?> recordClass, String message, Throwable cause) {
		super(recordClass.getName() + ": " + message, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	static void log(String message) {
		logger.warning(message);
	}

	static void logSevere(String message) {
		logger.severe(message);
	}

	static void info(String message) {
		logger.info(message);
	}

	/** Logs the message, with the caller's stack at FINE level. */
	static void logAndFineStack(String message) {
		logger.warning(message);
		// The stack is rendered only when FINE is loggable.
		if (logger.isFineLoggable) {
			logger.fine(Util.stackToString());
		}
	}

	/** Reports a caller error that is not thrown: logged with the stack. */
	static void fake(String message) {
		// Not thrown: the stack is appended so the calling code can be found in the log.
		logger.warning(message + "\n" + Util.stackToString());
	}

	static void notSupported() throws ActiveRecordException {
		throw new ActiveRecordException("Not supported");
	}
}
