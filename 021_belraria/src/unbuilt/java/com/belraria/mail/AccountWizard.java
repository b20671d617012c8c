/*
 * Works out and checks mail server settings for an address, then either creates the account or
 * sends an error code through a service message. determineAccountSettings picks candidate servers
 * from a corporate special case, stored Yahoo preferences, a table of known providers or guessed
 * host patterns, and validateAccountSettings probes one inbound and outbound pair that the user
 * supplies. Each probe runs asynchronously and reports through an AccountWizardValidationListener
 * into onValidate. onValidate counts the outstanding requests, keeps the best inbound and outbound
 * result and decides when to finish. A WizardTimer limits the wait, and returnWizardResultToUser
 * answers only once, whether the last callback or the timeout reaches it first. The flags and
 * counters are never reset, so each instance serves a single setup run.
 */
package com.belraria.mail;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.exceptions.AccountUnavailableException;
import com.belraria.mail.exceptions.SecurityPolicyException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.ImapAuthenticator;
import com.belraria.mail.imap.YahooImap;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.mail.pop.PopAuthenticator;
import com.belraria.mail.smtp.SmtpSyncProcess;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.mail.transports.eas.EasAuthenticator;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pimsync.auth.YahooLoginException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ConnectionStateProvider handed to ImapAuthenticator and SmtpSyncProcess, which
 * receive this instance.
 */
public class AccountWizard implements ConnectionStateProvider {
	/**
	 * Reply channel for the current run. Each entry point sets it first, and it is used later from
	 * callback or timer threads to send the answer.
	 */
	private ServiceMessage msg;
	/**
	 * Pending timeout, or null. setTimeout replaces it and clearTimeout stops it and drops it.
	 */
	private WizardTimer timer = null;

	/**
	 * The last SMTP probe started. Each validateSMTPSettings call overwrites these three fields,
	 * so with several SMTP probes in flight they refer only to the newest one.
	 */
	private SmtpSyncProcess smtpSyncProcess = null;
	private ProtocolSettings smtpProtocolSettings = null;
	private Thread smtpSyncThread = null;

	/**
	 * True only in validateAccountSettings. It turns off the username retry, the forced
	 * unauthenticated outbound and the mapping of low error codes to 50 or 51.
	 */
	private boolean isManualSetup = false;
	/**
	 * Set when the server names came from the corporate case, the Yahoo preferences or the
	 * provider table rather than from guessing. It selects error code 50 over 51.
	 */
	private boolean isPredefinedDomain = false;

	/**
	 * Highest-ranked results so far by pickBestResult, split by protocol in onValidate. The
	 * outbound one may also be set without a probe in hosted mode, or cleared for manual EAS.
	 */
	private ProtocolSettings bestInboundServer = null;
	private ProtocolSettings bestOutboundServer = null;
	/**
	 * Text carried by whichever callback last became the best inbound result. It is used as
	 * errorText only when the inbound code is 100 or 15.
	 */
	private String bestServerMessage = "";
	
	/**
	 * Passed to account creation. It stays null in automatic setup.
	 */
	private String rootFolder = null;

	protected static final MailLogger logger = MailLogger.getLogger();

	/**
	 * Given only to EasAuthenticator instances.
	 */
	private final SecurityPolicyManager policyManager;

	public AccountWizard(SecurityPolicyManager policyManger) {
		this.policyManager = policyManger;
	}

