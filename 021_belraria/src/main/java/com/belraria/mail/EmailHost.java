package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A mail server definition: protocol, host name, plain and SSL ports, and whether SSL or TLS is
 * used. The folder class names the EmailFolder subclass that holds this server's folders.
 */
public class EmailHost extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 1L;

	String protocolName;
	String folderClassName;
	String hostName;
	int port;
	int sslPort;
	boolean ssl;
	boolean tls;
	long backupID;

	public EmailHost() {
		// A new host gets a backup id from the nanosecond clock; hosts read from the database keep
		// the stored one.
		backupID = System.nanoTime();
	}

	public EmailHost(ResultSet rs) throws SQLException {
		protocolName = rs.getString("protocolName");
		folderClassName = rs.getString("folderClassName");
		hostName = rs.getString("hostName");
		port = rs.getInt("port");
		sslPort = rs.getInt("sslPort");
		ssl = rs.getBoolean("ssl");
		tls = rs.getBoolean("tls");
		backupID = rs.getLong("backupID");
	}

	public EmailHost(String protocolName, String folderClassName, String hostName, int port, int sslPort) {
		// Goes through the no-argument constructor so the backup id is set here too; ssl and tls
		// start false.
		this();
		this.protocolName = protocolName;
		this.folderClassName = folderClassName;
		this.hostName = hostName;
		this.port = port;
		this.sslPort = sslPort;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public String getFolderClassName() {
		return folderClassName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/** The port in use: the SSL port when SSL is on. */
	public int getPort() {
		// Only the ssl flag picks the port; tls never does.
		return getPort(ssl);
	}

	public int getPort(boolean useSsl) {
		// The two ports are kept apart, so switching SSL on or off does not lose the other port.
		return useSsl ? sslPort : port;
	}

	/** Sets the SSL port or the plain port. */
	public void setPort(boolean useSsl, int port) {
		// Changes only the chosen port; the other one and the ssl flag stay as they were.
		if (useSsl)
			this.sslPort = port;
		else
			this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public boolean isTls() {
		return tls;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public void setTls(boolean tls) {
		this.tls = tls;
	}

	public void setSslParameters(boolean ssl, boolean tls) {
		this.ssl = ssl;
		this.tls = tls;
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupID) {
		this.backupID = backupID;
	}

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		// A null object leaves every field unchanged.
		if (jsonObject == null)
			return;
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}
}
