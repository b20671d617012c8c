/*
 * Records what an ActiveSync server reports about itself: its protocol version, its Server header,
 * and whether it supports ItemOperations. update(connection) queries the server options and passes
 * them to the package-level update, which sets the version, server and command flags and marks the
 * object valid. The version defaults to 2.5 until then.
 */
package com.belraria.mail.eas;

import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.eas.EasConnection;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ProtocolOptions {
	double version;
	boolean valid = false;
	String  server = null;
	
	static class Commands {
		boolean itemOperations;
	}
	
	Commands commands;

	public ProtocolOptions(double version) {
		commands = new Commands();
		this.version = version;
	}

	public ProtocolOptions() {
		this(2.5);
	}
	
	public void update(EasConnection connection)
	throws IOException, ActiveRecordException, SyncLoginException,
	SyncFailedException, XmlPullParserException {
		int httpResponse = connection.getServerOptions();
		// Any status other than 200 throws SyncLoginException. On success the response stream is
		// closed, and errors from closing it are ignored.
		if (httpResponse == 200) {
			double latestVersion = connection.getLatestVersion();
			String supported = connection.getProtocolCommands();
			String server = connection.getResponseHeader("Server");
			update(latestVersion, server, supported);
			try { connection.getInputStream().close(); } catch (IOException e) { }
			return;
		}
		throw new SyncLoginException("EAS failed to get protocol version, http response: " + httpResponse);
	}
	
	void update(double version, String server, String supported) {
		Commands updatedCommands = new Commands();
		this.version = version;
		this.server  = server;
		// A non-empty command list decides ItemOperations directly. Without one, it is assumed for
		// versions 12.0 and up: 14.0 gives true, 2.5 gives false.
		if (supported != null && supported.length() > 0) {
			updatedCommands.itemOperations = supported.contains("ItemOperations");
		} else if (version >= 12.0) {
			updatedCommands.itemOperations = true;
		}
		commands = updatedCommands;  // assignment is more or less atomic
		valid = true;
	}

	public double getVersion() {
		return version;
	}

	public String getServerType() {
		return (server != null) ? server : "";
	}

	public boolean hasItemOperations() {
		return commands.itemOperations;
	}

	public boolean isValid() {
		return valid;
	}
}
