package com.belraria.mail.pop;

import com.belraria.mail.IncomingAccountDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

/** The POP3 server of an account definition (ports 110 and 995). */
public class PopAccountDefinition extends IncomingAccountDefinition {

	private static final long serialVersionUID = 1L;

	public PopAccountDefinition() {
	}

	public PopAccountDefinition(ResultSet rs) throws SQLException {
		super(rs);
	}

	public PopAccountDefinition(String host) {
		// 110 is the plain POP3 port and 995 the port for POP3 over TLS.
		super("POP3", PopFolder.class.getName(), host, 110, 995);
		// the Sent folder of a POP account is on the device only (PopFolder), and takes the sent copies
		setCanUploadSentItems(true);
	}
}