	/**
	 * Starts automatic setup and returns once every probe has been dispatched. The answer is sent
	 * later from onValidate or from the timer.
	 */
	public void determineAccountSettings(ServiceMessage message, String email, String password) throws LSException {
		msg = message;

		email = email.toLowerCase();
		String domain = email.substring(email.lastIndexOf("@") + 1);
		logger.log(Level.WARNING, "Wizard starting: domain=" + domain);

		// With more than one '@', only the text before the last '@' is kept as the email. For
		// example, "a@b@c" leaves email "a@b" and domain "c".
		if (email.indexOf("@") != email.lastIndexOf("@")) {
			email = email.substring(0, email.lastIndexOf("@"));
		}

		// Error code 1. Nothing has been dispatched yet, so no timer is started.
		if (email.length() == 0 || domain.length() == 0) {
			message.respondError("1", "Wizard: Can't determine username or domain");
			return;
		}

		if (!isConnectionAvailable()) {
			message.respondError("3", "Wizard: No Internet connection");
			logger.log(Level.WARNING, "Wizard: No Internet Connection");
			return;
		}

		//check for the special corporate account
		if (domain.equals("corp.example")) {
			// The corporate case sends only the EAS probe built by createPalmAccount. Generation
			// is therefore marked done first, and this path returns before the timeout below is
			// set.
			doneGeneratingRequests = true;
			isPredefinedDomain = true;
			createPalmAccount(email, password);
			return;
		}

		// This 40-second limit covers every probe dispatched below, and onValidate may later
		// shorten it to 2 seconds.
		setTimeout(40);

		if (isYahooDomain(domain)) {
			logger.log(Level.WARNING, "Wizard: Found Yahoo domain - " + domain);
			isPredefinedDomain = true;

			YahooPrefs prfs = null;
			try {
				prfs = (YahooPrefs) YahooPrefs.get(YahooPrefs.class);
			} catch (ActiveRecordException e) {
				logger.log(Level.WARNING, "Unable to get YahooPrefs from database", e);
			}

			// If there are no stored preferences or Yahoo IMAP is unavailable, this branch sends
			// nothing. The domain then falls through to the provider table, where several of these
			// domains also appear.
			if (prfs != null && YahooImap.isAvailable()) {

				String server = prfs.getImapHost();
				int port = prfs.getImapPort();
				boolean ssl = prfs.isImapSSL();
				String name = "Validate_YahooIMAP_" + domain;

				// Priority 10 is the top rank, so a success here can count as perfect in
				// onValidate.
				ProtocolSettings data = new ProtocolSettings(name, server, YAHOO, YAHOO, port, ssl, false, 10, email,
						email, password);

				logger.log(Level.FINE, "Wizard: Attempting Yahoo to " + server + ":" + port + ".  SSL=" + ssl);
				MailAuthenticator transport = getAuthenticatorFromProtocol(YAHOO, new AccountWizardValidationListener(
				        this, data), data);

				if (transport != null) {
					transport.validate();
					numberOfRequests++;
				}

				server = prfs.getSmtpHost();
				port = prfs.getSmtpPort();
				ssl = prfs.isSmtpSSL();
				name = "Validate_YahooSMTP_" + domain;

				ProtocolSettings dataSMTP = new ProtocolSettings(name, server, SMTP, null, port, ssl, false, 10, email,
						email, password);

				logger.log(Level.FINE, "Wizard: Attempting Yahoo SMTP to " + server + ":" + port + ".  SSL=" + ssl);
				// Hosted mode skips the SMTP probe and records the outbound server as already
				// successful (1000), so only the inbound callback is awaited.
				if (ConfigRoot.isHosted()) {
					bestOutboundServer = dataSMTP;
					bestOutboundServer.setResult(1000);
				} else {
					validateSMTPSettings(dataSMTP);
					numberOfRequests++;
				}
				// Setting this only after all probes are sent keeps onValidate from finishing
				// while requests are still being added. Callbacks that arrive earlier only record
				// their results, and if no later callback comes the timer supplies the answer.
				doneGeneratingRequests = true;
				return;
			}
		}

		//first check our predefined accounts since they have the best hints
		for (int i = 0; PredefinedAccounts[i][0] != ""; i++) {
			// Every matching row is tried. A domain with several rows, such as cox.net with three,
			// sends one inbound and one outbound probe per row.
			if (PredefinedAccounts[i][1].equals(domain)) {
				logger.log(Level.FINE, "Wizard: Found predefined domain " + PredefinedAccounts[i][0] + ":"
				        + PredefinedAccounts[i][2]);
				isPredefinedDomain = true;

				// Columns 3 to 5 hold the inbound host, port and encryption, and columns 6 to 8
				// hold the outbound ones. These numeric indexes match the DB_ constants.
				String server = PredefinedAccounts[i][3];
				String protocol = PredefinedAccounts[i][2];
				int port = Integer.parseInt(PredefinedAccounts[i][4]);
				// The encryption column holds the SSL, TLS or NONE constant, and NONE sets neither
				// flag.
				boolean ssl = (PredefinedAccounts[i][5] == SSL);
				boolean tls = (PredefinedAccounts[i][5] == TLS);
				int priority = Integer.parseInt(PredefinedAccounts[i][DB_PRIORITY]);
				// The name joins protocol, host, port and encryption, for example
				// "Validate_IMAPimap.gmail.com993SSL".
				String name = "Validate_" + protocol + server + PredefinedAccounts[i][4] + PredefinedAccounts[i][5];

				ProtocolSettings data = new ProtocolSettings(name, server, protocol, PredefinedAccounts[i][0], port,
						ssl, tls, priority, email, email, password);

				logger.log(Level.FINE, "Wizard: Attempting " + protocol + " to " + server + ":" + port + ".  SSL="
				        + ssl);
				MailAuthenticator transport = getAuthenticatorFromProtocol(protocol, new AccountWizardValidationListener(
				        this, data), data);
				// A row's outbound probe is sent only if its inbound protocol has an
				// authenticator.
				if (transport != null) {
					transport.validate();
					numberOfRequests++;

					//Creating SMTP Protocol Data:
					server = PredefinedAccounts[i][6];
					protocol = SMTP;
					port = Integer.parseInt(PredefinedAccounts[i][7]);
					ssl = (PredefinedAccounts[i][8] == SSL);
					tls = (PredefinedAccounts[i][8] == TLS);
					priority = Integer.parseInt(PredefinedAccounts[i][DB_PRIORITY]);
					name = "Validate_" + protocol + server + PredefinedAccounts[i][7] + PredefinedAccounts[i][8];

					// For a row marked NO AUTH, the outbound settings are built with empty email
					// and password.
					if (PredefinedAccounts[i][DB_OUT_AUTH].equals(NO_AUTH)) {
						email = "";
						password = "";
					}

					ProtocolSettings dataSMTP = new ProtocolSettings(name, server, protocol, null, port, ssl, tls,
							priority, email, email, password);

					logger.log(Level.FINE, "Wizard: Attempting " + protocol + " to " + server + ":" + port + ".  SSL="
					        + ssl);
					if (ConfigRoot.isHosted()) {
						bestOutboundServer = dataSMTP;
						bestOutboundServer.setResult(1000);
					} else {
						validateSMTPSettings(dataSMTP);
						numberOfRequests++;
					}
				}
			}
		}

		//exit out if we found a matching predefined account
		if (numberOfRequests > 0) {
			// Any predefined match ends generation here, so guessed hosts are tried only for
			// unknown domains.
			doneGeneratingRequests = true;
			return;
		}

		//we haven't found an account so try some standard patterns
		for (int i = 0; ServerConfig[i][S_TYPE] != ""; i++) {
			// An empty prefix probes the bare domain.
			String server = domain;

			if (ServerConfig[i][S_PREFIX].length() > 0) {
				// For example, prefix "imap" with domain "mail.example" gives host
				// "imap.mail.example".
				server = ServerConfig[i][S_PREFIX] + "." + domain;
			}

			String protocol = ServerConfig[i][S_TYPE];
			int port = Integer.parseInt(ServerConfig[i][S_PORT]);
			// Guessed servers never use TLS. Only the SSL flag comes from the table.
			boolean ssl = (ServerConfig[i][S_SSL] == SSL);
			int priority = Integer.parseInt(ServerConfig[i][S_PRIORITY]);
			String name = "Validate_" + protocol + server + ServerConfig[i][S_PORT] + ServerConfig[i][S_SSL];

			ProtocolSettings data = new ProtocolSettings(name, server, protocol, null, port, ssl, false, priority,
					email, email, password);

			logger.log(Level.FINE, "Wizard: Attempting " + protocol + " to " + server + ":" + port + ".  SSL=" + ssl);
			// SMTP rows run on their own thread. Other protocols need an authenticator, and a row
			// without one is skipped and not counted.
			if (!protocol.equals(SMTP)) {
				MailAuthenticator transport = getAuthenticatorFromProtocol(protocol,
						new AccountWizardValidationListener(this, data), data);
				if (transport == null) {
					continue;
				}
				transport.validate();
			} else {
				validateSMTPSettings(data);
			}
			numberOfRequests++;
		}

		if (numberOfRequests == 0) {
			msg.respondError("4", "Wizard: No servers to connect to");
		}

		logger.log(Level.WARNING, "Wizard: Done sending requests. Num = " + numberOfRequests + " outstanding requests");
		doneGeneratingRequests = true;
	}

