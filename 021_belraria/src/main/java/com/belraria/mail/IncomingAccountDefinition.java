/*
 * Holds the incoming-server part of an account definition. EmailHost supplies the host settings,
 * and this class adds the remote-to-local folder name rewrite and two sent-mail switches, which
 * are loaded from a row or set by the constructors.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.Association;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The incoming server of an account definition (IMAP, POP3 or EAS). pattern and replacer, when
 * set, rewrite remote folder names into local ones.
 */
public class IncomingAccountDefinition extends EmailHost {
	private static final long serialVersionUID = 1L;

	/**
	 * Links this record to its owning EmailAccountDefinition under the association name given.
	 */
	public Association.One<EmailAccountDefinition> emailDefinition = belongsTo(EmailAccountDefinition.class, "IncomingEmailAccount");

	public String pattern;
	public String replacer;
	boolean canUploadSentItems;
	/**
	 * A newly built definition keeps a copy of sent mail by default, while a loaded one takes the
	 * stored column value in place of this default.
	 */
	boolean saveCopyOfSentMail = true;

	public IncomingAccountDefinition() {
	}

	/**
	 * Reads the four extra columns after EmailHost has read its own, so the row must hold pattern,
	 * replacer, canUploadSentItems and saveCopyOfSentMail.
	 */
	public IncomingAccountDefinition(ResultSet rs) throws SQLException {
		super(rs);
		pattern = rs.getString("pattern");
		replacer = rs.getString("replacer");
		canUploadSentItems = rs.getBoolean("canUploadSentItems");
		saveCopyOfSentMail = rs.getBoolean("saveCopyOfSentMail");
	}

	/**
	 * Leaves pattern and replacer null, so no folder name rewrite is set.
	 */
	public IncomingAccountDefinition(String protocolName, String folderClassName, String host, int port, int sslPort) {
		super(protocolName, folderClassName, host, port, sslPort);
	}

	public IncomingAccountDefinition(String protocolName, String folderClassName, String host, int port, int sslPort,
			String remotePattern, String localReplacer) {
		super(protocolName, folderClassName, host, port, sslPort);
		this.pattern = remotePattern;
		this.replacer = localReplacer;
	}

	public boolean isCanUploadSentItems() {
		return canUploadSentItems;
	}

	public void setCanUploadSentItems(boolean canUploadSentItems) {
		this.canUploadSentItems = canUploadSentItems;
	}

	public boolean shouldSaveCopyOfSentMail() {
		return saveCopyOfSentMail;
	}

	public void setSaveCopyOfSentMail(boolean saveCopyOfSentMail) {
		this.saveCopyOfSentMail = saveCopyOfSentMail;
	}
}
