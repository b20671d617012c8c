/*
 * Works out and checks the incoming and outgoing mail server settings for a new account, then
 * either creates the account through MailService or replies with a JSON error on the stored
 * service message. Automatic setup (determineAccountSettings, optionally via an MX lookup
 * callback, then guessAccountSettings) and manual setup (validateAccountSettings) both start
 * validation attempts that run at the same time, each through an authenticator or an SMTP thread.
 * Each attempt reports back through its own AccountWizardValidationListener into the synchronized
 * onValidate, which keeps the count of outstanding attempts and the best inbound and outbound
 * result and decides when to answer; a WizardTimer answers anyway when the wait runs out.
 * returnWizardResultToUser answers at most once and no field is ever reset, so each instance
 * serves a single setup run. Two static tables, ServerConfig and PredefinedAccounts, supply the
 * candidate hosts, ports and encryption.
 */
package com.belraria.mail;

import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectionStateProvider so that it can pass itself to ImapAuthenticator and
 * SmtpSyncProcess as the source of connection state.
 */
public class AccountWizard implements ConnectionStateProvider {

    /**
     * Attempts started but not yet reported: raised when a validation is launched and lowered in
     * onValidate. Reaching zero after doneGeneratingRequests is set triggers the final answer.
     */
    private int numberOfRequests = 0;
    /**
     * Stays false while a setup method is still launching attempts, so onValidate only records
     * results and never answers before every attempt has been counted.
     */
    private boolean doneGeneratingRequests = false;
    /**
     * Set once by returnWizardResultToUser and never cleared; afterwards onValidate and any later
     * timer expiry do nothing.
     */
    private boolean wizardHasResponded = false;
    /**
     * Set when the long wait is cut to 2 seconds, so later good results do not keep restarting the
     * short timer.
     */
    private boolean timeoutShortened = false;
    /**
     * The service message that receives the single reply; both setup entry points store it before
     * doing anything else.
     */
    private ServiceMessage msg;

    /**
     * The only live timer; setTimeout replaces it and clearTimeout stops and drops it.
     */
    private WizardTimer timer = null;
    /**
     * These three fields hold only the most recent SMTP validation; each validateSMTPSettings call
     * overwrites them, while earlier threads keep running with the objects they captured.
     */
    private SmtpSyncProcess smtpSyncProcess = null;
    private ProtocolSettings smtpProtocolSettings = null;
    private Thread smtpSyncThread = null;

    /**
     * True only for validateAccountSettings; it turns off the username retry, the SMTP
     * no-authentication fallback and the remapping of error codes to 101, 50 and 51.
     */
    private boolean isManualSetup = false;
    /**
     * Chooses between error codes 50 and 51 when an automatic setup ends with a low result.
     */
    private boolean isPredefinedDomain = false;
    /**
     * Best results so far as chosen by pickBestResult; they point at the same ProtocolSettings
     * objects that listeners and username retries keep updating, so a later result on one of them
     * changes the best slot in place.
     */
    private ProtocolSettings bestInboundServer = null;
    private ProtocolSettings bestOutboundServer = null;
    /**
     * Diagnostic text from the listener whose settings are currently the best inbound ones; it
     * becomes the error text when that result is 100 or 15.
     */
    private String bestServerMessage = "";

    /**
     * Handed to CreateAccountFromSettings; only validateAccountSettings sets it, so automatic
     * setups pass null.
     */
    private String rootFolder = null;

    protected final static MailLogger logger = MailLogger.getLogger(); 

    private final MailService serviceThread;
	private final SecurityPolicyManager policyManager;

    /**
     * The same service object is kept twice: as MailService for messages and as the
     * SecurityPolicyManager handed to EAS authenticators, so MailService has to implement that
     * interface.
     */
    public AccountWizard(MailService serviceThread) {
        this.serviceThread = serviceThread;
        this.policyManager = serviceThread;
    }

    
    /**
     * Entry point for automatic setup. It splits the address, checks connectivity and then takes
     * one of three routes: the fixed corporate EAS account, direct guessing for table and Yahoo
     * domains (and for every domain on hosted builds), or an MX lookup whose callback continues in
     * guessAccountSettings. Each early failure replies with an error code and returns.
     */
    public void determineAccountSettings(ServiceMessage message, String emailAddress, String password) throws LSException {
        msg = message;

        emailAddress = emailAddress.toLowerCase();
        String domain = emailAddress.substring(emailAddress.lastIndexOf("@") + 1);
        logger.log(Level.WARNING, "Wizard starting: domain=" + domain);

        if (emailAddress.indexOf("@") != emailAddress.lastIndexOf("@"))
            emailAddress = emailAddress.substring(0, emailAddress.lastIndexOf("@"));

        // Rejects inputs such as "@example.org", whose address part is empty, and "bob@", whose
        // domain is empty.
        if (emailAddress.length() == 0 || domain.length() == 0) {
            message.respondError("1", "Wizard: Can't determine username or domain");
            return;
        }
            
        // Hosted builds always count as connected; otherwise the service's last recorded
        // connection state decides.
        if (!isConnectionAvailable()) {
            message.respondError("3", "Wizard: No Internet connection");
            logger.log(Level.WARNING, "Wizard: No Internet Connection");
            return;
        }
                
        // special case for the corporate email accounts
        if (domain.equals("corp.example")) {
            // doneGeneratingRequests is set before the single EAS attempt starts, and this route
            // never calls setTimeout, so the answer comes only from that attempt's listener.
            doneGeneratingRequests = true;            
            isPredefinedDomain = true;
            createPalmAccount(emailAddress, password);
            return;
        }

        // check predefined domains
        boolean isPredefinedDomain = false;
        // The local flag declared just above only chooses the route here; the field of the same
        // name is set later inside guessAccountSettings when a table row or the Yahoo path
        // matches. The loop stops at the sentinel row whose first entry is empty.
        for (int i = 0; PredefinedAccounts[i][0] != ""; ++i) {
            if (PredefinedAccounts[i][DB_DOMAIN].equals(domain))
                isPredefinedDomain = true;
        }
        if (isYahooDomain(domain))
            isPredefinedDomain = true;

        // Known domains skip the MX lookup and are guessed with a null MX host; hosted builds do
        // the same for every domain.
        if (isPredefinedDomain || ConfigRoot.isHosted()) {
            guessAccountSettings(emailAddress, password, domain, null);
            return;
        }
        
        // The lookup is asynchronous: this method returns at once, and MxLookupCallback later
        // calls guessAccountSettings with the preferred MX host, or null if none was found.
        // JSONObject.quote escapes the domain so the payload stays valid JSON.
        serviceThread.sendMessageWithCallback("palm://com.belraria.nettools/findMxRecords", 
            "{\"domainName\":" + JSONObject.quote(domain) + "}", 
            new MxLookupCallback(emailAddress, password, domain));
    }
    
    /**
     * Carries the address, password and domain across the asynchronous MX lookup.
     */
    class MxLookupCallback extends LunaServiceThread.MethodCallback {

        String emailAddress;
        String password;
        String domain;

        public MxLookupCallback(String emailAddress, String password, String domain) {
            // MethodCallback is an inner class of LunaServiceThread, so its constructor needs an
            // enclosing instance; the qualified super call supplies the service as that instance.
            serviceThread.super(null, null, false);
            this.emailAddress = emailAddress;
            this.password = password;
            this.domain = domain;
        }
        
