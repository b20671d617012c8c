/*
 * Carries one set of server connection settings plus a validation result code. Everything except
 * username, password and result is fixed at construction. The short constructor leaves authToken,
 * policyKey and protocolVersion null.
 */
package com.belraria.mail;

/**
 * The server settings one validation or session runs with. result holds the outcome of a
 * validation: 1000 success, 100 login failed, the other codes as AccountWizard maps exceptions;
 * 0 until a result is set.
 */
public class ProtocolSettings {
	private final String name;
	private final String server;
	private final String protocol;
	private final String domain;
	private final int port;
	private final boolean ssl;
	private final boolean tls;
	private final int priority;
	private final String email;
	/**
	 * Not final, because setUsername and setPassword can replace the credentials after
	 * construction; these setters are not synchronized the way the result accessors are.
	 */
	private String username;
	private String password;
	private final String authToken;
	private final String policyKey;
	private final String protocolVersion;
	private int result = 0;

	public ProtocolSettings(String name, String server, String protocol, String domain, int port, boolean ssl, boolean tls,
			int priority, String email, String username, String password) {
		// Delegates with null for the three token fields, so both constructors share one
		// assignment path.
		this(name, server, protocol, domain, port, ssl, tls, priority, email, username, password, null, null, null);
	}

	public ProtocolSettings(String name, String server, String protocol, String domain, int port, boolean ssl, boolean tls,
			int priority, String email, String username, String password, String authToken, String policyKey,
			String protocolVersion) {
		this.name = name;
		this.server = server;
		this.protocol = protocol;
		this.domain = domain;
		this.port = port;
		this.ssl = ssl;
		this.tls = tls;
		this.priority = priority;
		this.email = email;
		this.username = username;
		this.password = password;
		this.authToken = authToken;
		this.policyKey = policyKey;
		this.protocolVersion = protocolVersion;
	}

	public String getName() {
		return name;
	}

	public String getServer() {
		return server;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The ssl and tls flags are stored exactly as given, with no check that only one of them is
	 * set.
	 */
	public boolean getSSL() {
		return ssl;
	}

	public boolean getTLS() {
		return tls;
	}

	public int getPriority() {
		return priority;
	}

	public String getEmail() {
		return email;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getPolicyKey() {
		return policyKey;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Synchronized with setResult, so a result stored by one thread is visible to another thread
	 * that reads it through this getter.
	 */
	public synchronized int getResult() {
		return result;
	}

	public synchronized void setResult(int result) {
		this.result = result;
	}
}
