/*
 * Shared POP settings: the logger all the POP classes here use, plus intervals, counts and
 * timeouts. The two response timeouts are in milliseconds.
 */
package com.belraria.mail.pop;

import com.belraria.mail.MailService;
import com.belraria.oasis.util.ServiceLogger;

public class PopConfig {
	
	// logger
    public static final ServiceLogger logger = MailService.mailLogger;

	// pop mail
	static final int CHECK_REQUESTS_INTERVAL = 5;
	static final int SYNC_BACK_EMAIL_COUNT = 50;
	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, which is fifteen minutes.
	 */
	static final int ALLOWABLE_TIME_DISCREPANCY = 15 * 60 * 1000;
	static final int GREETING_RESPONSE_TIMEOUT = 35000;
	static final int LOGIN_RESPONSE_TIMEOUT = 35000;
	
}
