package com.belraria.messaging.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which SMS send errors are worth another try, and how long to wait before each try. A timeout
 * waiting for the router and an error the network calls temporary (error class 1) are retried;
 * any other error is permanent.
 */
public class SMSMessageErrorParams {

	/** Error class the network gives a temporary failure. */
	public static final int ERROR_CLASS_TEMPORARY = 1;

	/**
	 * Made on first use. getInstance is synchronized so two threads cannot each make one.
	 */
	private static SMSMessageErrorParams instance = null;

	/** Seconds to wait before the first, second, ... retry. */
	private final List<Integer> retryWait = Collections.unmodifiableList(Arrays.asList(30, 60));

	public static synchronized SMSMessageErrorParams getInstance() {
		if (instance == null)
			instance = new SMSMessageErrorParams();
		return instance;
	}

	public boolean canRetryError(String errorCode, int causeCode, int errorClass) {
		if (!SMSMessageError.isError(errorCode))
			return false;
		// A non-error is never retried. "routertimeout" must match exactly, in lower case.
		return "routertimeout".equals(errorCode) || errorClass == ERROR_CLASS_TEMPORARY;
	}

	public List<Integer> getRetryWait() {
		return retryWait;
	}
}