        /**
         * Picks the record with the lowest mxPreference and keeps the first of equal ones: records
         * with preferences 20 and 10 give the lowercased host of the 10 record. A JSON error ends
         * the scan but keeps what was found so far, and guessing goes ahead even then, with a null
         * MX host when nothing was usable.
         */
        public void executeCallback(Message<String> reply) {
            String bestMxServer = null;
            int bestMxPriority = Integer.MAX_VALUE;
            try {
                JSONObject results = new JSONObject(reply.getPayload());
                if (results.has("mxRecords")) {
                    JSONArray mxRecords = results.getJSONArray("mxRecords");
                    for (int i = 0; i < mxRecords.length(); ++i) {
                        JSONObject record = mxRecords.getJSONObject(i);
                        int priority = record.getInt("mxPreference");
                        if (priority < bestMxPriority) {
                            bestMxServer = record.getString("mxServer").toLowerCase();
                            bestMxPriority = priority;
                        }
                    }
                }
            } catch(JSONException e) {
                logger.warning("JSON exception parsing MX results", e);
            }
            try {
                guessAccountSettings(emailAddress, password, domain, bestMxServer);
            } catch (LSException e) {
                // Nothing above this callback can receive the LSException, so it is only logged.
                logger.warning("LSException", e);
            }
        }
    }
    
    
    /**
     * Launches the attempts for automatic setup in up to three stages and stops at the first stage
     * that launched something: the stored Yahoo IMAP and SMTP settings, every matching
     * PredefinedAccounts row, then every ServerConfig combination built on the domain. Each
     * launched attempt adds one to numberOfRequests, and doneGeneratingRequests is set only after
     * launching ends.
     */
    protected void guessAccountSettings(String emailAddress, String password, String domain, String bestMxServer) throws LSException
    {
        // setTimeout replaces any earlier timer, and 40 becomes a 40000 ms wait inside
        // WizardTimerTask. In onValidate "good enough" means both best results equal 1000, the
        // value a successful validation stores.
        setTimeout(40); // this will get reduced to 2 seconds once we get good enough results

        if (bestMxServer != null)
            logger.warning("Wizard: MX domain: " + bestMxServer);

        // special case for Yahoo, so that we use the stored Yahoo server info
        if (isYahooDomain(domain) || isYahooMXServer(bestMxServer))
        {
            // Reached when the address domain is in the Yahoo set or the MX host is yahoo.com or
            // one of its subdomains, such as "mx1.yahoo.com".
            logger.log(Level.WARNING, "Wizard: Found Yahoo domain - " + domain);
            // Marked as predefined even when the stored settings turn out to be unavailable and
            // the code falls through, so a low final result reports 50 rather than 51.
            isPredefinedDomain = true;
            
            YahooPrefs prfs = null;
            try {
                prfs = YahooPrefs.get(YahooPrefs.class);
            } catch (ActiveRecordException e) {
                logger.log(Level.WARNING, "Unable to get YahooPrefs from database", e);
            }
            // without Yahoo prefs or Yahoo IMAP, fall through to the generic domain configurations
            if (prfs != null && YahooImap.isAvailable())
            {   
                String server = prfs.getImapHost();
                int    port   = prfs.getImapPort();
                boolean ssl   = prfs.isImapSSL();                
                String name = "Validate_YahooIMAP_" + domain;
                // Top priority and the full address as both email and login name; a login failure
                // with result 100 is later retried with the part before "@".
                ProtocolSettings data = new ProtocolSettings(name, server, YAHOO, YAHOO, port, ssl, false,
                        MAX_PRIORITY, emailAddress, emailAddress, password);

                logger.log(Level.FINE, "Wizard: Attempting Yahoo to "+ server + ":" + port + ".  SSL=" + ssl);
                // YAHOO maps to ImapAuthenticator in getAuthenticatorFromProtocol, so this attempt
                // is an IMAP login against the stored host.
                MailAuthenticator transport = getAuthenticatorFromProtocol(YAHOO, new AccountWizardValidationListener(this, data), data);
                if (transport != null) {
                    transport.validate();
                    numberOfRequests++;
                }

                // Also validate the SMTP server
                server = prfs.getSmtpHost();
                port   = prfs.getSmtpPort();
                ssl    = prfs.isSmtpSSL();                
                name = "Validate_YahooSMTP_" + domain;
                ProtocolSettings dataSMTP = new ProtocolSettings(name, server, SMTP, null, port, ssl, false,
                        MAX_PRIORITY, emailAddress, emailAddress, password);

                logger.log(Level.FINE, "Wizard: Attempting Yahoo SMTP to "+ server + ":" + port + ".  SSL=" + ssl);
                // On hosted builds the outbound settings count as validated without any attempt,
                // so numberOfRequests is not raised for them.
                if (ConfigRoot.isHosted()) {
                    // Hosted builds skip SMTP validation and accept the settings as they are.
                    bestOutboundServer = dataSMTP;
                    bestOutboundServer.setResult(1000);
                }
                else {
                    validateSMTPSettings(dataSMTP);
                    numberOfRequests++;
                }
                // This stage ends the method once the stored settings were used, even if no IMAP
                // authenticator could be created.
                this.doneGeneratingRequests = true;
                return;
            }
        }

        // An MX host under google.com is replaced by "gmail.com", so the gmail.com row matches
        // below through the equality test in isDomainMxServer; for example "mx.google.com" becomes
        // "gmail.com".
        if (isGoogleMXServer(bestMxServer))
            bestMxServer = "gmail.com";

        // check predefined lists
        for (int i = 0; PredefinedAccounts[i][0] != ""; ++i) {
            // Every matching row is tried, not only the first: a domain listed in three rows
            // launches three inbound and three outbound attempts. A row matches on the address
            // domain or when the MX host equals that domain or lies under it.
            String predefinedDomain = PredefinedAccounts[i][DB_DOMAIN];
            if (predefinedDomain.equals(domain) || isDomainMxServer(predefinedDomain, bestMxServer)) {
                logger.info("Wizard: Found predefined domain "
                                           + PredefinedAccounts[i][DB_NAME] + ":" + PredefinedAccounts[i][DB_TYPE]);
                isPredefinedDomain = true;

                String server = PredefinedAccounts[i][DB_IN_SERVER];
                String protocol = PredefinedAccounts[i][DB_TYPE];
                int    port   = Integer.parseInt(PredefinedAccounts[i][DB_IN_PORT]);
                // Encryption comes from the row's inbound encryption column; NO_ENCRYPTION leaves
                // both ssl and tls false.
                boolean ssl   = (PredefinedAccounts[i][DB_IN_ENCRYPTION] == SSL);
                boolean tls   = (PredefinedAccounts[i][DB_IN_ENCRYPTION] == TLS);
                int priority  = Integer.parseInt(PredefinedAccounts[i][DB_PRIORITY]);
                // The name joins protocol, host, port and encryption, for example
                // "Validate_IMAPimap.gmail.com993SSL".
                String name = "Validate_" + protocol + server + PredefinedAccounts[i][DB_IN_PORT] + PredefinedAccounts[i][DB_IN_ENCRYPTION];
                ProtocolSettings data = new ProtocolSettings(name, server, protocol, PredefinedAccounts[i][DB_NAME], port, ssl, tls,
                                                             priority, emailAddress, emailAddress, password);

                logger.log(Level.FINE, "Wizard: Attempting " + protocol + " to "+ server + ":" + port + ".  SSL=" + ssl);
                MailAuthenticator transport = getAuthenticatorFromProtocol(protocol, new AccountWizardValidationListener(this, data), data);
                // The outbound attempt for a row is only set up when an authenticator exists for
                // that row's inbound protocol.
                if (transport != null) {
                    transport.validate();
                    numberOfRequests++;

                    server = PredefinedAccounts[i][DB_OUT_SERVER];
                    protocol = SMTP;
                    port = Integer.parseInt(PredefinedAccounts[i][DB_OUT_PORT]);
                    ssl  = (PredefinedAccounts[i][DB_OUT_ENCRYPTION] == SSL);
                    tls  = (PredefinedAccounts[i][DB_OUT_ENCRYPTION] == TLS);
                    priority  = Integer.parseInt(PredefinedAccounts[i][DB_PRIORITY]);
                    name = "Validate_" + protocol + server + PredefinedAccounts[i][DB_OUT_PORT] + PredefinedAccounts[i][DB_OUT_ENCRYPTION];
                    // Rows marked NO_AUTH validate SMTP with an empty login and password; any
                    // other value in that column, such as USE_INBOUND, keeps the inbound
                    // credentials.
                    if (PredefinedAccounts[i][DB_OUT_AUTH].equals(NO_AUTH))
                        emailAddress = password = "";
                    
                    ProtocolSettings dataSMTP = new ProtocolSettings(name, server, protocol, null, port, ssl, tls,
                                                                     priority, emailAddress, emailAddress, password);

                    logger.log(Level.FINE, "Wizard: Attempting "+protocol+" to "+server+":"+port+".  SSL="+ssl);
                    if (ConfigRoot.isHosted()) {
                        // Hosted builds skip SMTP validation and accept the settings as they are.
                        bestOutboundServer = dataSMTP;
                        bestOutboundServer.setResult(1000);
                    }
                    else {
                        validateSMTPSettings(dataSMTP);
                        numberOfRequests++;
                    }
                }
            }
        }
        // Any launched table or Yahoo attempt ends guessing here, so the generic combinations are
        // only tried when no table row led to an attempt.
        if (numberOfRequests>0) {
            this.doneGeneratingRequests = true;
            return;
        }

        //try various server/port combos
        for(int i = 0; ServerConfig[i][S_TYPE] != ""; ++i) {
            // Host names join the row prefix and the domain: prefix "imap" with "example.org"
            // gives "imap.example.org" on port 993 with SSL at priority 10, while an empty prefix
            // uses "example.org" itself. The loop ends at the short sentinel row whose type is
            // empty.
            String server = ServerConfig[i][S_PREFIX].length() > 0 ? (ServerConfig[i][S_PREFIX] + "." + domain) : domain;
            String protocol = ServerConfig[i][S_TYPE];
            int    port   = Integer.parseInt(ServerConfig[i][S_PORT]);
            // Only SSL is read from the table here; generic attempts are always built with tls set
            // to false.
            boolean ssl   = (ServerConfig[i][S_SSL] == SSL);
            int priority  = Integer.parseInt(ServerConfig[i][S_PRIORITY]);
            String name = "Validate_" + protocol + server + ServerConfig[i][S_PORT] + ServerConfig[i][S_SSL];
            ProtocolSettings data = new ProtocolSettings(name, server, protocol, null, port, ssl, false,
                                                         priority, emailAddress, emailAddress, password);

            logger.log(Level.FINE, "Wizard: Attempting "+protocol+" to "+server+":"+port+".  SSL="+ssl);
            // Inbound rows need an authenticator and are skipped without being counted if none
            // exists; SMTP rows always start a validation thread and are counted.
            if (!protocol.equals(SMTP)) {
                MailAuthenticator transport = getAuthenticatorFromProtocol(protocol, new AccountWizardValidationListener(this, data), data);
                if (transport == null) {
                    continue;
                }
                transport.validate();
            }
            else
                validateSMTPSettings(data);

            numberOfRequests++;
        }

        // Since ServerConfig holds SMTP rows, which are always launched and counted, this count is
        // zero here only if the table lost all its usable rows.
        if (numberOfRequests == 0)
            msg.respondError("4", "Wizard: No servers to connect to");

        logger.log(Level.WARNING, "Wizard: Done sending requests. Num = " + numberOfRequests + " outstanding requests");
        this.doneGeneratingRequests = true;
    }