	/**
	 * Starts manual setup with the user's own inbound and outbound settings. These settings get no
	 * username retry and no host guessing.
	 */
	public void validateAccountSettings(ServiceMessage message, ProtocolSettings in, ProtocolSettings out, String rootFolder)
	        throws LSException {
		msg = message;
		this.rootFolder = rootFolder;
		isManualSetup = true;
		logger.log(Level.WARNING, "Manual starting: server = " + in.getServer());

		if (!isConnectionAvailable()) {
			message.respondError("3", "Manual: No Internet connection");
			logger.log(Level.WARNING, "Manual: No Internet Connection");
			return;
		}

		// EAS gets 120 seconds and other protocols get 60.
		if (in.getProtocol().equals(EAS)) {
			setTimeout(120);
		} else {
			setTimeout(60);
		}

		logger.log(Level.WARNING, "Manual: Attempting " + in.getProtocol() + " to " + in.getServer() + ":"
		        + in.getPort() + ".  SSL=" + in.getSSL());
		MailAuthenticator transport = getAuthenticatorFromProtocol(in.getProtocol(), new AccountWizardValidationListener(
		        this, in), in);

		if (transport != null) {
			transport.validate();
			numberOfRequests++;
		}

		logger.log(Level.WARNING, "Manual: Attempting " + out.getProtocol() + " to " + out.getServer() + ":"
		        + out.getPort() + ".  SSL=" + out.getSSL());

		// EAS needs no outbound server, so none is probed. returnWizardResultToUser then treats a
		// validated EAS inbound as enough.
		if (in.getProtocol().equals(EAS)) {
			bestOutboundServer = null;
		} else if (ConfigRoot.isHosted()) {
			bestOutboundServer = out;
			bestOutboundServer.setResult(1000);
		} else {
			validateSMTPSettings(out);
			numberOfRequests++;
		}

		if (numberOfRequests == 0) {
			msg.respondError("4", "Manual: No servers to connect to");
			logger.log(Level.WARNING, "Manual: ERROR - Unable to validate manual setup!!!");
			return;
		}

		logger.log(Level.FINE, "Manual: Done sending requests. Num = " + numberOfRequests + " outstanding requests");
		doneGeneratingRequests = true;
	}

	/**
	 * Hosted mode always reports a connection. Otherwise the service's last recorded state
	 * decides, and a missing state counts as offline.
	 */
	private boolean isConnectionAvailable() {
		if (ConfigRoot.isHosted())
			return true;

		ConnectionState connState = MailService.getService().lastConnectionState;
		if (connState == null) {
			// incomplete initialization
			return false;
		}

		return connState.isInternetConnectionAvailable();
	}

	/**
	 * Maps a protocol name to its validator: IMAP and YAHOO share ImapAuthenticator, and EAS gets
	 * the policy manager. SMTP and unknown names return null, which the callers use to skip a
	 * probe.
	 */
	private MailAuthenticator getAuthenticatorFromProtocol(String protocol, ValidationListener validationListener,
	        ProtocolSettings protocolSettings) {

		if (protocol.equals(IMAP) || protocol.equals(YAHOO)) {
			return new ImapAuthenticator(validationListener, protocolSettings, this);
		} else if (protocol.equals(EAS)) {
			return new EasAuthenticator(validationListener, protocolSettings, policyManager);
		} else if (protocol.equals(POP3)) {
			return new PopAuthenticator(validationListener, protocolSettings);
		}

		return null;
	}

	/**
	 * Probes dispatched but not yet reported. The senders increment it, and onValidate decrements
	 * it once per callback.
	 */
	private int numberOfRequests = 0;
	private boolean doneGeneratingRequests = false;
	/**
	 * Set once by returnWizardResultToUser so that the user is answered once and later callbacks
	 * are ignored.
	 */
	private boolean wizardHasResponded = false;
	/**
	 * Limits the 2-second shortening to once per run.
	 */
	private boolean timeoutShortened = false;

