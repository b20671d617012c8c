package com.belraria.mail;

import com.belraria.pim.Recipient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A recipient of an email (to, cc, bcc, from or reply-to, by role). A missing display name is
 * kept as "", which readers show as the address.
 */
public class EmailRecipient extends Recipient {
	private static final long serialVersionUID = 1L;

	public EmailRecipient() {
	}

	public EmailRecipient(ResultSet rs) throws SQLException {
		super(rs);
	}

	public EmailRecipient(int role, String displayName, String address) {
		// Only the display name is turned into ""; the address is passed on as given, null
		// included.
		super(role, displayName == null ? "" : displayName, address);
	}
}