    /**
     * Entry point for manual setup: validates the given inbound and outbound settings once each,
     * with no username retry, and keeps rootFolder for account creation. The wait is 120 seconds
     * (120000 ms) for EAS and 60 seconds for other protocols.
     */
    public void validateAccountSettings(ServiceMessage message, ProtocolSettings in, ProtocolSettings out, String rootFolder) throws LSException
    {
    	msg = message;
        this.rootFolder = rootFolder;

        isManualSetup = true;

        logger.log(Level.WARNING, "Manual starting: server = " + in.getServer());
        if (!isConnectionAvailable())
        {
            message.respondError("3", "Manual: No Internet connection");
            logger.log(Level.WARNING, "Manual: No Internet Connection");
            return;
        }

        // Set the timeout - EAS gets a longer one
        if (in.getProtocol().equals(EAS))
            setTimeout(120); 
        else
            setTimeout(60); 

        logger.log(Level.WARNING, "Manual: Attempting "+in.getProtocol()+" to "+in.getServer()+":"+in.getPort()+".  SSL="+in.getSSL());
        // No transport means the protocol string is none of IMAP, YAHOO, EAS or POP3; nothing is
        // counted and only the outbound side can still be launched.
        MailAuthenticator transport = getAuthenticatorFromProtocol(in.getProtocol(), new AccountWizardValidationListener(this, in), in);
        if (transport != null) {
            transport.validate();
            numberOfRequests++;
        }

        logger.log(Level.WARNING, "Manual: Attempting "+out.getProtocol()+" to "+out.getServer()+":"+out.getPort()+".  SSL="+out.getSSL());
        // With EAS the outbound argument is ignored; returnWizardResultToUser accepts a validated
        // EAS inbound server as covering outbound too.
        if (in.getProtocol().equals(EAS)) {
            // EAS has no separate outbound server, so no SMTP server is passed on
            bestOutboundServer = null;
        }
        else if (ConfigRoot.isHosted()) {
            // Hosted builds skip SMTP validation and accept the settings as they are.
            bestOutboundServer = out;
            // setResult here changes the settings object the caller passed in.
            bestOutboundServer.setResult(1000);
        }
        else {
            validateSMTPSettings(out);
            numberOfRequests++;
        }

        // EAS always gets an authenticator, so zero is reached only when the inbound protocol is
        // unknown and a hosted build accepted the outbound side without an attempt.
        if (numberOfRequests == 0) {
        	msg.respondError("4", "Manual: No servers to connect to");
        	logger.log(Level.WARNING, "Manual: ERROR - Unable to validate manual setup!!!");

            return;
        }

        logger.log(Level.FINE, "Manual: Done sending requests. Num = " + numberOfRequests + " outstanding requests");
        this.doneGeneratingRequests = true;
    }

