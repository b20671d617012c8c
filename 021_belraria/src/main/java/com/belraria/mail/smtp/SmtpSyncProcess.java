/*
 * Sends the messages queued in an outbox folder to an SMTP server, and can also just test an
 * account's login. run builds connection settings from the folder's account. On each pass it
 * connects over the default, Wi-Fi or WAN interface, reads the greeting, sends EHLO, optionally
 * switches to TLS, authenticates and sends each pending message with MAIL FROM, RCPT TO and DATA
 * before QUIT. The socket, reader and writer are shared fields replaced on every connect and after
 * STARTTLS, so the commands must run in that order on one connection. Results go back through the
 * listeners and the folder's sync status, and handleException decides whether a failed pass is
 * retried or the loop is stopped.
 */
package com.belraria.mail.smtp;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.Credentials;
import com.belraria.mail.AbstractEmailSyncProcess;
import com.belraria.mail.ConnectionState;
import com.belraria.mail.DateFormatter;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailHost;
import com.belraria.mail.EmailWriter;
import com.belraria.mail.IncomingAccountDefinition;
import com.belraria.mail.MailLogger;
import com.belraria.mail.MailService;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.exceptions.SyncTimeoutException;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Recipient;
import com.belraria.pimsync.net.HTTPSocket;
import com.belraria.pimsync.net.HTTPSocketFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SmtpSyncProcess extends AbstractEmailSyncProcess
{
	/**
	 * Read timeout in milliseconds (15 s) applied to the socket for every reply except the one
	 * after the end of message data.
	 */
	private static final int RESPONSE_TIMEOUT = 15 * 1000;
	/**
	 * Timeout of 120 s used only while waiting for the server's verdict on a whole message,
	 * restored to RESPONSE_TIMEOUT right after.
	 */
	private static final int TRANSACTION_END_RESPONSE_TIMEOUT = 120 * 1000;
	/**
	 * With retry starting at 1, handleException allows failures with retry 1 and 2 to loop again
	 * and stops on the third, so a pass is attempted at most three times.
	 */
	private static final int MAX_RETRY = 3;
	/**
	 * Current process status code, set through setStatus or directly by doLogin; starts at the
	 * same value run sets while syncing.
	 */
	private int status = 2;
	/**
	 * Count of I/O or timeout failures so far, incremented in handleException and compared with
	 * MAX_RETRY.
	 */
	private int retry = 1;
	/**
	 * Base of the 15-minute window checked in handleException; run moves it forward once it is
	 * more than 15 minutes old.
	 */
	private long startTime = System.currentTimeMillis();

	private HTTPSocket sock;
	private SmtpReader in = null;
	private OutputStreamWriter out = null;
	/**
	 * Written by terminate and read by the run loop, volatile so a call from another thread is
	 * seen before the next pass starts.
	 */
	private volatile boolean stop = false;

	private ValidationListener validateListener;
	private SyncListener syncListener;
	private ProtocolSettings protocolSettings = null;
	private EmailAccount acct = null;
	private EmailHost host = null;
	/**
	 * Message currently being sent, kept so the error paths in handleException and onException can
	 * report which message failed.
	 */
	private Email msg = null;

	private ConnectionStateProvider connectionStateProvider;
	/**
	 * Server SIZE limit from the latest EHLO reply; 0 means no limit was learned and doSend skips
	 * the size check.
	 */
	private int maxEmailSize;
	
	//---------------------------------------------------------------------------------------------------------------//
	// define for SMTP replies
	//---------------------------------------------------------------------------------------------------------------//
	static final String SMTP_READY = "220 ";
    static final String SMTP_OK = "250 ";
    static final String SMTP_CONTINUE = "334";
    static final String SMTP_AUTHENTICATED = "235";
    static final String SMTP_START_MAIL = "354";
    static final String SMTP_PROCESSING_ERROR = "451";
    static final String SMTP_PROCESSING_TIMEOUT = "451 timeout";
    static final String SMTP_AUTHENTICATION_NOT_ENABLED = "503";
    static final String SMTP_ACCESS_DENIED = "530";
    static final String SMTP_USE_TLS = "530";
    
    /**
     * Three-digit reply codes that make doSend drop the current message after DATA instead of
     * raising an exception.
     */
    static final HashSet<String> undeliverableResponses = new HashSet<String>();
    static {
    	undeliverableResponses.add("503");		// bad sequence of commands
    	undeliverableResponses.add("550");		// invalid recipient/mailbox not found
    	undeliverableResponses.add("551");		// not local user
    	undeliverableResponses.add("552");		// exceeded storage alloc
    	undeliverableResponses.add("553");		// syntax error, malformed address
    	undeliverableResponses.add("554");		// transaction failed
    }

	protected static final MailLogger logger = MailLogger.getLogger();

	/**
	 * Constructor for the sending path; protocolSettings stays null so run builds it from the
	 * account later.
	 */
	public SmtpSyncProcess(SyncListener listener, ConnectionStateProvider connectionStateProvider)
	{
		this.syncListener = listener;
		this.connectionStateProvider = connectionStateProvider;
	}

	/**
	 * Constructor for the validation path, where the caller supplies the connection settings used
	 * by validateAccount.
	 */
	public SmtpSyncProcess(ValidationListener listener, ProtocolSettings data, ConnectionStateProvider connectionStateProvider)
	{
		this.validateListener = listener;
		this.protocolSettings = data;
		this.connectionStateProvider = connectionStateProvider;
	}

	/**
	 * Interrupts the process thread only if it is still running; the result is always false.
	 */
	public boolean attention(Thread processThread)
	{
		if(processThread.isAlive())
		{
			processThread.interrupt();
		}
		return false;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Stores the code and, when a folder is set, persists the status text to the folder and tells
	 * the sync listener; a database error is only logged, so the in-memory status is still
	 * updated.
	 */
	public void setStatus(int status, String syncStatus)
	{
		this.status = status;
		if (messageFolder != null) {
			try {
				messageFolder.setSyncStatus(syncStatus);
				messageFolder.update(new String [] {"syncStatus"});
				syncListener.onFolderSyncStatusChanged(messageFolder);
				syncListener.onSyncStatus(messageFolder, status);
			} catch (ActiveRecordException e) {
				logger.warning("Failed to update outbox status to " + syncStatus);
			}
		}
	}
	
	/**
	 * Caches the folder's account and its host, which initProtocolSettings, authenticate and
	 * moveMessageToSent rely on.
	 */
	public void setMessageFolder(SyncableEmailFolder messageList)
	{
		super.setMessageFolder(messageList);
		acct = messageFolder.getAccount();
		host = acct.getHost();
	}
	
	/**
	 * Runs the same handshake as run but sends no mail; any Throwable, including a login or I/O
	 * failure, is passed to the validation listener instead of being retried.
	 */
	public void validateAccount()
	{
		try
		{
			connect();
			getServerGreeting();
			sendEhlo();
			if (protocolSettings.getTLS()) {
				start_tls();
			}

			authenticate();

			if (this.validateListener != null)
				validateListener.onSuccess();
		}
		catch (Throwable e)
		{
			if (this.validateListener != null)
				this.validateListener.onFailure(e);
		}
		logger.warning("SMTP done.  Returning code" + protocolSettings.getResult());
	}
    
	/**
	 * Each loop pass is one full session. A successful pass calls terminate, so the loop ends
	 * after it; a failure goes to handleException, which either stops the loop or leaves stop
	 * false so the next pass reconnects.
	 */
	public void run()
	{
		logger.fine("SMTP process started...");
		initProtocolSettings();
		while(!stop)
		{
			try
			{
				setStatus(2, "Syncing...");
				// Periodically update the base of our timeout.
				if (System.currentTimeMillis() - startTime > 15 * 60 * 1000) {
					startTime = System.currentTimeMillis();
				}
				
				// Deleted entries are purged before connecting so they are never sent; sync also
				// skips any that appear later.
				removeDeletedEmails();
				connect();
				getServerGreeting();
				sendEhlo();
				// TLS is started only after the first EHLO, because start_tls needs the session
				// already greeted.
				if (protocolSettings.getTLS()) {
					start_tls();
				}
				authenticate();
				
				sync();
				quit();
			
				logger.info("SMTP sync process completed");
				terminate();
				setStatus(0, "Stopped at " + DateFormatter.timeToGDataTimestamp(System.currentTimeMillis()));	
			}
			catch(Throwable e)
			{
				handleException(e);
			}
			finally
			{
				// Runs after success and after every failure, so each retry starts from a fresh
				// socket.
				disconnect();
			}
		}
	}

	/**
	 * Deletes every outbox entry flagged as deleted; a database error only logs and lets the pass
	 * carry on.
	 */
	private void removeDeletedEmails() {
		try {
			List<FolderEntry> msgList = messageFolder.folderEntries.findAll();
			for(FolderEntry msg : msgList)
			{
				if (msg.isDeleted()) {
					logger.warning("Purging deleted email " + msg.getId());
					msg.delete();
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning("Exception removing deleted emails", e);
		}
	}

	/**
	 * Settings given to the validation constructor are kept; otherwise they are built from the
	 * folder's account, and the port is chosen by the host according to whether SSL is used.
	 */
	private void initProtocolSettings()
	{
		if(protocolSettings != null) {
			return;
		}

		acct = messageFolder.getAccount();
		host = acct.getHost();
		boolean ssl = acct.isUseSsl();
		boolean tls = acct.isUseTls();
		int port = host.getPort(ssl);
		protocolSettings = new ProtocolSettings(acct.getName(), host.getHostName(),
				"SMTP",  null, port, ssl, tls, 0, acct.getEmailAddress(),
				acct.getLogin(), acct.getPassword(), AccountManager.getAuthToken(acct),
				null, null);
	}

	/**
	 * Multi-line replies mark continuation lines with '-' as the fourth character, as in
	 * "250-PIPELINING" followed by "250 OK"; only the final line is returned, so callers check the
	 * code of that line.
	 */
	private String getResponse() throws IOException
	{
		String response = in.readLine();

		// Handle Multi-line response
	    while((response.length() > 4) && (response.charAt(3) == '-'))
	    {
	    	response = in.readLine();
	    }

	    return response;
	}

	/**
	 * Reads a multi-line EHLO reply like getResponse but passes each line to
	 * parseServiceExtension; maxEmailSize is cleared first so a limit from an earlier EHLO does
	 * not carry over.
	 */
	private String getEhloResponse() throws IOException
	{
		maxEmailSize = 0;
		String response;
		do {
			response = in.readLine();
			try {
				// A parsing problem on one capability line is only logged, so the rest of the
				// reply is still read and the stream stays in step.
				parseServiceExtension(response);
			} catch (Exception e) {
				logger.warning("Error parsing capability:", e);
			}
	    }
	    while((response.length() > 4) && (response.charAt(3) == '-'));
	    return response;
	}

	/**
	 * Only continuation lines of the form "250-SIZE n" are read; "250-SIZE " is nine characters,
	 * so substring(9) is the number. For "250-SIZE 35882577" the limit becomes 35882577, while
	 * values of 102400 (100 * 1024) or less are ignored and leave the limit at 0.
	 */
	private void parseServiceExtension(String line) throws IOException {
		line = line.toUpperCase();
		if (line.startsWith("250-SIZE ")) {
			try {
				int size = Integer.parseInt(line.substring(9));
			    if (size > 100 * 1024) {
			    	maxEmailSize = size; 
			    	logger.fine("SMTP server SIZE limit: " + size);
			    }
			} catch (NumberFormatException e) {
				logger.warning("Bad 250-SIZE response");
			}
		}
	}
	
	/**
	 * The upgrade happens only after the server answers "220 " to STARTTLS; any other reply ends
	 * the pass with SyncFailedException.
	 */
	void start_tls()
		throws IOException, SyncFailedException
	{
		writeCommand("STARTTLS");
		String str = getResponse();
		if (!str.startsWith(SMTP_READY)) {
			logger.warning("Error starting TLS: " + str);
			throw new SyncFailedException("could not start TLS");
		}

		logger.info("Starting TLS");
		sock.startTLS();

		in = new SmtpReader(sock.getInputStream());
		// The reader and writer are rebuilt on the socket's streams after the upgrade, since the
		// old ones were made before TLS started.
		out = new OutputStreamWriter(sock.getOutputStream());
		
		// Issue a new EHLO once TLS is started.
		sendEhlo();
	}

	/**
	 * Opens the socket bound to the given local address (null for none) and sets the 15 s read
	 * timeout before any reply is read.
	 */
	private void connect(String localInterface) throws IOException
	{
		logger.warning("@@@@SMTP: connect to: " + protocolSettings.getServer() + ", port=" + protocolSettings.getPort() + " useSSL=" + protocolSettings.getSSL());
		sock = HTTPSocketFactory.createHTTPSocket(protocolSettings.getServer(), protocolSettings.getPort(), protocolSettings.getSSL(), false, localInterface);
		sock.setSoTimeout(RESPONSE_TIMEOUT);
		in = new SmtpReader(sock.getInputStream());
		out = new OutputStreamWriter(sock.getOutputStream());
	}

	/**
	 * Hosted setups connect without picking an interface. Otherwise Wi-Fi is tried first and then
	 * WAN. A failure on one is logged and the next is tried, and if neither is enabled, both fail
	 * or there is no connection state, an IOException is thrown, which handleException treats as a
	 * retryable I/O error.
	 */
	private void connect()
		throws IOException
	{
		if(ConfigRoot.isHosted())
		{
			connect(null);
			return;
		}
		
		ConnectionState connectionState = connectionStateProvider.getConnectionState();
		if (connectionState != null) {
			try {
				if (connectionState.isWifiEnabled()) {
					connect(connectionState.getWifiIpAddress());
					logger.warning("Connected via Wifi");
					return;
				}
			} catch (IOException ex) {
				logger.warning("Could not connect via Wifi", ex);
			}
			
			try {
				if (connectionState.isWanEnabled()) {
					connect(connectionState.getWanIpAddress());
					logger.warning("Connected via WAN");
					return;
				}
			} catch (IOException ex) {
				logger.warning("Could not connect via Wan", ex);
			}
		}
		
		throw new IOException("No network connection available");
	}

	/**
	 * A greeting other than "220 " is only logged; the session carries on and later commands
	 * decide whether it fails.
	 */
	private String getServerGreeting()
		throws IOException, SyncLoginException
	{
		String str = getResponse();
		logger.fine("Got greeting message: " + str);
		if (!str.startsWith(SMTP_READY))
		{
			logger.warning("SMTP greeting didn't respond with 220");
		}
		return str;
	}

	/**
	 * If the final EHLO line does not start with "250 ", HELO is tried. HELO's reply is read
	 * without capability parsing, so maxEmailSize stays 0 and no size check applies in that
	 * session.
	 */
	private void sendEhlo() throws IOException, SyncLoginException, SyncFailedException
	{
		writeCommand("EHLO www.mailclient.example");
		String str = getEhloResponse();
		if (!str.startsWith(SMTP_OK)) {
			logger.warning("SMTP server rejected EHLO");
			writeCommand("HELO");
			str = getResponse();
			if (!str.startsWith(SMTP_OK)) {
				logger.warning("SMTP server rejected HELO");
				throw new SyncFailedException("Server rejected EHLO and HELO");
			}
		}
	}

	/**
	 * Three cases: the branch chosen by YahooSMTPExtension.isYahoo logs in with cookies, an
	 * account with a non-blank login and password uses AUTH LOGIN, and otherwise no AUTH is sent
	 * at all.
	 */
	private void authenticate()
			throws SyncLoginException, IOException
	{
		String login = protocolSettings.getUsername();
		String password = protocolSettings.getPassword();
		boolean useTLS = protocolSettings.getTLS();
		// Validation is tracked only for an account whose validation value is not 1000; in that
		// case doLogin records a rejection on the account.
		boolean needsValidation = (acct != null && acct.getValidation() != 1000);
		String  authCmd  = "AUTH LOGIN";

		if (YahooSMTPExtension.isYahoo(protocolSettings, acct))
		{
			EmailAccount authAccount = acct;

			// Use the linked incoming account's credentials when its login matches.
			if (acct != null) {
				EmailAccount inAccount = acct.getLinkedIncomingAccount();
				if (inAccount != null) {
					Credentials iCred = inAccount.getCredentials();
					if (iCred != null) {
						// The linked incoming account's credentials are used only when its login
						// equals this account's login.
						if(login.equals(iCred.getLogin())) {
							authAccount = inAccount;	// use the incoming creds
						}
					}
				}
			}
			YahooSMTPExtension yahooExt = new YahooSMTPExtension(protocolSettings, authAccount);
			yahooExt.authenticate();

			// In this branch the two cookie values take the place of the login and password in the
			// same two-step exchange in doLogin.
			authCmd = "AUTH XYMCOOKIE";
			login = yahooExt.cookies.getYahooYCookie();
			password = yahooExt.cookies.getYahooTCookie();
			
			// A rejected cookie login is retried once with refreshed cookies; a second
			// SyncLoginException reaches run as a login failure.
			try {
				doLogin(acct, needsValidation, authCmd, login, password, useTLS);
			} catch (SyncLoginException e) {
				logger.warning("Failed to authenticate user from yahoo due to", e);
				logger.warning("Retry with a new set of Y/T cookies");
				yahooExt.refreshCookies();
				
				login = yahooExt.cookies.getYahooYCookie();
				password = yahooExt.cookies.getYahooTCookie();
				doLogin(acct, needsValidation, authCmd, login, password, useTLS);
			}
		}
		else if(login != null && login.trim().length() != 0 && password != null && password.trim().length() != 0) 
		{
			doLogin(acct, needsValidation, authCmd, login, password, useTLS);
		}
		else if (needsValidation) {
			acct.setValidation(1000);
		}
		// else acquire anonymous access, no authentication needed
	}

	/**
	 * Walks every outbox entry once per pass. Deleted ones are removed, entries already marked as
	 * errors are skipped so a failed message is not resent on later passes, and each sent message
	 * leaves the outbox through moveMessageToSent.
	 */
	private void sync()
		throws IOException, SyncFailedException
	{
		try {
			List<FolderEntry> msgList = messageFolder.folderEntries.findAll();
			for(FolderEntry f : msgList)
			{
				boolean success = false;
				msg = (Email)f;

				if (msg.isDeleted()) {
					logger.warning("Deleting deleted email " + msg.getId());
					msg.delete();
					continue;
				}
				if (msg.isError()) {
					logger.warning("Not sending mail marked as error: " + msg.getId());
					continue;
				}
				logger.info("Sending email '" + msg.getSummary() + "'");
				success = doSend(msg);
				if (success) {
					moveMessageToSent(msg, acct);
				} else {
					// The error flag is saved before the reset, so the message stays skipped even
					// if RSET then fails.
					msg.setError(true);
					msg.update(new String[]{"flags"});
					// RSET clears the half-done transaction so the next message's MAIL FROM starts
					// clean; a non-2xx reply ends the pass.
					sendTransactionReset();
				}
			}
		} catch (ActiveRecordException e) {
			// Turning the database error into SyncFailedException makes handleException treat it
			// as fatal rather than retrying.
			throw new SyncFailedException("Unable to get the list of emails from outbox" + e.getMessage());
		}
	}

	private void disconnect()
	{
		// The field is copied to a local first, so the null check and the close act on the same
		// socket.
		HTTPSocket s = sock;
		if(s != null)
		{
			s.Close();
		}
	}

	/**
	 * I/O errors and timeouts are retried until MAX_RETRY. Login errors stop the loop, flag the
	 * account and call onLoginFailed. Any other Throwable stops the loop through onException.
	 */
	private void handleException(Throwable e)
	{
		if((e instanceof IOException) || (e instanceof SyncTimeoutException))
		{
			if (retry >= MAX_RETRY) {
				logger.warning("Terminating process after " + retry + " retries.");
				onException(7, "I/O Error");
				return;
			}
			long now = System.currentTimeMillis();
			// After more than 15 minutes without a reset of startTime, the current message is
			// reported as failed, but the pass is still retried below unless MAX_RETRY was
			// reached.
			if (now - startTime > 15 * 60 * 1000) {
				// Nothing could be sent for 15 minutes, so give up on this message.
				String reason = "Timeout in sending email";
				logger.warning("Failed to send an email due to device going into sleep mode.");
				setStatus(7, reason);
				syncListener.onMailSendFailed(msg, reason );
			}
			// The post-increment logs the current count and then raises it; with MAX_RETRY 3,
			// failures with retry 1 and 2 are retried and the next one stops the loop.
			logger.warning("Retry " + retry++ + " after : ", e);
		} else if(e instanceof SyncLoginException) {
			logger.warning("Terminated upon login error", e);
			terminate();
			setLoginFailed();
			setStatus(6, "Login error at " + DateFormatter.timeToGDataTimestamp(System.currentTimeMillis()));
			syncListener.onLoginFailed(acct, (SyncLoginException)e);
		} else {
			logger.warning("Terminated upon fatal error", e);
			onException(7, "Fatal error at " + DateFormatter.timeToGDataTimestamp(System.currentTimeMillis()) );
		}
	}

	/**
	 * The account row is written only when the flag changes, so repeated login failures do not
	 * cause repeated updates.
	 */
	private void setLoginFailed() {
		if (acct.isLoginFailed() == false) {
			acct.setLoginFailed(true);
			try {
				acct.update(new String[]{"loginFailed"});
			} catch (ActiveRecordException e) {
				logger.warning("loginFailed", e);
			}
		}
	}
	
	/**
	 * Stops the loop, publishes the status and reports the failure against the current message, or
	 * against the first outbox entry when no message was being sent yet.
	 */
	private void onException(int errCode, String errStr)
	{
		terminate();
		setStatus(errCode, errStr);
		try {
			if (msg == null) {
				msg = (Email) messageFolder.folderEntries.findFirst();
			}
			if (msg != null) {
				syncListener.onMailSendFailed(msg, errStr);
			}
		} catch (ActiveRecordException e) {
			logger.warning("Failed to send error notification", e);
		}
	}
	
	/**
	 * AUTH LOGIN-style exchange: after a 334 reply the Base64 login is sent, after another 334 the
	 * Base64 password, and only a 235 reply counts as success. Each rejection sets status
	 * directly, which does not write the folder's sync status, and marks the account's validation
	 * with 4 when validation is pending.
	 */
	private void doLogin(EmailAccount acct, boolean needsValidation,
			             String authCommand, String login, String password, boolean useTLS)
		throws SyncLoginException, IOException
	{
		logger.info("Sending login information to SMTP server...");
		logger.fine("Sending auth command: " + authCommand);
		writeCommand(authCommand);
		String str = getResponse();
		logger.finer("Got auth command response: " + str);
		if (str.startsWith(SMTP_CONTINUE))
		{
			logger.fine("Sending user name");
			writeCommand(Base64.encodeBytes(login.getBytes(), 8));	// don't break lines
			str = getResponse();
			logger.finer("Got user command response: " + str);
			if (str.startsWith(SMTP_CONTINUE))
			{
				logger.fine("Sending password");
				writeCommand(Base64.encodeBytes(password.getBytes(), 8));	// don't break lines
				str = getResponse();
				logger.finer("Got password command response: " + str);
				if (!str.startsWith(SMTP_AUTHENTICATED)) {
					status = 8;
					if (needsValidation) {
						acct.setValidation(4);
					}
					logger.warning("SMTP login failed for user \"" + login + "\": " + str);
					throw new SyncLoginException("Password is rejected");
				}
			}
		}
		else if(str.startsWith(SMTP_AUTHENTICATION_NOT_ENABLED))
		{
			logger.warning("SMTP authentication not enabled ");
			status = 8;
			throw new SyncLoginException("SMTP authentication needs to be enabled");
		}
		else if ( str.startsWith(SMTP_USE_TLS) && str.contains("authentication required")) {
			logger.warning("SMTP authentication not enabled ");
			status = 8;
			throw new SyncLoginException("SMTP authentication needs to be enabled");
		}
		else if(str.startsWith(SMTP_ACCESS_DENIED))
		{
			status = 8;
			logger.warning("TLS required for " + login);
			if (needsValidation) {
				acct.setValidation(4);
			}
			throw new SyncLoginException("TLS is required for SMTP authentication");
		}
		else
		{
			status = 8;
			logger.warning("SMTP auth not accepted: " + login);
			if (needsValidation) {
				acct.setValidation(4);
			}
			throw new SyncLoginException(str);
		}
	}

	/**
	 * Only a 2xx reply counts as success; "451 timeout" becomes SyncTimeoutException so
	 * handleException retries instead of failing outright.
	 */
	private void sendTransactionReset()
			throws IOException, SyncFailedException
	{
		logger.fine("Sending Transaction reset");
		out.write("RSET\r\n");
		out.flush();
		String str = getResponse();
		logger.fine("Transaction reset response: " + str);
		if (str.startsWith(SMTP_PROCESSING_TIMEOUT)) {
			throw new SyncTimeoutException("Timeout in reset after error: " + str);
		}
		if (!str.startsWith("2")) {
			throw new SyncFailedException("Error in reset after error: " + str);
		}
	}
	
	/**
	 * Returns true once the server accepts the message and false when the message alone must be
	 * dropped (over the size limit, no accepted recipient, undeliverable or 5xx reply). Exceptions
	 * are kept for problems that end the whole pass.
	 */
	private boolean doSend(Email msg)
			throws IOException, SyncFailedException
	{
		// A null message is reported as sent, so the caller takes the success path.
		if (msg == null) {
			return true;
		}

		long estimatedSize = EmailWriter.calculateMinimumSize(msg);
		logger.info("Estimated minimum email size: " + estimatedSize);

		// Compared only when EHLO gave a limit; with a limit of 1048576 and an estimate of 2000000
		// the message fails here before any command is sent.
		if (maxEmailSize > 0 && estimatedSize > maxEmailSize) {
			syncListener.onMailSendFailed(msg, "Email exceeds SMTP server size limit");
			return false;
		}
		
		List<Recipient> from = msg.getFromAddressList();
		if (from.size() == 0) {
			// Bail out if there is no from list.
			logger.warning("Bad message, no sender information");
			throw new SyncFailedException("Missing sender");
		}
		out.write("MAIL FROM:<");
		// Only the first From address is used as the envelope sender.
		String addr = from.get(0).getAddressString(false);
		logger.fine("Mail From: " + addr);
		out.write(addr);
		out.write(">\r\n");
		out.flush();
		String str = getResponse();
		if (str.startsWith(SMTP_PROCESSING_TIMEOUT)) {
			throw new SyncTimeoutException("Timeout in sending email with subject '" + msg.getSummary() + "' out");
		}
		// A "530" reply to MAIL FROM is raised as a login error, so handleException stops the loop
		// and reports the account instead of retrying.
		if (str.startsWith(SMTP_ACCESS_DENIED)) {
			logger.warning("Error sending MAIL command: " + str);
			throw new SyncLoginException("Access denied: " + str + ".  May need to enable SMTP authentication.");
		}
		if (!str.startsWith("2")) {
			logger.warning("Error sending MAIL command: " + str);
			throw new SyncFailedException("Invalid response from MAIL command: " + str);
		}
		ArrayList<String> errList = new ArrayList<String>();
		ArrayList<String> successList = new ArrayList<String>();
		int rcptCount = 0;
		List<Recipient> list = msg.getToAddressList();
		rcptCount += list.size();
		doRecipients(list, out, in, errList, successList);
		list = msg.getCcAddressList();
		rcptCount += list.size();
		doRecipients(list, out, in, errList, successList);
		// Should we bail here if there are errors in CC and TO list?
		list = msg.getBccAddressList();
		rcptCount += list.size();
		doRecipients(list, out, in, errList, successList);
		if (!errList.isEmpty()) {
			logger.warning("Error in verifying recipients");
		}
		// Rejected recipients are only logged; the message goes ahead if at least one RCPT TO got
		// "250 ", and fails only when none did.
		if (successList.isEmpty()) {
			logger.warning("No valid recipients, not attempting to send DATA");
			syncListener.onMailSendFailed(msg, "451 Message has no valid recipients");
			return false;
		}
		logger.fine("Sending DATA");
		writeCommand("DATA");

		str = getResponse();
		// Undeliverable codes are checked before the 354 test so that, for example, "554 no valid
		// recipients" drops only this message rather than ending the pass.
		if (handleUndeliverableResponses(msg, str)) {
			return false;
		}
		if (str.startsWith(SMTP_PROCESSING_TIMEOUT)) {
			throw new SyncTimeoutException("Timeout in sending email with subject '" + msg.getSummary() + "' out");
		}
		if (!str.startsWith(SMTP_START_MAIL)) {
			logger.warning("Error sending DATA command: " + str);
			throw new SyncFailedException("Invalid response from DATA command: " + str);
		}
		try {
			// The body goes straight to the socket's output stream, not through out; out was
			// flushed before DATA so nothing buffered there is mixed in.
			EmailWriter ew = new EmailWriter(msg, this.sock.getOutputStream());
			ew.setSkipBcc(true);		// don't output the BCC: header
			ew.writeEmail();
		}
		catch (ActiveRecordException e) {
			logger.warning("ActiveRecord exception writing email", e);
			throw new SyncFailedException(e);
		}
		logger.fine("Sending Transaction end");
		// CRLF followed by a lone dot on its own line ends the DATA section.
		out.write("\r\n.\r\n");
		out.flush();
		// Allow a much longer timeout for the response to the end of the transaction.
		sock.setSoTimeout(TRANSACTION_END_RESPONSE_TIMEOUT);
		str = getResponse();
		sock.setSoTimeout(RESPONSE_TIMEOUT);
		logger.fine(str);
		if (str.startsWith(SMTP_PROCESSING_TIMEOUT)) {
			throw new SyncTimeoutException("Timeout in sending email with subject '" + msg.getSummary() + "' out");
		}
		if(!str.startsWith("2"))
		{
			logger.warning("Message could not be sent: " + str);
			// A 5xx final reply is permanent, so only this message fails; a 4xx other than "451
			// timeout" ends the pass through SyncFailedException.
			if (str.startsWith("5")) {
				syncListener.onMailSendFailed(msg, str);
				return false;
			}
			throw new SyncFailedException("Failed to send email: " + str);
		}
		else
		{
			try {
				// After success the message is copied to the folder's upload folder when one is
				// set; a database error here is only logged and the send still counts as done.
				SmtpFolder f = (SmtpFolder)messageFolder;
				if (f.getUploadFolder() != null) {
					EmailFolder.move(msg, f.getUploadFolder());
				}
			}
			catch (ActiveRecordException e) {
				logger.warning("Failed to move sent email to SENT folder", e);
			}
		}
		return true;
	}

	/**
	 * Compares only the first three characters; "550 5.1.1 user unknown" gives "550", which is in
	 * the set, so the listener is told and true is returned. A reply shorter than three characters
	 * is compared whole.
	 */
	private boolean handleUndeliverableResponses(Email msg, String str)
	{
		String response;
		if (str.length() >= 3) {
			response = str.substring(0, 3);
		} else {
			response = str;
		}
		if (undeliverableResponses.contains(response)) {
			syncListener.onMailSendFailed(msg, str);
			return true;
		}
		return false;
	}
	
	/**
	 * Sends QUIT and logs the reply if there is one; a read failure is ignored because the socket
	 * is closed right after in run.
	 */
	void quit() 
		throws IOException
	{
	    writeCommand("QUIT");
	    try {
	    	String str = getResponse();
	    	if (str != null) {
	    		logger.finer("Quit reply: " + str);
	    	}
	    }
	    catch(IOException e) {
	    	// Don't care
	    }
	}

	/**
	 * Sends one RCPT TO per address and sorts each reply into errList or successList by whether it
	 * starts with "250 "; the result is always true, so callers use the lists.
	 */
	boolean doRecipients(List<Recipient> addrs, OutputStreamWriter out, SmtpReader in, ArrayList<String> errList, ArrayList<String> successList)
			throws IOException
	{
		for(Recipient addr: addrs)
		{
			out.write("RCPT TO:<");
			String a = addr.getAddressString(false);
			logger.finer("To: " + a);
			out.write(a);
			out.write(">\r\n");
			out.flush();
			String str = getResponse();
			if (!str.startsWith(SMTP_OK))
			{
				logger.warning("Invalid response to identifiy recipient '" + a + ": " + str);
				errList.add(str);
			}
			else {
				successList.add(str);
				logger.finer(str);
			}
		}
		return true;
	}
	
	/**
	 * Adds the CRLF terminator and flushes, so the server has the whole command before the caller
	 * blocks reading the reply.
	 */
	void writeCommand(String cmd)
			throws IOException
	{
		out.write(cmd);
		out.write("\r\n");
		out.flush();
	}

	/**
	 * With a linked incoming account, the message is moved to its sent folder only when the host
	 * is an IncomingAccountDefinition, can accept uploaded sent items, is set to keep copies and a
	 * sent folder exists; in every other case it is deleted. Either way the listener is then told
	 * it left the outbox.
	 */
	void moveMessageToSent(Email msg, EmailAccount acct)
	{
		try {
			EmailAccount linkedInAcct = acct.linkedIncomingAccount.get();
			if (linkedInAcct != null) {
				EmailFolder sentFolder = linkedInAcct.getSentFolder();
				EmailHost inEmailHost = linkedInAcct.getHost();
				
				IncomingAccountDefinition inHost = null;
				if(inEmailHost != null)
				{
					if(inEmailHost instanceof IncomingAccountDefinition)
					{
						inHost = (IncomingAccountDefinition)inEmailHost;
					} else {
						logger.warning("Incoming host is not an instance of IncomingAccountDefinition");
					}
				}
				
				if (inHost == null) {
					logger.fine("No linked email host, deleting message");
					msg.delete();
				} else if (!inHost.isCanUploadSentItems()) {
					logger.fine("Incoming host " + linkedInAcct.getName() + " can't accept uploaded sent items.");
					msg.delete();
				} else if (!inHost.shouldSaveCopyOfSentMail()) {
					logger.fine("Incoming host " + linkedInAcct.getName() + " not configured to copy sent items.");
					msg.delete();
				} else if (sentFolder == null) {
					logger.fine("No sent folder set, deleting message");
					msg.delete();
				} else {
					logger.info("Moving message to sent folder, " + linkedInAcct.getName() + ":" + sentFolder.getName());
					// Marked read and saved before the move so it appears read in the sent folder.
					msg.setRead(true);
					msg.update(new String [] {"flags"});
					EmailFolder.move(msg, sentFolder);
					syncListener.onMailChanged(msg);
				}
			} else {
				logger.finer("No linked account, deleting message");
				msg.delete();
			}
			syncListener.onDeletedMail(acct.getOutbox(), msg);
		}
		catch (ActiveRecordException e) {
			logger.warning("Failed to move sent message to SENT folder", e);
		}
	}
	
	/**
	 * Moves a failed message to the linked account's drafts folder, marked unread and as an error,
	 * then sends a brace-delimited notification naming the reason, account, message, subject and
	 * folder. Without a linked account or a drafts folder the message is deleted instead.
	 */
	void moveMessageToDrafts(Email msg, EmailAccount acct, String reason)
	{
		try {
			EmailAccount linkedInAcct = acct.linkedIncomingAccount.get();
			if (linkedInAcct != null) {
				EmailFolder draftsFolder = linkedInAcct.getDraftsFolder();
				if (draftsFolder == null) {
					logger.fine("No drafts folder set, deleting message");
					msg.delete();
				} else {
					logger.fine("Moving message to drafts folder, " + linkedInAcct.getName() + ":" + draftsFolder.getName());
					msg.setRead(false);
					msg.setError(true);
					msg.update(new String [] {"flags"});
					EmailFolder.move(msg, draftsFolder);
					// Send a completion notification
					StringBuilder sb = new StringBuilder(256);
					sb.append('{');

					MailService.append(sb, "type", "sendError", false);
					MailService.append(sb, "reason", reason);
					MailService.append(sb, "account", linkedInAcct.getIdAsString());
					MailService.append(sb, "accountDomain", linkedInAcct.getAccountDomain());
					MailService.append(sb, "message", msg.getIdAsString());
					MailService.append(sb, "subject", msg.getSummary());
					MailService.append(sb, "folder", draftsFolder.getIdAsString());
				
					sb.append('}');
					String n = sb.toString();
					logger.fine("Notify: ");
					logger.fine(n);
					MailService.getService().sendNotification(n); 
				}
			} else {
				logger.fine("No linked account, deleting message");
				msg.delete();
			}
		}
		catch (ActiveRecordException e) {
			logger.warning("Error moving email to drafts", e);
		}
	}
	
	/**
	 * Only sets stop, so a pass in progress finishes and the loop ends before the next one; it
	 * always returns false.
	 */
	public boolean terminate()
	{
		stop = true;
		return false;
	}
}