	/**
	 * Called from probe threads. It is synchronized so that the counter and the best results
	 * change one callback at a time.
	 */
	public synchronized void onValidate(ProtocolSettings data, String serverMessage) {
		if (wizardHasResponded) {
			return;
		}

		logger.log(Level.FINE, "Wizard: onValidate has " + numberOfRequests + " outstanding requests. Done="
		        + doneGeneratingRequests);
		logger.log(Level.WARNING, "Wizard: Result=" + data.getResult() + " for " + data.getProtocol() + " - "
		        + data.getServer() + ":" + data.getPort() + " ssl=" + data.getSSL());

		numberOfRequests--;

		// The protocol decides which side a result is ranked on, and SMTP is the only outbound
		// protocol.
		if (data.getProtocol().equals(POP3) || data.getProtocol().equals(IMAP) || data.getProtocol().equals(EAS)
				|| data.getProtocol().equals(YAHOO)) {
			bestInboundServer = pickBestResult(bestInboundServer, data);
			if (bestInboundServer == data) {
				bestServerMessage = serverMessage;
			}
		} else {
			bestOutboundServer = pickBestResult(bestOutboundServer, data);
		}

		if (!isManualSetup && data.getResult() == 100) {
			logger.log(Level.FINE, "Wizard: Username/password failed.");
			if (data.getUsername().equals(data.getEmail())) {
				data.setUsername(data.getEmail().substring(0, data.getEmail().indexOf("@")));
				logger
				        .log(Level.INFO, "Wizard: Trying again, using username instead of email address to login");
				// The retry validates the same settings object again with a new listener and adds
				// it back to the count. Returning here skips the finish checks for this callback.
				if (data.getProtocol() == SMTP) {
					validateSMTPSettings(data);
					numberOfRequests++;
					return;
				} else {
					MailAuthenticator transport = getAuthenticatorFromProtocol(data.getProtocol(),
							new AccountWizardValidationListener(this, data), data);
					if (transport != null) {
						transport.validate();
						numberOfRequests++;
						return;
					}
				}
			}
		}

		if (!doneGeneratingRequests) {
			return;
		}

		// Perfect means success (1000) at top priority 10. With perfect results on both sides, the
		// wizard answers without waiting for slower probes.
		boolean perfectInbound = (bestInboundServer != null
				&& bestInboundServer.getResult() == 1000 && bestInboundServer.getPriority() == 10);

		boolean perfectOutbound = (bestOutboundServer != null
				&& bestOutboundServer.getResult() == 1000 && bestOutboundServer.getPriority() == 10);

		// For example, two probes are out and one IMAP success at priority 10 arrives while the
		// hosted outbound is preset at 1000 with priority 10. The answer goes out even though the
		// other probe is still running.
		if (numberOfRequests == 0 || perfectInbound && perfectOutbound) {
			logger.log(Level.WARNING,
					"Wizard: Perfect results or no outstanding requests.  Returning result to user...");
			clearTimeout();
			returnWizardResultToUser();
		} else if (!timeoutShortened) {
			boolean goodEnoughInbound = (bestInboundServer != null && bestInboundServer.getResult() == 1000);
			boolean goodEnoughOutbound = (bestOutboundServer != null && bestOutboundServer.getResult() == 1000);

			// When successes have lower priority, a better-ranked probe still gets 2 seconds to
			// report.
			if (goodEnoughInbound && goodEnoughOutbound) {
				// reduce the timeout to 2 seconds
				logger.log(Level.WARNING, "Wizard: Results are good enough.  Reducing timout to 2 seconds");
				clearTimeout();
				setTimeout(2);
				timeoutShortened = true;
			}
		}
	}

	/**
	 * The higher result wins; on equal results the higher priority wins, and on a full tie the
	 * newer result replaces the old. For example, best 100 at priority 10 against new 1000 at
	 * priority 5 picks the new one, while best 1000/10 against new 1000/9 keeps the best.
	 */
	private ProtocolSettings pickBestResult(ProtocolSettings bestSoFar, ProtocolSettings newResult) {
		if (bestSoFar == null)
			return newResult;

		if (bestSoFar.getResult() > newResult.getResult())
			return bestSoFar;

		if (bestSoFar.getResult() < newResult.getResult())
			return newResult;

		if (bestSoFar.getPriority() > newResult.getPriority())
			return bestSoFar;

		return newResult;
	}