    /**
     * With no connection state recorded yet the answer is false.
     */
    private boolean isConnectionAvailable() 
    {
        if (ConfigRoot.isHosted())
            return true;

        ConnectionState connState = MailService.getService().lastConnectionState;
        if (connState == null)
            return false;
        else
            return connState.isInternetConnectionAvailable();
    }
    /**
     * Maps a protocol name to a validator: IMAP and YAHOO share ImapAuthenticator, EAS also gets
     * the policy manager, and POP3 gets PopAuthenticator. SMTP and any other name give null, which
     * every caller treats as "no attempt"; SMTP is checked separately through
     * validateSMTPSettings.
     */
    private MailAuthenticator getAuthenticatorFromProtocol(String protocol, ValidationListener validationListener, ProtocolSettings protocolSettings) 
    {
        if (protocol.equals(IMAP) || protocol.equals(YAHOO))
            return new ImapAuthenticator(validationListener, protocolSettings, this);
        else if (protocol.equals(EAS))
            return new EasAuthenticator(validationListener, protocolSettings, policyManager);
        else if (protocol.equals(POP3))
            return new PopAuthenticator(validationListener, protocolSettings);
        else
            return null;
    }

    /**
     * Called by each listener once its attempt ends, possibly from several threads, hence
     * synchronized. It counts the attempt as finished, folds its result into the best inbound or
     * outbound slot, may relaunch it with a shorter login, and once launching has finished either
     * answers, shortens the timer, or waits for more results.
     */
    public synchronized void onValidate(ProtocolSettings data, String serverMessage) 
    {
        if (wizardHasResponded)
            return;
                    
        logger.log(Level.FINE, "Wizard: onValidate has " + numberOfRequests + " outstanding requests. Done=" + doneGeneratingRequests);
        logger.log(Level.WARNING, "Wizard: Result=" + data.getResult() + " for " + data.getProtocol()+ " - "+data.getServer() + ":" + data.getPort() + " ssl=" + data.getSSL());
        numberOfRequests--;

        // Inbound protocols are listed by name; any other protocol, in practice SMTP, competes for
        // the outbound slot.
        if (data.getProtocol().equals(POP3) || data.getProtocol().equals(IMAP) || data.getProtocol().equals(EAS) || data.getProtocol().equals(YAHOO)) {
            // The reference test below takes the message only when this very settings object
            // became the best, so the saved text always belongs to the current best inbound
            // server.
            bestInboundServer = pickBestResult(bestInboundServer, data);

            // When returning a result to the user, include the server's diagnostic message
            if (bestInboundServer == data)
                bestServerMessage = serverMessage;
        }
        else
            bestOutboundServer = pickBestResult(bestOutboundServer, data);

        // retry with just the username instead of the full email address
        if (!isManualSetup && data.getResult() == 100) {
            logger.log(Level.FINE, "Wizard: Username/password failed.");
            if (data.getUsername().equals(data.getEmail())) {
                data.setUsername(data.getEmail().substring(0, data.getEmail().indexOf("@")));
                logger.log(Level.INFO, "Wizard: Trying again, using username instead of email address to login");
                // The relaunch reuses the same settings object, so a best slot already pointing at
                // it sees the new result when it arrives. Returning right after counting the retry
                // skips the completion checks, because an attempt is outstanding again.
                if (data.getProtocol()==SMTP) {
                    validateSMTPSettings(data);
                    numberOfRequests++;
                    return;
                }
                
                MailAuthenticator transport = getAuthenticatorFromProtocol(data.getProtocol(), new AccountWizardValidationListener(this, data), data);
                if (transport != null) {
                    transport.validate();
                    numberOfRequests++;
                    return;
                }
            }
        }

        // Results that arrive while attempts are still being launched only update the best slots;
        // the decision waits for a later result or for the timer.
        if (!doneGeneratingRequests)
            return;

        // if we have perfect results, then return immediately
        boolean perfectInbound = bestInboundServer != null && bestInboundServer.getResult() == 1000 && bestInboundServer.getPriority() == MAX_PRIORITY;
        // Perfect means result 1000 at MAX_PRIORITY 10, such as imap.example.org on 993 with SSL
        // from the first ServerConfig row.
        boolean perfectOutbound = bestOutboundServer != null && bestOutboundServer.getResult() == 1000 && bestOutboundServer.getPriority() == MAX_PRIORITY;

        // Answers when every launched attempt has reported or both sides are perfect. EAS leaves
        // the outbound slot empty, so an EAS setup answers only when the count reaches zero or the
        // timer fires.
        if (numberOfRequests == 0 || (perfectInbound && perfectOutbound))
        {
            logger.log(Level.WARNING, "Wizard: Perfect results or no outstanding requests.  Returning result to user...");
            clearTimeout();
            returnWizardResultToUser();
        }
        else if (!timeoutShortened)
        {
            // Otherwise, the first time both sides hold a 1000 below top priority, the remaining
            // wait becomes 2 seconds; outstanding attempts can still finish within it before the
            // timer answers with whatever is best by then.
            boolean goodEnoughInbound = bestInboundServer != null && bestInboundServer.getResult() == 1000;
            boolean goodEnoughOutbound = bestOutboundServer != null && bestOutboundServer.getResult() == 1000;

            if (goodEnoughInbound && goodEnoughOutbound)
            {
                logger.log(Level.WARNING, "Wizard: Results are good enough.  Reducing timout to 2 seconds");
                clearTimeout();
                setTimeout(2);
                timeoutShortened = true;
            }
        }
    }

    /**
     * The higher result wins; on equal results the higher priority wins, and on a full tie the
     * newer settings replace the old. Example: a best of 100 at priority 10 loses to a new 1000 at
     * priority 5, and of two 1000s at priority 8 the new one is kept.
     */
    private ProtocolSettings pickBestResult(ProtocolSettings bestSoFar, ProtocolSettings newResult) 
    {
        if (bestSoFar == null)
            return newResult;
        else if (bestSoFar.getResult() > newResult.getResult())
            return bestSoFar;
        else if (bestSoFar.getResult() < newResult.getResult())
            return newResult;
        else
            return (bestSoFar.getPriority() > newResult.getPriority()) ? bestSoFar : newResult;
    }

    public EmailAccount getAccount() {
        return null;
    }
    
