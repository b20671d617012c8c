/*
 * Base for POP3 sessions: it builds connection settings from the account when none are passed and
 * wraps them in a PopProtocolClient. It also supplies the connect, login, quit and terminate steps
 * that a subclass runs from its run(). connect must come first because it sets up the client with
 * the transport's current connection state and reads the server greeting, which it hands to the
 * onGreeting hook. login sends USER and then PASS, and turns each rejection into either a
 * retryable AccountUnavailableException or a SyncLoginException. The stop flag is shared with
 * subclasses, and every log helper puts the process name in front of its message.
 */
package com.belraria.mail.pop;

import com.belraria.accounts.AccountManager;
import com.belraria.mail.ConnectionState;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailHost;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.exceptions.AccountUnavailableException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.util.logging.Level;

abstract class PopSession {
	
	private final static ServiceLogger logger = PopConfig.logger;

	protected PopTransport transport;
	protected EmailAccount acct;
	
	public enum ConnectionPreference { WIFI, WAN, NO_PREFERENCE };
	protected ProtocolSettings protocolSettings = null;
	protected PopProtocolClient protocolClient;
	protected String processName;
	/**
	 * Subclasses loop while this is false; terminate sets it after sending QUIT.
	 */
	protected boolean stop;
	/**
	 * Always NO_PREFERENCE here; it is passed to protocolClient.init on every connect.
	 */
	protected ConnectionPreference connPref;
	boolean isHotmail = false;
	
	public PopSession(PopTransport transport, EmailAccount account, ProtocolSettings data) {
		this.transport = transport;
		acct = account;
		// With no settings passed, they come from the account: the host picks the port from the
		// SSL flag, the login fills two positions, and the auth token comes from AccountManager.
		if (data == null) {
			EmailHost host = account.getHost();
			boolean ssl = account.isUseSsl();
			boolean tls = account.isUseTls();
			int port = host.getPort(ssl);
			data = new ProtocolSettings(account.getName(),
					host.getHostName(),
					"POP3",
					null,
					port,
					ssl,
					tls,
					0,
					account.getLogin(),
					account.getLogin(),
					account.getPassword(),
					AccountManager.getAuthToken(account),
					null,
					null);
		}
		this.protocolSettings = data;
		protocolClient       = new PopProtocolClient(this);
		stop                 = false;
		connPref = ConnectionPreference.NO_PREFERENCE;
		// The server name is lower-cased first, so "POP.LIVE.COM" also matches; a null server name
		// would throw here.
		isHotmail		= data.getServer().toLowerCase().endsWith(".live.com");
	}

	// Thread instance run() method
	abstract public void run();

	public void cancel() {
		logInfo("sync process is terminated intentionally");
		terminate();
	}

	public String getProcessName() {
		return processName;
	}

	/**
	 * Also renames the current thread, so it should be called on the thread that runs the session.
	 */
	protected void setProcessName(String name) {
		this.processName = name;
		Thread.currentThread().setName(name);
	}

	//Connect to the POP server
	protected void connect() throws IOException {
		logFine(getProcessName() + ", connecting to " + protocolSettings.getServer() + "...");
		// A null transport passes a null connection state to init.
		ConnectionState connectionState = transport == null ? null : transport.getCurrentConnectionState();
		protocolClient.init(connectionState, connPref);
		String greeting = protocolClient.getResponse();
		onGreeting(greeting);
	}

	/**
	 * Does nothing by default; subclasses may override it to inspect the greeting line.
	 */
	protected void onGreeting(String greeting){
	}

	// user/pass
	protected void login() throws AccountUnavailableException, IOException, SyncLoginException {
		logFine("logging in to " + protocolSettings.getServer() + "...");

		if (logger.isFineLoggable) logger.fine("sending username");
		String cmdStr = "user " + protocolSettings.getUsername();
		// log in with username
		SimpleCommandHandler handler = new SimpleCommandHandler(protocolClient, cmdStr);
		handler.setLogCommand(false); // don't want to log username
		handler.setResponseTimeout(PopConfig.LOGIN_RESPONSE_TIMEOUT);
		handler.execute();
		// A null result means there was no reply and gives SyncLoginException; the "not ready",
		// "lock maildrop" and "try again" texts give AccountUnavailableException, which
		// PopSyncSession reschedules; any other text counts as an unknown user.
		if (!handler.isOk()) {
			String result = handler.getResult();
			if (result == null) {
				String errMsg = "No response to determine user account";
				logWarning(errMsg);
				throw new com.belraria.mail.exceptions.SyncLoginException(errMsg);
			} else if (result.contains("Server not ready")
					|| result.contains("unable to lock maildrop")
					|| result.contains("try again")) {
				logWarning("Server not ready for authenticating user.  Retry.");
				throw new AccountUnavailableException(result);
			} else {
				logWarning("User name doesn't exist");
				throw new com.belraria.mail.exceptions.SyncLoginException(result);
			}
		}

		if (logger.isFineLoggable) logger.fine("sending password");
		cmdStr = "pass " + protocolSettings.getPassword();
		handler = new SimpleCommandHandler(protocolClient, cmdStr);
		handler.setLogCommand(false); // don't want to log password
		handler.setResponseTimeout(PopConfig.LOGIN_RESPONSE_TIMEOUT);
		handler.execute();
		// Same classification as the USER step, applied to the password reply.
		if(!handler.isOk()) {
			String result = handler.getResult();
			if (result == null) {
				String errMsg = "No response to determine user password";
				logWarning(errMsg);
				throw new com.belraria.mail.exceptions.SyncLoginException(errMsg);
			} else if (result.contains("Server not ready")
					|| result.contains("unable to lock maildrop")
					|| result.contains("try again")) {
				logWarning("Server not ready for validating password.  Retry.");
				throw new AccountUnavailableException(result);
			} else {
				logWarning("Password is incorrect");
				throw new com.belraria.mail.exceptions.SyncLoginException(result);
			}
		}

	}

	/**
	 * Sends QUIT and does not check the reply.
	 */
	protected void quit() throws IOException {
		SimpleCommandHandler handler = new SimpleCommandHandler(protocolClient, "QUIT");
		handler.execute();
	}
	
	protected void terminate() {
		// A failed QUIT is only logged, so stop is still set and the client is still closed.
		try {
			quit();
		} catch (IOException e) {
			//ignore
			logFine("Unalbe to quit POP transaction: " + e.getMessage());
		}
		stop = true; // set stop so the error handling can exit without trying to restart.
		protocolClient.close();
	}

	protected boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	protected void logInfo(String msg) {
		logger.info(getProcessName() + ", " + msg);
	}

	protected void logFine(String msg) {
		logger.fine(getProcessName() + ", " + msg);
	}

	protected void logFiner(String msg) {
		logger.finer(getProcessName() + ", " + msg);
	}

	protected void logFinest(String msg) {
		logger.finest(getProcessName() + ", " + msg);
	}

	protected void logWarning(String msg) {
		logger.warning(getProcessName() + ", " + msg);
	}

	protected void logWarning(String msg, Throwable t) {
		logger.warning(getProcessName() + ", " + msg, t);
	}


}