	/**
	 * Reached from onValidate or from the timer thread. It is synchronized and guarded by
	 * wizardHasResponded so only the first caller answers.
	 */
	private synchronized void returnWizardResultToUser() {
		boolean accountCreatedSuccessfully = false;

		if (wizardHasResponded) {
			return;
		}

		wizardHasResponded = true;
		logger.log(Level.WARNING, "Wizard: returnWizardResultToUser. requests outstanding=" + numberOfRequests);

		boolean inboundValidated = bestInboundServer != null
				&& bestInboundServer.getResult() == 1000;

		// In automatic setup, an outbound login failure (100) alongside an inbound result of 100
		// or more becomes a success with empty credentials. The account is then created to send
		// without authentication.
		if (!isManualSetup && bestInboundServer != null && bestInboundServer.getResult() >= 100 &&
				bestOutboundServer != null &&
				bestOutboundServer.getResult() == 100) {

			// both servers validated, but are forcing to NOT use authentication
			logger.log(Level.WARNING,"Wizard: Setting SMTP server to not use authentication");

			bestOutboundServer.setResult(1000);
			bestOutboundServer.setUsername("");
			bestOutboundServer.setPassword("");
		}

		// Operator precedence groups this as (inbound validated and EAS) or (outbound succeeded).
		boolean outboundValidated = inboundValidated && bestInboundServer.getProtocol().equals(EAS)
			|| bestOutboundServer != null && bestOutboundServer.getResult() == 1000;


		if (inboundValidated && outboundValidated) {
			logger.log(Level.WARNING, "Wizard: Best result=" + bestInboundServer.getResult() + " for "
					+ bestInboundServer.getProtocol() + " - " + bestInboundServer.getServer() + ":"
					+ bestInboundServer.getPort() + "  " + bestInboundServer.getUsername());
			try {
				MailService m = MailService.getService();
				if (m != null) {
					m.CreateAccountFromSettings(bestInboundServer, bestOutboundServer, rootFolder, bestInboundServer
					        .getPassword());
					accountCreatedSuccessfully = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				accountCreatedSuccessfully = false;
			}
		}

		try {
			if (accountCreatedSuccessfully == true) {
				msg.respondTrue();
			} else {
				String response = "Wizard: Unable to determine settings";

				JSONObject setupDetails = null;

				// Server details are attached when the inbound succeeded, or when EAS failed with
				// 502, the code the exception map gives SecurityPolicyException.
				if ( inboundValidated
						|| (bestInboundServer != null
								&& bestInboundServer.getResult() == 502
								&& bestInboundServer.getProtocol().equals(EAS))) {
					JSONObject syncStatus = new JSONObject();

					try {
						syncStatus.put("protocol", bestInboundServer.getProtocol());
						syncStatus.put("server", bestInboundServer.getServer());
						syncStatus.put("port", bestInboundServer.getPort());
						syncStatus.put("username", bestInboundServer.getUsername());
						syncStatus.put("ssl", bestInboundServer.getSSL());
						setupDetails = syncStatus;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A missing side counts as 4.
				int inboundResult = bestInboundServer != null ? bestInboundServer.getResult()
						: 4;

				int outboundResult = bestOutboundServer != null ? bestOutboundServer.getResult()
						: 4;

				// The lower of the two codes is reported, except for EAS, where only the inbound
				// code counts. For example, inbound 1000 with outbound 12 reports 12.
				int worstResult = inboundResult < outboundResult ? inboundResult : outboundResult;
				logger.log(Level.WARNING, "Wizard: inbound=" + inboundResult + " outbound=" + outboundResult );
				if (bestInboundServer != null && bestInboundServer.getProtocol().equals(EAS)) {
					worstResult = inboundResult;
				}

				// For codes 100 and 15, the server's own text replaces the generic message. That
				// text may be null if the failure carried none.
				if (inboundResult == 100
						|| inboundResult == 15)
					response = bestServerMessage;

				// Automatic setup reports a login failure as 101.
				if (!isManualSetup && worstResult == 100) {
					worstResult = 101;
				}

				// for non-manual setup, interpret the kickoff result codes
				if (!isManualSetup && worstResult < 51
						&& worstResult != 15) {
					// In automatic setup, codes below 51 other than 15 collapse to 50 or 51. For
					// example, a guessed domain whose best inbound timed out (12) with outbound
					// 1000 reports 51, while a table domain in the same situation reports 50.
					if (isPredefinedDomain) {
						// if predefined domain, we were given the server name, so errorCode=50
						worstResult = 50;
					} else {
						// if not predefined domain, we had to guess the best server name, so throw errorCode=51
						worstResult = 51;
					}
				}

				// The error reply is a JSON object with errorCode as a string, errorText and an
				// optional setupDetails. If building it fails, a plain error with the same code
				// and text is sent instead.
				JSONObject error = new JSONObject();
				try {
					error.put("errorCode", String.valueOf(worstResult));
					error.put("errorText", response);
					if (setupDetails != null) {
						error.put("setupDetails", setupDetails);
					}
					msg.respond(error.toString());
				} catch (JSONException e) {
					msg.respondError("" + worstResult, response);
				}

			}
		} catch (LSException e) {
		}
	}

	public EmailAccount getAccount() {
		return null;
	}

	/**
	 * Builds and sends the single EAS probe for the corporate domain.
	 */
	private void createPalmAccount(String email, String password) {
		// derive a "first last" username from a "first.last@" address
		String username = email;

		Pattern p = Pattern.compile("(.*)\\.(.*)@corp.example");
		Matcher m = p.matcher(email);

		if (m.matches()) {
			username = m.replaceAll("$1 $2");
		}

		logger.log(Level.FINE, "Wizard: creating corporate account");
		ProtocolSettings data;
		// The email stays as the account email, while the derived name becomes the login username.
		data = new ProtocolSettings("Corporate", "https://mail.corp.example", EAS, EAS, 443, true, false, 10, email, username,
				password);

		MailAuthenticator transport = getAuthenticatorFromProtocol(EAS,
		                                                           new AccountWizardValidationListener(this, data),
		                                                           data);
		if (transport == null) {
			return;
		}
		numberOfRequests++;

		logger.log(Level.FINE, "Wizard: validating corporate account");
		transport.validate();
	}

	/**
	 * Each call replaces the shared SMTP fields; the Runnable keeps its own copies taken at call
	 * time, so each thread validates and logs the settings it was started for.
	 */
	private void validateSMTPSettings(ProtocolSettings data) {
		smtpProtocolSettings = data;

		smtpSyncProcess = new SmtpSyncProcess(new AccountWizardValidationListener(this, smtpProtocolSettings),smtpProtocolSettings, this);
		final SmtpSyncProcess process = smtpSyncProcess;
		final ProtocolSettings settings = smtpProtocolSettings;

		Runnable r = new Runnable() {
			public void run() {
				try {
					process.validateAccount();
				} finally {
					// Logging in finally records the result even when validateAccount throws.
					logger.log(Level.FINE, "Wizard: SMTP validation result = " + settings.getResult());
				}
			}
		};

		// The thread runs independently. Its outcome reaches onValidate through the listener built
		// above, not through this method.
		smtpSyncThread = new Thread(r);
		smtpSyncThread.start();
	}

	/**
	 * A Timer that runs one WizardTimerTask. The task does the waiting itself, so the timer thread
	 * stays busy for the whole timeout.
	 */
	class WizardTimer extends Timer {

		WizardTimerTask task = null;

		WizardTimer(WizardTimerTask task) {
			this.task = task;
		}

		public void start() {
			// Scheduling at the current date starts the task at once; the actual delay is the wait
			// inside run.
			super.schedule(task, new Date());
		}

		public void stop() {
			// After the task has finished waiting there is nothing to stop. Otherwise the timer is
			// cancelled and the task is woken early.
			if (!task.done) {
				super.cancel();
				task.cancel();
			}
		}

	}

	private void setTimeout(int timeout) {

		// Any earlier timer is stopped first, so at most one timeout is pending at a time.
		clearTimeout();

		logger.log(Level.FINE, "Wizard: setTimeout for " + timeout + " seconds");

		timer = new WizardTimer(new WizardTimerTask(timeout));
		timer.start();
	}

	private void clearTimeout() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	class WizardTimerTask extends TimerTask {

		/**
		 * Monitor the timer thread waits on. cancel notifies it to end the wait early.
		 */
		Object WAITER = new Object();
		long timeout;
		boolean done;

		WizardTimerTask(int t) {
			// Converts seconds to milliseconds, so 40 becomes 40000.
			timeout = t * 1000;
			done = false;
		}

		@Override
		public void run() {
			if (done) {
				return;
			}
			boolean expired = false;
			synchronized (WAITER) {
				try {
					WAITER.wait(timeout);
					// Only a full wait counts as expiry. With 40000 ms, a wake-up by cancel after
					// 5000 ms measures 5000, which is less than 40000, so no answer is sent. An
					// unnotified wait returns after about 40000 ms and calls
					// returnWizardResultToUser.
					long execTime = System.currentTimeMillis() - scheduledExecutionTime();
					expired = execTime >= timeout;
					done = true;
				} catch (InterruptedException ignore) {
				}
			}
			if (expired) {
				returnWizardResultToUser();
			}
		}

		@Override
		public boolean cancel() {
			// Returns whether the wait had already ended. TimerTask's own cancel is not called
			// here.
			if (!done) {
				synchronized (WAITER) {
					WAITER.notify();
				}
			}
			return done;
		}
	}

	/*
	 * MISC DATA
	 */
	static final String SSL = "SSL";
	/**
	 * Encryption, protocol and authentication names used in the tables and in ProtocolSettings,
	 * and the tables hold these same constants.
	 */
	static final String TLS = "TLS";
	static final String NO_ENCRYPTION = "NONE";

	static final String IMAP = "IMAP";
	static final String POP3 = "POP3";
	static final String YAHOO = "YAHOO";
	static final String SMTP = "SMTP";
	static final String EAS = "EAS";

	/**
	 * Values of the DB_OUT_AUTH column. Only NO AUTH changes behavior.
	 */
	static final String NO_AUTH = "NO AUTH";
	static final String USE_INBOUND = "INBOUND";

	static final int MAX_PRIORITY = 10;

	/*
	 * SERVER CONFIGURATION
	 */
	static final int S_PREFIX = 0;
	/**
	 * Column indexes into ServerConfig.
	 */
	static final int S_TYPE = 1;
	static final int S_PORT = 2;
	static final int S_SSL = 3;
	static final int S_PRIORITY = 4;

	/**
	 * Guessed host patterns, tried in order for domains with no predefined row. Each row gives
	 * host prefix, protocol, port, encryption and priority. The {"", ""} row ends the loop, so it
	 * must stay last.
	 */
	static final String[][] ServerConfig = { { "imap", IMAP, "993", SSL, "10" }, { "imap", IMAP, "143", NO_ENCRYPTION,"9" },
	        { "mail", IMAP, "993", SSL, "8" }, { "mail", IMAP, "143", NO_ENCRYPTION, "7" }, { "", IMAP, "993", SSL, "6" },
	        { "", IMAP, "143", NO_ENCRYPTION, "5" }, { "pop", POP3, "995", SSL, "4" },
	        { "pop", POP3, "110", NO_ENCRYPTION, "3" }, { "pop3", POP3, "995", SSL, "4" },
	        { "pop3", POP3, "110", NO_ENCRYPTION, "3" }, { "pop.mail", POP3, "995", SSL, "10" },
	        { "mail", POP3, "995", SSL, "2" }, { "mail", POP3, "110", NO_ENCRYPTION, "1" },
	        { "", POP3, "995", SSL, "1" }, { "", POP3, "110", NO_ENCRYPTION, "1" },
	        { "smtp", SMTP, "587", SSL, "10" }, { "smtp", SMTP, "587", NO_ENCRYPTION, "9" },
	        { "mail", SMTP, "587", SSL, "8" }, { "mail", SMTP, "587", NO_ENCRYPTION, "7" },
	        { "smtp", SMTP, "465", SSL, "10" }, { "smtp", SMTP, "465", NO_ENCRYPTION, "9" },
	        { "mail", SMTP, "465", SSL, "8" }, { "mail", SMTP, "465", NO_ENCRYPTION, "7" },
	        { "smtp.mail", SMTP, "465", SSL,"10" }, { "smtp", SMTP, "25", SSL, "6" },
	        { "smtp", SMTP, "25", NO_ENCRYPTION, "5" }, { "mail", SMTP, "25", SSL, "4" },
	        { "mail", SMTP, "25", NO_ENCRYPTION, "3" }, { "", "" } };

	/*
	 * PREDEFINED ACCOUNTS
	 */
	static final int DB_NAME = 0;
	/**
	 * Column indexes into PredefinedAccounts.
	 */
	static final int DB_DOMAIN = 1;
	static final int DB_TYPE = 2;
	static final int DB_IN_SERVER = 3;
	static final int DB_IN_PORT = 4;
	static final int DB_IN_ENCRYPTION = 5;
	static final int DB_OUT_SERVER = 6;
	static final int DB_OUT_PORT = 7;
	static final int DB_OUT_ENCRYPTION = 8;
	static final int DB_OUT_AUTH = 9;
	static final int DB_PRIORITY = 10;

	/**
	 * Known providers by domain. The terminating {"", ""} row stops the scan and must stay last.
	 * Every other row needs all eleven columns, since the scan reads up to index 10.
	 */
	static final String[][] PredefinedAccounts = {
	        { "Gmail", "gmail.com", IMAP, "imap.gmail.com", "993", SSL, "smtp.gmail.com", "465", SSL, USE_INBOUND, "10" },
	        { "Gmail", "googlemail.com", IMAP, "imap.gmail.com", "993", SSL, "smtp.gmail.com", "465", SSL, USE_INBOUND,"10" },
	        { "Hotmail", "hotmail.com", POP3, "pop3.live.com", "995", SSL, "smtp.live.com", "587", TLS, USE_INBOUND, "10" },
	        { "Hotmail", "live.com", POP3, "pop3.live.com", "995", SSL, "smtp.live.com", "587", TLS, USE_INBOUND,"10" },
	        { "MSN", "msn.com", POP3, "pop3.live.com", "995", SSL, "smtp.live.com", "587", TLS, USE_INBOUND, "10" },
	        { "AOL", "aol.com", IMAP, "imap.aol.com", "143", NO_ENCRYPTION, "smtp.aol.com", "25", NO_ENCRYPTION, USE_INBOUND,"10" },
	        { "AIM", "aim.com", IMAP, "imap.aim.com", "143", NO_ENCRYPTION, "smtp.aol.com", "25", NO_ENCRYPTION, USE_INBOUND,"10" },
	        { "Mac", "me.com", IMAP, "mail.me.com", "993", SSL, "smtp.me.com", "587", TLS, USE_INBOUND, "10" },
	        { "ATT", "ameritech.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "ATT", "att.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND, "10" },
	        { "ATT", "bellsouth.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND, "10" },
	        { "ATT", "flash.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "ATT", "nvbell.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "ATT", "pacbell.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "ATT", "prodigy.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND, "10" },
	        { "ATT", "sbcglobal.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "ATT", "snet.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND, "10" },
	        { "ATT", "swbell.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND, "10" },
	        { "ATT", "wans.net", POP3, "pop.att.yahoo.com", "995", SSL, "smtp.att.yahoo.com", "465", SSL, USE_INBOUND,"10" },
	        { "UOL",  "uol.com", POP3, "pop3.uol.com.br", "110", NO_ENCRYPTION, "smtp.uol.com.br", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "Rogers", "rogers.com", POP3, "pop.broadband.rogers.com", "110", NO_ENCRYPTION, "smtp.broadband.rogers.com","25", NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Videotron", "videotron.ca", POP3, "pop.videotron.ca", "110", NO_ENCRYPTION, "relais.videotron.ca","25", NO_ENCRYPTION, USE_INBOUND, "10"},
	        { "123Mail", "123mail.cl", POP3, "pop.entelchile.net", "110", NO_ENCRYPTION, "smtp.entelchile.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Manquehue", "manquehue.cl", POP3, "mail.manquehue.net", "110", NO_ENCRYPTION, "mail.manquehue.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "VTR", "vtr.cl", POP3, "mail.vtr.net", "110", NO_ENCRYPTION, "mail.vtr.net", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "Freenet", "freenet.de", POP3, "mx.freenet.de", "110", NO_ENCRYPTION, "mx.freenet.de", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "T-Online", "t-online.de", POP3, "popmail.t-online.de", "110", NO_ENCRYPTION, "smtpmail.t-online.de", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Vodafone", "vodafone.de", POP3, "pop.email.vodafone.de", "110", NO_ENCRYPTION, "smtp.email.vodafone.de","25", NO_ENCRYPTION, USE_INBOUND, "10"},
	        { "TDC", "maik.dk", POP3, "pop3.mail.dk", "110", NO_ENCRYPTION, "asmtp.mail.dk", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "HGC Broadband", "hgcbroadband.com", POP3, "pop.hgcbroadband.com", "110", NO_ENCRYPTION, "mail02.hgcbroadband.com", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "HKBN", "hkbn.net", POP3, "popo.hkbn.net", "110", NO_ENCRYPTION, "smtpo.hkbn.net", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "HKBN Citimail", "ctimail.com", POP3, "popo.ctimail.com", "110", NO_ENCRYPTION, "smtpo.ctimail.com","25", NO_ENCRYPTION, USE_INBOUND, "10"},
	        { "Tim", "tim.it", POP3, "box.posta.tim.it", "110", NO_ENCRYPTION, "mail.posta.tim.it", "25",
	                NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Interia", "interia.pl", POP3, "poczta.interia.pl", "110", NO_ENCRYPTION, "poczta.interia.pl", "25",
	                NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Tele2", "tele2.se", POP3, "pop.swip.net", "110", NO_ENCRYPTION, "smtp.tele2.se", "25", NO_ENCRYPTION,
	                USE_INBOUND, "10" },
	        { "KSC", "pchome.com.th", POP3, "pop.th.com", "110", NO_ENCRYPTION, "smtp.th.com", "25", NO_ENCRYPTION,
	                USE_INBOUND, "10" },
	        { "Clara.net", "clara.co.uk", POP3, "pop.clara.net", "110", NO_ENCRYPTION, "relay.clara.net", "25",
	                NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "ATT Global", "attglobal.net", POP3, "pop1.attglobal.net", "110", NO_ENCRYPTION, "smtp1.attglobal.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Go Daddy", "godaddy.com", POP3, "mail.godaddy.com", "110", NO_ENCRYPTION, "smtpout.secureserver.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Mail.com", "mail.com", POP3, "pop1.mail.com", "110", NO_ENCRYPTION, "smtp1.mail.com", "25",
	                NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Usa.net", "usa.net", POP3, "pop.netaddress.com", "110", NO_ENCRYPTION, "smtp.postoffice.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Verizon", "verizon.net", POP3, "incoming.verizon.net", "110", NO_ENCRYPTION, "outgoing.verizon.net", "25",NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "VNN", "vnn.com", POP3, "mail.vnn.vn", "110", NO_ENCRYPTION, "smtp.mail.vnn.vn", "25", NO_ENCRYPTION,USE_INBOUND, "10" },
	        { "Digitel", "digitelgsm.com.ve", POP3, "pop.digitel.com.ve", "110", NO_ENCRYPTION, "gprsmail.412.com.ve","25", NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "BellMo", "bell.net", POP3, "pophm.sympatico.ca", "995", SSL, "smtphm.sympatico.ca", "25", TLS,USE_INBOUND, "10" },
	        { "BellMo", "sympatico.ca", POP3, "pophm.sympatico.ca", "995", SSL, "smtphm.sympatico.ca", "25", TLS,USE_INBOUND, "10" },
	        { "Charter", "charter.net", POP3, "mail.charterinternet.com", "110", NO_ENCRYPTION, "smtp.charterinternet.com","25", NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "RoadRunner", "sc.rr.com", POP3, "pop-server.sc.rr.com", "110", NO_ENCRYPTION, "smtp-server.sc.rr.com","25", NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "RoadRunner", "roadrunner.com", POP3, "pop-server.sc.rr.com", "110", NO_ENCRYPTION, "smtp-server.sc.rr.com","25", NO_ENCRYPTION, USE_INBOUND, "10" },
	        { "Cox", "cox.net", POP3, "pop.east.cox.net", "995", SSL, "smtp.east.cox.net", "465", SSL,USE_INBOUND, "10" },
	        { "Cox", "cox.net", POP3, "pop.central.cox.net", "995", SSL, "smtp.central.cox.net", "465", SSL,USE_INBOUND, "10" },
	        { "Cox", "cox.net", POP3, "pop.west.cox.net", "995", SSL, "smtp.west.cox.net", "465", SSL, USE_INBOUND,"10" }, { "", "" } };

	/*
	 * YAHOO DOMAINS
	 */

	private static HashSet<String> yahooDomains = initialYahooDomains();

	/**
	 * Builds the set once at class load, and duplicate entries in the list collapse in the
	 * HashSet.
	 */
	private static HashSet<String> initialYahooDomains() {
		String[] yahooDomainArray = { "yahoo.com", "yahoo.cn", "yahoo.com.cn", "yahoo.com.hk", "yahoo.com.tw",
		        "yahoo.co.th", "yahoo.com.ar", "yahoo.com.au", "yahoo.com.br", "yahoo.ca", "yahoo.dk", "yahoo.de",
		        "yahoo.gr", "yahoo.es", "yahoo.fr", "yahoo.co.in", "yahoo.in", "yahoo.co.id", "yahoo.ie", "yahoo.it",
		        "yahoo.co.kr", "yahoo.com.my", "yahoo.com.mx", "yahoo.co.nz", "yahoo.co.uk", "yahoo.no", "yahoo.com.ph",
		        "yahoo.pl", "yahoo.com.sg", "yahoo.se", "yahoo.co.th", "yahoo.com.tr", "yahoo.co.uk", "yahoo.com.vn",
		        "yahoo.com.cl", "yahoo.com.co", "yahoo.com.pe", "yahoo.com.ve", "y7mail.com", "rocketmail.com",
		        "oddpost.com", "yahoomail.com", "ymail.com", "att.net", "sbcglobal.net", "snet.net", "flash.net",
		        "ameritech.net", "nvbell.net", "pacbell.net", "prodigy.net", "swbell.net", "yoyo.com",
		        "demobroadband.com", "bellsouth.net", "rogers.com", "ort.rogers.com", "uat.nl.rogers.com",
		        "btinternet.com", "btopenworld.com", "talk21.com", "xtra.co.nz", "yahooxtra.co.nz" };
		return new HashSet<String>(Arrays.asList(yahooDomainArray));
	}

	/**
	 * Exact, case-sensitive match against the set, and determineAccountSettings passes a
	 * lowercased domain.
	 */
	public static boolean isYahooDomain(String domain) {
		return yahooDomains.contains(domain);
	}

	/**
	 * Pairs an exception class with the result code it produces.
	 */
	private static class ExceptionToAcountStatus {
		Class<?> exceptionClass;
		int code;

		ExceptionToAcountStatus(Class<?> a_class, int a_code) {
			exceptionClass = a_class;
			code = a_code;
		}
	}

	/**
	 * Scanned in order, and the first class assignable from the thrown one wins. Subclasses must
	 * therefore come before IOException: a SocketTimeoutException yields 12, not IOException's 0.
	 * Success is 1000 and anything unmatched gets 0.
	 */
	private static ExceptionToAcountStatus[] exceptionMap = { new ExceptionToAcountStatus(MalformedURLException.class,
	        11), new ExceptionToAcountStatus(UnknownHostException.class,
	        11), new ExceptionToAcountStatus(SyncLoginException.class,
	        100), new ExceptionToAcountStatus(YahooLoginException.class,
	        100), new ExceptionToAcountStatus(SocketTimeoutException.class,
	        12), new ExceptionToAcountStatus(SSLHandshakeException.class,
	        15),
	        new ExceptionToAcountStatus(AccountUnavailableException.class, 0),
	        // always keep these exceptions at bottom
	        new ExceptionToAcountStatus(IOException.class, 0),
	        new ExceptionToAcountStatus(SecurityPolicyException.class, 502),
	        new ExceptionToAcountStatus(SyncFailedException.class, 0) };

	/**
	 * Reports one probe's outcome to the wizard. The validated flag lets only the first success or
	 * failure through, so each probe is counted down once.
	 */
	static class AccountWizardValidationListener implements ValidationListener {
		AccountWizard wizard;
		ProtocolSettings protocolSettings;
		boolean validated = false;
		/**
		 * Filled only by setResultFromException, from a code-100 exception's message or a code-15
		 * exception's certificate cause.
		 */
		String serverMessage = null;

		AccountWizardValidationListener(AccountWizard a_wizard, ProtocolSettings settings) {
			wizard = a_wizard;
			protocolSettings = settings;
		}

		@Override
		public void onFailure(Throwable e) {
			if (!validated) {
				validated = true;
				setResultFromException(e);
				wizard.onValidate(protocolSettings, serverMessage);
			}
		}

		private void setResultFromException(Throwable e) {
			for (ExceptionToAcountStatus t : exceptionMap) {
				if (t.exceptionClass.isAssignableFrom(e.getClass())) {
					int result = t.code;

					logger.log(Level.FINE, "Wizard: setResultFromException=" + result  + " msg=" + e.getMessage());

					if (result == 100 && e.getMessage() != null) {
						serverMessage = e.getMessage();
					} else if (result == 15) {
						Throwable cause = e.getCause();
						// For code 15, the certificate error's text from the cause is kept when it
						// is present.
						if (cause != null && cause instanceof CertificateException && cause.getMessage() != null) {
							serverMessage = cause.getMessage();
						}
					}

					protocolSettings.setResult(result);
					return;
				}
			}
			protocolSettings.setResult(0);
		}

		@Override
		public void onSuccess() {
			if (!validated) {
				validated = true;
				protocolSettings.setResult(1000);
				wizard.onValidate(protocolSettings, serverMessage);
			}
		}

		@Override
		public void onServerGreeting(String line) {
			// for debugging
			logger.log(Level.FINE, "Wizard: onServerGreeting got:" + line);
		}
	}

	@Override
	public ConnectionState getConnectionState() {
		// Returns the service's last state without the hosted shortcut that isConnectionAvailable
		// applies.
		return MailService.getService().lastConnectionState;
	}

}