    /**
     * Sends the one reply of the run, called from onValidate or from the timer thread and guarded
     * by wizardHasResponded under the instance lock. It first tries to create the account from the
     * best settings; when that does not happen it builds a JSON error with errorCode, errorText
     * and, when a server was reached, setupDetails.
     */
    private synchronized void returnWizardResultToUser() 
    {
        if (wizardHasResponded)
            return;
        
        wizardHasResponded = true;
        
        boolean accountCreatedSuccessfully = false;
        logger.log(Level.WARNING, "Wizard: returnWizardResultToUser. requests outstanding=" + numberOfRequests);

        // if the inbound server got at least as far as authenticating, but the outbound server rejected the login, then:
        // a) set the mail server to not authenticate
        // b) set the outgoing email to return success, so that we can connect to it later
        boolean inboundValidated = (bestInboundServer != null && bestInboundServer.getResult() == 1000);
        // Example in automatic setup: inbound 1000 and outbound 100 turn the outbound into 1000
        // with empty credentials, so account creation goes ahead with an unauthenticated SMTP
        // server. Manual setups keep the 100.
        if (!isManualSetup && bestInboundServer != null && bestInboundServer.getResult() >= 100 &&
            bestOutboundServer != null && bestOutboundServer.getResult() == 100) {
            logger.log(Level.WARNING, "Wizard: Setting SMTP server to not use authentication");
            bestOutboundServer.setResult(1000);
            bestOutboundServer.setUsername("");
            bestOutboundServer.setPassword("");
        }
            

        // EAS has no separate outbound server, so a validated EAS inbound server is enough
        boolean outboundValidated = (inboundValidated && bestInboundServer.getProtocol().equals(EAS)) || (bestOutboundServer != null && bestOutboundServer.getResult() == 1000);
        // Both sides must be validated; for EAS the outbound settings handed to
        // CreateAccountFromSettings are whatever bestOutboundServer holds, which is null after a
        // manual EAS setup.
        if (inboundValidated && outboundValidated) {
            logger.log(Level.WARNING, "Wizard: Best result=" + bestInboundServer.getResult() + " for " + bestInboundServer.getProtocol()+ " - "+bestInboundServer.getServer() + ":" + bestInboundServer.getPort()+"  "+bestInboundServer.getUsername());
            try {
                MailService m = MailService.getService();
                // With no running service nothing is created and the error path below runs even
                // though the inbound result is 1000.
                if (m != null) {
                    m.CreateAccountFromSettings(bestInboundServer, bestOutboundServer, rootFolder, bestInboundServer.getPassword());
                    accountCreatedSuccessfully = true;
                }
            } catch (Exception e) {
                // Any exception from account creation leads to the error reply instead of
                // propagating.
                e.printStackTrace();
                accountCreatedSuccessfully = false;
            }
        }
        // Any LSException from the reply calls below is dropped at the end; wizardHasResponded is
        // already true, so no second reply is tried.
        try {
        if (accountCreatedSuccessfully)
            msg.respondTrue();
        else {
            // Create our error JSON response
            String response = "Wizard: Unable to determine settings";

            // If we could authenticate, or an EAS server reported a security policy, return "setupDetails"
            // describing the server that was reached
            JSONObject setupDetails = null;
            // setupDetails is added when the inbound login succeeded, even if the outbound side or
            // account creation failed, or when an EAS server ended with 502, the code mapped from
            // SecurityPolicyException.
            if (inboundValidated || (bestInboundServer != null && bestInboundServer.getResult() == 502 && bestInboundServer.getProtocol().equals(EAS)))
            {
                JSONObject syncStatus = new JSONObject();
                try
                {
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

            // Determine the correct error code based on what state each connection attempt was in when it terminated
            int inboundResult = (bestInboundServer != null) ? bestInboundServer.getResult() : 4;
            // A side with no result at all counts as 4, and the lower of the two results is
            // reported: inbound 1000 and outbound 12 give 12.
            int outboundResult = (bestOutboundServer != null) ? bestOutboundServer.getResult() : 4;
            int worstResult = (inboundResult<outboundResult) ? inboundResult : outboundResult;  // return the worst error code - the error dialog is based on this
            logger.log(Level.WARNING, "Wizard: inbound="+inboundResult+" outbound="+outboundResult);

            // For EAS the outbound side is ignored, so inbound 502 with an empty outbound slot,
            // counted as 4, still reports 502.
            if (bestInboundServer != null && bestInboundServer.getProtocol().equals(EAS))
                worstResult = inboundResult; // EAS has no separate outbound result
            // For 100, the login failure code, and 15, the SSL handshake code, the text becomes
            // the server message saved by the listener instead of the generic text.
            if(inboundResult == 100 || inboundResult == 15)
                response = bestServerMessage;
            
            // Automatic setups report a login failure as 101; manual ones keep 100.
            if (!isManualSetup && worstResult == 100)
                worstResult = 101;
          
            // If servers were not found, we want to say that so the user knows what to do
            if (!isManualSetup && worstResult < 51 && worstResult != 15) {
                // In automatic setups every other result below 51 except 15 becomes 50 for a
                // predefined domain or 51 otherwise: an unknown domain whose worst result is 11
                // (UnknownHostException) or 0 answers 51, while 502, 1000 and 101 pass through
                // unchanged.
                if (isPredefinedDomain)
                    worstResult = 50;
                else
                    worstResult = 51;
            }
            
        	// Respond with the error message and, if present, the setupDetails
            JSONObject error = new JSONObject();
            // The reply is a JSON object sent through respond; only if building it fails is
            // respondError used with the same code and text.
            try {
            	error.put("errorCode", String.valueOf(worstResult));
            	error.put("errorText", response);
                if (setupDetails != null)
                    error.put("setupDetails", setupDetails);
                msg.respond(error.toString());
            }
            catch (JSONException e) {
            	msg.respondError(""+worstResult, response);
            }
        }
        } catch(LSException e) {}
    }

    private void createPalmAccount(String email, String password)
    {
    	String username = email;
    	Pattern p = Pattern.compile("(.*)\\.(.*)@corp.example");
    	Matcher m = p.matcher(email);
    	if (m.matches()) {
    		username = m.replaceAll("$1 $2");
    	}
        logger.log(Level.FINE, "Wizard: creating corporate account");
        ProtocolSettings data = new ProtocolSettings("Corporate", "https://us-owa.corp.example", EAS, EAS, 443, true, false,
                                                     MAX_PRIORITY, email, username, password);

        MailAuthenticator transport = getAuthenticatorFromProtocol(EAS, new AccountWizardValidationListener(this, data), data);
        // getAuthenticatorFromProtocol always returns an authenticator for EAS, so with the
        // current mapping this guard does not trigger.
        if (transport == null) {
            return;
        }

        // The count is raised before validate() because doneGeneratingRequests is already true on
        // this route; a result reported during validate() then brings the count to exactly zero
        // and triggers the reply.
        numberOfRequests++;
        logger.log(Level.FINE, "Wizard: validating corporate account");
        transport.validate();
    }

    /**
     * Runs SmtpSyncProcess.validateAccount on a new thread per call, so several SMTP candidates
     * are checked at the same time; the result reaches onValidate through the listener built here,
     * and the log line in the finally block runs whether validateAccount returns or throws.
     */
    private void validateSMTPSettings(final ProtocolSettings data)
    {
        smtpProtocolSettings = data;
        // Verify the protocol settings using the SMTP sync process on a separate thread
        final SmtpSyncProcess process = smtpSyncProcess = new SmtpSyncProcess(new AccountWizardValidationListener(this, smtpProtocolSettings), smtpProtocolSettings, this);
        Runnable r = new Runnable() {
                public void run() {
                    try {
                        process.validateAccount();
                    } finally {
                        logger.log(Level.FINE, "Wizard: SMTP validation result = " + data.getResult());
                    }
                }
            };
        smtpSyncThread = new Thread(r);
        smtpSyncThread.start();
    }

    /**
     * Clearing first keeps at most one timer alive; the new task starts at once and does its
     * waiting inside its own Timer thread.
     */
    private void setTimeout(int timeout) 
    {
        clearTimeout();
        logger.log(Level.FINE, "Wizard: setTimeout for " + timeout + " seconds");
        timer = new WizardTimer(new WizardTimerTask(timeout));
        timer.start();
    }

    /**
     * Stopping wakes the waiting task before its time is up, so it ends without answering.
     */
    private void clearTimeout() 
    {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * A Timer carrying one WizardTimerTask; each instance has its own background thread, which
     * stop discards while the task has not finished.
     */
    class WizardTimer extends Timer {
        WizardTimerTask task = null;
        WizardTimer(WizardTimerTask task)   
        { 
            this.task = task; 
        }
        public void start() 
        {
            // Scheduled for the current time: the task starts immediately, and the delay comes
            // from its wait, not from the Timer.
            super.schedule(task, new Date());
        }

        public void stop() 
        {
            // A finished task has already ended its wait, so stop leaves it alone; otherwise the
            // Timer is cancelled and the task woken.
            if (!task.done) {
                super.cancel();
                task.cancel();
            }
        }
    }
    
    /**
     * Waits on WAITER for the timeout and answers through returnWizardResultToUser only when the
     * wait lasted the full time; cancel wakes it early, and the run then ends without answering.
     */
    class WizardTimerTask extends TimerTask 
    {
        Object WAITER = new Object();
        long timeout;
        boolean done;

        WizardTimerTask(int t) 
        {
            // Seconds become milliseconds: 2 gives 2000 and 40 gives 40000.
            timeout = t * 1000;
            done = false;
        }

        @Override
        public void run() 
        {
            if (done)
                return;

            boolean expired = false;
            synchronized (WAITER) {
                try {
                    WAITER.wait(timeout);
                    // Elapsed time since the scheduled start tells a full timeout from an early
                    // wake-up: with 2000 ms, a cancel after about 500 ms gives 500 < 2000 and no
                    // reply. An interrupt skips this, leaving expired false and done false, so
                    // nothing is sent.
                    long execTime = System.currentTimeMillis() - this.scheduledExecutionTime();
                    expired = (execTime >= timeout);
                    done = true;
                } catch (InterruptedException ignore) {
                }
            }
            if (expired) {
                // Called outside the WAITER lock; returnWizardResultToUser takes the wizard's own
                // lock and does nothing if a reply was already sent.
                returnWizardResultToUser();
            }
        }
        
        @Override
        public boolean cancel() {
            if (!done) {
                synchronized (WAITER) {
                    WAITER.notify();
                }
            }
            return done;
        }
    }

    //-------------------------------------------------------------------------
    // Database of providers and their settings.  For the generic enumeration
    // of imap/pop/smtp settings, see ServerConfig[] below.
    //-------------------------------------------------------------------------

    static final String SSL = "SSL";
    /**
     * Markers for the encryption columns of both tables; NO_ENCRYPTION leaves both ssl and tls
     * false.
     */
    static final String TLS = "TLS";
    static final String NO_ENCRYPTION = "NONE";

    /**
     * Protocol names stored in ProtocolSettings and matched by getAuthenticatorFromProtocol and
     * onValidate; YAHOO selects the IMAP validator but keeps its own name. Only NO_AUTH is tested
     * in the outbound auth column, so USE_INBOUND and any other value behave the same.
     */
    static final String IMAP = "IMAP";
    static final String POP3 = "POP3";
    static final String YAHOO = "YAHOO";
    static final String SMTP = "SMTP";
    static final String EAS = "EAS";
    static final String NO_AUTH = "NO AUTH";
    static final String USE_INBOUND = "INBOUND";

    /**
     * The highest priority used in both tables; onValidate requires it for a perfect result.
     */
    static final int MAX_PRIORITY = 10;
    /**
     * Column indexes into a ServerConfig row.
     */
    static final int S_PREFIX = 0;
    static final int S_TYPE   = 1;
    static final int S_PORT   = 2;
    static final int S_SSL    = 3;
    static final int S_PRIORITY = 4;

    // each row looks like this:
    // <host prefix>, <mail type>, <port>, <encryption>, <priority>
    // the last row (empty type) ends the list
    static final String[][] ServerConfig = {
        {"imap",      IMAP, "993", SSL,            "10"},   
        {"imap",      IMAP, "143", NO_ENCRYPTION,  "9"},   
        {"mail",      IMAP, "993", SSL,            "8"},   
        {"mail",      IMAP, "143", NO_ENCRYPTION,  "7"},   
        {"",          IMAP, "993", SSL,            "6"},   
        {"",          IMAP, "143", NO_ENCRYPTION,  "5"},   
        {"pop",       POP3, "995", SSL,            "4"},      
        {"pop",       POP3, "110", NO_ENCRYPTION,  "3"},     
        {"pop3",      POP3, "995", SSL,            "4"},      
        {"pop3",      POP3, "110", NO_ENCRYPTION,  "3"},     
        {"pop.mail",  POP3, "995", SSL,            "10"},      
        {"mail",      POP3, "995", SSL,            "2"},   
        {"mail",      POP3, "110", NO_ENCRYPTION,  "1"},   
        {"",          POP3, "995", SSL,            "1"},   
        {"",          POP3, "110", NO_ENCRYPTION,  "1"},   
        {"smtp",      SMTP, "587", SSL,            "10"},
        {"smtp",      SMTP, "587", NO_ENCRYPTION,  "9"},
        {"mail",      SMTP, "587", SSL,            "8"},
        {"mail",      SMTP, "587", NO_ENCRYPTION,  "7"},
        {"smtp",      SMTP, "465", SSL,            "10"},
        {"smtp",      SMTP, "465", NO_ENCRYPTION,  "9"},
        {"mail",      SMTP, "465", SSL,            "8"},
        {"mail",      SMTP, "465", NO_ENCRYPTION,  "7"},
        {"smtp.mail", SMTP, "465", SSL,            "10"},
        {"smtp",      SMTP, "25",  SSL,            "6"},
        {"smtp",      SMTP, "25",  NO_ENCRYPTION,  "5"},
        {"mail",      SMTP, "25",  SSL,            "4"},
        {"mail",      SMTP, "25",  NO_ENCRYPTION,  "3"},
        {"", ""},        
    };

    /**
     * Column indexes into a PredefinedAccounts row; DB_NAME is also passed into ProtocolSettings
     * for table attempts.
     */
    static final int DB_NAME = 0;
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

    // each row looks like this:
    // <db name>, <domain>, <mail type>, <inbound server>, <inbound port>, <inbound encryption>,
    //            <outbound server>, <outbound port>, <outbound encryption>, <outbound auth>, <priority>
    // to add providers - just create rows like this and they are automatically detected  
    static final String[][] PredefinedAccounts = {
        {"Gmail",        "gmail.com",          IMAP, "imap.gmail.com",                          "993", SSL, "smtp.gmail.com",                 "465", SSL, USE_INBOUND, "10"},
        {"Gmail",        "googlemail.com",     IMAP, "imap.gmail.com",                          "993", SSL, "smtp.gmail.com",                 "465", SSL, USE_INBOUND, "10"},
        {"Hotmail",      "hotmail.com",        POP3, "pop3.live.com",                           "995", SSL, "smtp.live.com",                  "587", TLS, USE_INBOUND, "10"},
        {"Hotmail",      "live.com",           POP3, "pop3.live.com",                           "995", SSL, "smtp.live.com",                  "587", TLS, USE_INBOUND, "10"},
        {"Hotmail FR",   "hotmail.fr",         POP3, "pop3.live.com",                           "995", SSL, "smtp.live.com",                  "587", TLS, USE_INBOUND, "10"},
        {"MSN",          "msn.com",            POP3, "pop3.live.com",                           "995", SSL, "smtp.live.com",                  "587", TLS, USE_INBOUND, "10"},
        {"AOL",          "aol.com",            IMAP, "imap.aol.com",                            "143", NO_ENCRYPTION, "smtp.aol.com",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"AOL",          "aol.fr",             IMAP, "imap.fr.aol.com",                            "143", NO_ENCRYPTION, "smtp.fr.aol.com",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"AIM",          "aim.com",            IMAP, "imap.aim.com",                            "143", NO_ENCRYPTION, "smtp.aol.com",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Mac",	         "me.com",	           IMAP, "mail.me.com",	                            "993", SSL, "smtp.me.com",	                  "587", TLS, USE_INBOUND, "10"},
        {"ATT",          "ameritech.net",      POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "att.net",            POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "bellsouth.net",      POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "flash.net",          POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "nvbell.net",         POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "pacbell.net",        POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "prodigy.net",        POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "sbcglobal.net",      POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "snet.net",           POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "swbell.net",         POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"ATT",          "wans.net",           POP3, "pop.att.yahoo.com",                        "995", SSL, "smtp.att.yahoo.com",             "465", SSL, USE_INBOUND, "10"},
        {"UOL",          "uol.com",            POP3, "pop3.uol.com.br",                         "110", NO_ENCRYPTION, "smtp.uol.com.br",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Rogers",       "rogers.com",         POP3, "pop.broadband.rogers.com",                "110", NO_ENCRYPTION, "smtp.broadband.rogers.com", "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Videotron",    "videotron.ca",       POP3, "pop.videotron.ca",                        "110", NO_ENCRYPTION, "relais.videotron.ca",    "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"123Mail",      "123mail.cl",         POP3, "pop.entelchile.net",                      "110", NO_ENCRYPTION, "smtp.entelchile.net",    "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Manquehue",    "manquehue.cl",       POP3, "mail.manquehue.net",                      "110", NO_ENCRYPTION, "mail.manquehue.net",     "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"VTR",          "vtr.cl",             POP3, "mail.vtr.net",                            "110", NO_ENCRYPTION, "mail.vtr.net",           "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Freenet",      "freenet.de",         POP3, "mx.freenet.de",                           "110", NO_ENCRYPTION, "mx.freenet.de",          "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"T-Online",     "t-online.de",        POP3, "popmail.t-online.de",                     "110", NO_ENCRYPTION, "smtpmail.t-online.de",   "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Vodafone",     "vodafone.de",        IMAP, "imap.email.vodafone.de", "143", NO_ENCRYPTION, "smtp.email.vodafone.de","25", NO_ENCRYPTION, NO_AUTH, "10"},
        {"TDC",          "maik.dk",            POP3, "pop3.mail.dk",                            "110", NO_ENCRYPTION, "asmtp.mail.dk",          "25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"HGC Broadband","hgcbroadband.com",   POP3, "pop.hgcbroadband.com",                    "110", NO_ENCRYPTION, "mail02.hgcbroadband.com","25", NO_ENCRYPTION, USE_INBOUND, "10"},
        {"HKBN",         "hkbn.net",           POP3, "popo.hkbn.net",                           "110", NO_ENCRYPTION, "smtpo.hkbn.net",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"HKBN Citimail","ctimail.com",        POP3, "popo.ctimail.com",                        "110", NO_ENCRYPTION, "smtpo.ctimail.com",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Tim",          "tim.it",             POP3, "box.posta.tim.it",                        "110", NO_ENCRYPTION, "mail.posta.tim.it",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Interia",      "interia.pl",         POP3, "poczta.interia.pl",                       "110", NO_ENCRYPTION, "poczta.interia.pl",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Tele2",        "tele2.se",           POP3, "pop.swip.net",                            "110", NO_ENCRYPTION, "smtp.tele2.se",          "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"KSC",          "pchome.com.th",      POP3, "pop.th.com",                              "110", NO_ENCRYPTION, "smtp.th.com",            "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Clara.net",    "clara.co.uk",        POP3, "pop.clara.net",                           "110", NO_ENCRYPTION, "relay.clara.net",          "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"ATT Global",   "attglobal.net",      POP3, "pop1.attglobal.net",                      "110", NO_ENCRYPTION, "smtp1.attglobal.net",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Go Daddy",     "godaddy.com",        POP3, "mail.godaddy.com",                        "110", NO_ENCRYPTION, "smtpout.secureserver.net", "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Mail.com",     "mail.com",           POP3, "pop1.mail.com",                           "110", NO_ENCRYPTION, "smtp1.mail.com",           "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Usa.net",      "usa.net",            POP3, "pop.netaddress.com",                      "110", NO_ENCRYPTION, "smtp.postoffice.net",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Verizon",      "verizon.net",        POP3, "incoming.verizon.net",                    "110", NO_ENCRYPTION, "outgoing.verizon.net",     "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"VNN",          "vnn.com",            POP3, "mail.vnn.vn",                             "110", NO_ENCRYPTION, "smtp.mail.vnn.vn",         "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"Digitel",      "digitelgsm.com.ve",  POP3, "pop.digitel.com.ve",                      "110", NO_ENCRYPTION, "gprsmail.412.com.ve",      "25", NO_ENCRYPTION, USE_INBOUND, "10"},    
        {"BellMo",       "bell.net",	         POP3, "pophm.sympatico.ca",                      "995", SSL, "smtphm.sympatico.ca",            "25", TLS, USE_INBOUND, "10"},
        {"BellMo",       "sympatico.ca",       POP3, "pophm.sympatico.ca",                      "995", SSL, "smtphm.sympatico.ca",            "25", TLS, USE_INBOUND, "10"},
        {"Charter",      "charter.net",        POP3, "mail.charterinternet.com",                "110",  NO_ENCRYPTION, "smtp.charterinternet.com", "25",    NO_ENCRYPTION, USE_INBOUND, "10"},
        {"RoadRunner",   "sc.rr.com",          POP3, "pop-server.sc.rr.com",                    "110",  NO_ENCRYPTION, "smtp-server.sc.rr.com",    "25",    NO_ENCRYPTION, USE_INBOUND, "10"},
        {"RoadRunner",   "roadrunner.com",     POP3, "pop-server.sc.rr.com",                    "110",  NO_ENCRYPTION, "smtp-server.sc.rr.com",    "25",    NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Cox",          "cox.net",            POP3, "pop.east.cox.net",                        "995",  SSL, "smtp.east.cox.net",                   "465",   SSL, USE_INBOUND, "10"},
        {"Cox",          "cox.net",            POP3, "pop.central.cox.net",                     "995",  SSL, "smtp.central.cox.net",                "465",   SSL, USE_INBOUND, "10"},
        {"Cox",          "cox.net",            POP3, "pop.west.cox.net",                        "995",  SSL, "smtp.west.cox.net",                   "465",   SSL, USE_INBOUND, "10"},
        {"SFR",          "sfr.fr",             POP3, "pop.sfr.fr",                              "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Neuf",         "neuf.fr",            POP3, "pop.neuf.fr",                             "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Club-Internet","club-internet.fr",   POP3, "pop3.club-internet.fr",                    "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Cegetel",      "cegetel.net",        POP3, "pop.cegetel.net",                         "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Noos",         "noos.fr",            POP3, "pop.noos.fr",                             "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Tele2",        "tele2.fr",           POP3, "pop.tele2.fr",                            "110",  NO_ENCRYPTION, "smtp-auth.sfr.fr","587",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"Vodafone",     "vodafone.es",        POP3, "pop3.vodafone.es",                        "110",  NO_ENCRYPTION, "smtp.vodafone.es","25",   NO_ENCRYPTION, NO_AUTH, "10"},
        {"Terra",        "terra.es",           POP3, "pop3.terra.es",                           "110",  NO_ENCRYPTION, "mailhost.terra.es","25",  NO_ENCRYPTION, USE_INBOUND, "10"},
        {"", ""},
    };

    /**
     * Built once when the class loads; lookups are exact and case-sensitive, so callers rely on
     * determineAccountSettings having lowercased the address.
     */
    private static HashSet<String> yahooDomains = initialYahooDomains();
    
    private static HashSet<String> initialYahooDomains()
    {
        String[] yahooDomainArray = new String[] {
                "yahoo.com", "yahoo.cn", "yahoo.com.cn",
                "yahoo.com.hk", "yahoo.com.tw", "yahoo.co.th",
                "yahoo.com.ar", "yahoo.com.au", "yahoo.com.br",
                "yahoo.ca", "yahoo.dk", "yahoo.de", "yahoo.gr",
                "yahoo.es", "yahoo.fr", "yahoo.co.in", "yahoo.in",
                "yahoo.co.id", "yahoo.ie", "yahoo.it",
                "yahoo.co.kr", "yahoo.com.my", "yahoo.com.mx",
                "yahoo.co.nz", "yahoo.co.uk", "yahoo.no",
                "yahoo.com.ph", "yahoo.pl", "yahoo.com.sg",
                "yahoo.se", "yahoo.co.th", "yahoo.com.tr",
                "yahoo.co.uk", "yahoo.com.vn", "yahoo.com.cl",
                "yahoo.com.co", "yahoo.com.pe", "yahoo.com.ve",
                "y7mail.com", "rocketmail.com", "oddpost.com",
                "yahoomail.com", "ymail.com",
    
                "att.net", "sbcglobal.net", "snet.net",
                "flash.net", "ameritech.net", "nvbell.net",
                "pacbell.net", "prodigy.net", "swbell.net",
                "yoyo.com", "demobroadband.com", "bellsouth.net",
                
                "rogers.com", "ort.rogers.com", "uat.nl.rogers.com",
                "btinternet.com", "btopenworld.com", "talk21.com",
                "xtra.co.nz", "yahooxtra.co.nz",
        };
        
        // Names listed twice in the array collapse into one entry in the set.
        return new HashSet<String>(Arrays.asList(yahooDomainArray));
    }
    
    public static boolean isYahooDomain(String domain)
    {
        // A null domain counts as not a Yahoo domain.
        return (domain != null && yahooDomains.contains(domain));
    }
    
    public static boolean isYahooMXServer(String mxServer)
    {
        // Matches "yahoo.com" itself or any host ending in ".yahoo.com".
        return isDomainMxServer("yahoo.com", mxServer);
    }
    
    public static boolean isGoogleMXServer(String mxServer) 
    {
        return isDomainMxServer("google.com", mxServer);
    }
    
    /**
     * Matches the domain itself or a subdomain: with "gmail.com", both "gmail.com" and
     * "alt.gmail.com" match, but "notgmail.com" does not because of the leading dot. A null MX
     * host never matches.
     */
    public static boolean isDomainMxServer(String domain, String mxServer)
    {
        return mxServer != null && (mxServer.equals(domain) || mxServer.endsWith("." + domain));
    }
    
    /**
     * Pairs an exception class with the result code the listener stores when a validation fails
     * with that exception.
     */
    private static class ExceptionToAcountStatus {
        Class<?> exceptionClass;
        int code;
        ExceptionToAcountStatus(Class<?> exceptionClass, int code) {
            this.exceptionClass = exceptionClass;
            this.code = code;
        }
    }
    
    /**
     * Searched in order by setResultFromException, where the first entry whose class is the
     * exception's class or a superclass of it wins.
     */
    private static ExceptionToAcountStatus[] exceptionMap = {
        new ExceptionToAcountStatus(MalformedURLException.class, 11),
        new ExceptionToAcountStatus(UnknownHostException.class, 11),
        new ExceptionToAcountStatus(SyncLoginException.class, 100),
        new ExceptionToAcountStatus(YahooLoginException.class, 100),
        new ExceptionToAcountStatus(SocketTimeoutException.class, 12),
        new ExceptionToAcountStatus(SSLHandshakeException.class, 15),
        new ExceptionToAcountStatus(AccountUnavailableException.class, 0),
        // Make sure these come after the SSLHandshakeException check.  SSLHandshakeException extends IOException, but
        // has its own result code.
        new ExceptionToAcountStatus(IOException.class, 0),
        new ExceptionToAcountStatus(SecurityPolicyException.class, 502),
        new ExceptionToAcountStatus(SyncFailedException.class, 0)
    };

    /**
     * One listener per attempt, bound to the settings it updates. It turns the first success or
     * failure into a result code on those settings and then calls onValidate; later callbacks for
     * the same attempt are ignored.
     */
    static class AccountWizardValidationListener implements ValidationListener {
        
        AccountWizard wizard;
        ProtocolSettings protocolSettings;
        boolean validated = false;
        String serverMessage = null;

        AccountWizardValidationListener(AccountWizard wizard, ProtocolSettings settings)
        {
            this.wizard = wizard;
            this.protocolSettings = settings;
        }
        
        public void onFailure(Throwable e) 
        {
            // The validated flag makes each attempt report to onValidate only once, which keeps
            // numberOfRequests in step with the attempts launched.
            if(!validated) {
                validated = true;
                setResultFromException(e);
                wizard.onValidate(protocolSettings, serverMessage);
            }
        }

        private void setResultFromException(Throwable e) 
        {
            for (ExceptionToAcountStatus t : exceptionMap) {
                // Examples: a SocketTimeoutException stores 12, and a plain IOException stores 0.
                if (t.exceptionClass.isAssignableFrom(e.getClass())) {
                    int result = t.code;
                    logger.log(Level.FINE, "Wizard: setResultFromException=" + result + " msg=" + e.getMessage());

                    // If the error was a login error, save the server's message so that we can return it to the user
                    if (result == 100 && e.getMessage() != null)
                        serverMessage = e.getMessage();
                    else if (result == 15) {
                        // For an SSL handshake failure the text comes from a CertificateException
                        // cause when it has a message; otherwise serverMessage stays null.
                        Throwable cause = e.getCause();
                        if (cause != null && cause instanceof CertificateException && cause.getMessage() != null)
                            serverMessage = cause.getMessage();
                    }
                    protocolSettings.setResult(result);
                    return;
                }
            }
            // Failures that match no entry also store 0, so they rank below every nonzero result
            // in pickBestResult.
            protocolSettings.setResult(0);
        }

        public void onSuccess()
        {
            if (!validated) {
                validated = true;
                // 1000 is the success value that onValidate and returnWizardResultToUser test for.
                protocolSettings.setResult(1000);
                wizard.onValidate(protocolSettings, serverMessage);
            }
        }

        public void onServerGreeting(String line)
        {
            // Greetings are only logged and do not affect the result.
            logger.log(Level.FINE, "Wizard: onServerGreeting got:" + line);
        }
    }

	/**
	 * Reads the service's state on each call rather than keeping a copy.
	 */
	@Override
	public ConnectionState getConnectionState() {
		return MailService.getService().lastConnectionState;
	}

}
