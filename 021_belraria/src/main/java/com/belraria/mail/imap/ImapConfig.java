package com.belraria.mail.imap;

import com.belraria.mail.MailService;
import com.belraria.oasis.util.ServiceLogger;

/** Shared settings of the IMAP classes. */
public class ImapConfig {
	/**
	 * All IMAP classes log through the mail service's logger.
	 */
	public static final ServiceLogger logger = MailService.mailLogger;
}
