/*
 * Handles the mail service's requests for folder status, account sync, removal, authentication and
 * account creation. Each handler reads the JSON payload of a ServiceMessage, looks up ActiveRecord
 * rows and answers on the same message, in some cases through a wizard or authenticator it hands
 * the message to. Live transports are kept in a map keyed by account id: sync fetches or creates
 * one, and removal shuts it down and drops it. Manual creation either validates through
 * AccountWizard or calls CreateAccountFromSettings directly, which saves definitions and
 * credentials in one batch, builds the account, starts a sync and asks the accounts service to set
 * up related accounts.
 */
package com.belraria.mail;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.Credentials;
import com.belraria.accounts.SingletonAccount;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasAccountDefinition;
import com.belraria.mail.imap.ImapAccountDefinition;
import com.belraria.mail.imap.ImapAuthenticator;
import com.belraria.mail.pop.PopAccountDefinition;
import com.belraria.mail.pop.PopAuthenticator;
import com.belraria.mail.smtp.SmtpAccountDefinition;
import com.belraria.mail.smtp.SmtpAuthenticator;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.mail.transports.eas.EasAuthenticator;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {

    /**
     * Live transports keyed by account id; accountSync and CreateAccountFromSettings obtain
     * entries through getOrCreateTransport, and shutdownTransport removes them on request.
     */
    HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
    
    HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();

    /**
     * Signature given to buildAccount for every account created by either creation path here.
     */
    String defaultSignature = "";
    /**
     * Label passed to each EmailAccountDefinition built by CreateAccountFromSettings.
     */
    String gmailLocalized = "Gmail";

    /**
     * Replies with a JSON object holding a "folders" array, shaped by the folder's runtime class:
     * syncable folders report sync details, the unified inbox folder reports one entry per inbox
     * plus a totals entry, and local folders report counts only.
     */
    public void folderStatus(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        EmailFolder ff = getRecord(message, EmailFolder.class, "folder");
        JSONObject msgParams = message.getJSONPayload();        
        long folderId = msgParams.getLong("folder");
        // Null when absent; unreadCount is computed and reported only when the filter is
        // non-empty.
        String messagesFilter = msgParams.optString("messagesFilter", null);
        
        if (ff == null) {
            notFound(message, "folder", msgParams.optString("folder"));
        } else if (ff instanceof SyncableEmailFolder) {
            SyncableEmailFolder f = (SyncableEmailFolder) ff;
            StringBuilder sb = new StringBuilder(256);
            int cnt = 0;
            
            // Only emails with invisible = false are counted, so hidden messages stay out of
            // totalCount.
            cnt = ActiveRecord.count(f.folderEntries.sqlAll(Email.class).where("invisible = ?", false));

            sb.append("{\"folders\":[{");
            // The first field of each object passes false and every later field uses the shorter
            // form, which keeps each object's field list well formed.
            append(sb, "syncType", f.getSyncType(), false);
            append(sb, "lastSyncTime", f.getLastSyncTimeMillis());
            // Sync type 2 is a timed sync: report the seconds until the next one
            if (f.getSyncType() == 2) {
                EmailAccount acct = f.getAccount();
                // The account's sync frequency takes precedence, with the folder's own value used
                // only when the folder has no account. For example, last sync at 1,000,000 ms and
                // 15 minutes gives schedTime 1,900,000; at now = 1,300,000 that is 600,000 ms,
                // reported as 600 seconds.
                long syncFreq = (acct != null ? acct.getSyncFrequencyMins() :
                        f.getSyncFrequencyMins());
                long schedTime = f.getLastSyncTimeMillis() + (syncFreq * 60000);
                long msToSync = schedTime - System.currentTimeMillis();
                // An overdue sync is reported as 0 seconds rather than a negative wait.
                if (msToSync < 0) msToSync = 0;
                append(sb, "nextSyncTime", msToSync / 1000);
            }
            append(sb, "syncStatus", getSyncStatus(f));
            append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
            append(sb, "totalCount", cnt);
            if(messagesFilter != null && messagesFilter.length() > 0) {
                int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
                append(sb, "unreadCount", unreadCnt);
            }
            sb.append("}]}");
            message.respond(sb.toString());
        } else if (ff instanceof InboxesEmailFolder) {
            StringBuilder sb = new StringBuilder(256);
            int cnt = 0;
            int unreadCnt = 0;
            List<EmailFolder> inboxes = ActiveRecord.find(Sql.all(EmailFolder.class).where("use = ?", EmailFolder.Use.INBOX.ordinal()));
            sb.append("{\"folders\":[");

            for (EmailFolder emailfolder : inboxes) {
                SyncableEmailFolder f = (SyncableEmailFolder) ActiveRecord.findById(EmailFolder.class, emailfolder.getId()); 
                // With a filter, only unreadCnt accumulates over the inboxes; without one, only
                // cnt accumulates, from countAll on each folder's entries.
                if(messagesFilter != null && messagesFilter.length() != 0) {
                    unreadCnt += getFilteredMessagesUnreadCount(emailfolder.getId(), messagesFilter);
                } else {
                    cnt += f.folderEntries.countAll();
                }
                
                sb.append('{');
                append(sb, "syncType", f.getSyncType(), false);
                append(sb, "lastSyncTime", f.getLastSyncTimeMillis());
                if (f.getSyncType() == 2) {
                    EmailAccount acct = f.getAccount();
                    long syncFreq = (acct != null ? acct.getSyncFrequencyMins() :
                            f.getSyncFrequencyMins());
                    long schedTime = f.getLastSyncTimeMillis() + (syncFreq * 60000);
                    long msToSync = schedTime - System.currentTimeMillis();
                    if (msToSync < 0) msToSync = 0;
                    append(sb, "nextSyncTime", msToSync / 1000);
                }
                append(sb, "syncStatus", getSyncStatus(f));
                append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
                EmailAccount account = f.getAccount();
                if (account != null) {
                    append(sb, "accountName", account.getName());
                    append(sb, "domain", account.getAccountDomain());
                    append(sb, "account", account.getIdAsString());
                }
                // Each inbox object ends with a comma because the totals object always follows.
                // Two inboxes give [{...},{...},{"totalCount"...}].
                sb.append("},");
            }
            sb.append('{');
            append(sb, "totalCount", cnt, false);
            if(messagesFilter != null && messagesFilter.length() > 0) {
                append(sb, "unreadCount", unreadCnt);
            }
            sb.append("}]}");
            message.respond(sb.toString());
        } else if (ff instanceof LocalEmailFolder) {
            StringBuilder sb = new StringBuilder(256);
            // Counts only visible emails, as the syncable branch does, and reports no sync fields
            // because local folders have none.
            int cnt = ActiveRecord.count(ff.folderEntries.sqlAll(Email.class).
                    where("invisible = ?", false));
            sb.append("{\"folders\":[");
            sb.append('{');
            append(sb, "totalCount", cnt, false);
            if(messagesFilter != null && messagesFilter.length() > 0) {
                int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
                append(sb, "unreadCount", unreadCnt);
            }            
            sb.append("}]}");
            message.respond(sb.toString());
        }
    }

    /**
     * Runs a raw count query through CountQueryHelper. DISTINCT on the email id makes an email
     * count once even when several of its recipients match.
     */
    private int getFilteredMessagesUnreadCount(long folderId, String filter) throws ActiveRecordException {
        // Unread, visible messages of the folder whose sender, summary or recipients match the filter
        String sql = "SELECT COUNT(*) AS count FROM (SELECT distinct a.id FROM com_belraria_mail_Email AS a "
                + "INNER JOIN com_belraria_pim_Recipient AS r " + "ON a.id  = r.com_belraria_pim_FolderEntry_id " 
                + "WHERE +com_belraria_accounts_ActiveRecordFolder_id =? AND a.invisible=0 AND (a.flags & (1<<0)) = 0 AND "
                +"(a.displayName LIKE ? OR a.displayName LIKE ? OR a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?))";
        
        CountQueryHelper handler = new CountQueryHelper(sql);
        String firstWordFilterExp = getFirstWordFilterExpression(filter);
        String regWordFilterExp = getRegularWordFilterExpression(filter);
        
        // Binds seven parameters in the order of the placeholders: the folder id, then the
        // first-word and regular-word patterns alternating for sender name, summary and recipient
        // name.
        ActiveRecord.executeSqlQuery(handler, handler.getQuery(),
                folderId, firstWordFilterExp, regWordFilterExp, firstWordFilterExp, regWordFilterExp, firstWordFilterExp, regWordFilterExp);
        
        return handler.getCountResult();
    }
    
    /**
     * Asks the accounts service to delete the account by id under the EMAIL service. The reply is
     * true whether or not the account was found.
     */
    public void accountDelete(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        EmailAccount a = getRecord(message, EmailAccount.class, "account");
        
        if (a != null) {
            sendMessage("palm://com.belraria.accounts/deleteAccount",
                    "{\"accountId\": \"" + a.getIdAsString() + "\", \"service\":\"EMAIL\"}", null);
        }
        
        message.respondTrue();
    }

    /**
     * Tears down local state for an account: stops and drops its transport, hides every folder,
     * refreshes observers and removes its security policy. The reply is true even when no account
     * matches.
     */
    public void accountRemove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        EmailAccount a = getRecord(message, EmailAccount.class, "accountId");

        if (a != null) {
            shutdownTransport(a, true);
            onSyncStopped(a);

            // All folder updates go into one batch that writes only the invisible column, and they
            // run together on execute.
            Batch b = new Batch();
            List<EmailFolder> folders = ActiveRecord.find(a.getFolder().sqlAll(EmailFolder.class));
            for (EmailFolder emailFolder : folders) {
                emailFolder.setInvisible(true);
                emailFolder.update(b, new String[] {"invisible"});
            }
            b.execute();

            // Runs after the folders are hidden, so the inboxes check sees the account's folders
            // as invisible.
            checkShowInboxes();
            Database.notifyClassRefreshEvent(EmailAccount.class);
            Database.notifyClassRefreshEvent(EmailFolder.class);
            removeSecurityPolicy(a.policyData);
        }

        message.respondTrue();
    }
    
    /**
     * With removeTransport false, the shut-down transport stays in the map under the account id.
     */
    private void shutdownTransport(EmailAccount a, boolean removeTransport) {
        MailTransport transport = transports.get(a.getId());
        if (transport != null) {
        	transport.shutdown();
            if (removeTransport) {
                transports.remove(a.getId());
            }
        }
    }

    public void accountSync(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        EmailAccount account = getRecord(message, EmailAccount.class, "account");
        
        if (account != null) {
        	// Fetches or creates the account's transport; a null result is reported as a generic
        	// parameter error instead of starting a sync.
        	MailTransport transport = getOrCreateTransport(account, true);
            if (transport != null) {
                transport.syncAccount();
                message.respondTrue();
            } else {
                message.respondError("ErrorGenericInvalidParameter", "Failed to find mail transport for account.");
            }
        } else {
            message.respondError("ErrorGenericInvalidParameter", "Failed to find email account.");
        }
    }

    /**
     * Rejects an email shorter than 2 characters or an empty password with code "1", and an
     * address that already has an account with code "5". Otherwise it hands the message to
     * AccountWizard, which owns the reply.
     */
    public void accountWizard(ServiceMessage message) throws JSONException, LSException {
        JSONObject msgParams = message.getJSONPayload();
        String email = msgParams.optString("email").trim();
        String password = msgParams.optString("password");

        if (email == null || email.length() < 2 || password == null || password.length() < 1) {
            message.respondError("1", "Error: username or password not provided");
            return;
        }
        
        if (EmailAccount.exists(email)) {
            message.respondError("5", "Error: account already exists");
            return;
        }

        AccountWizard a = new AccountWizard(this);
        a.determineAccountSettings(message, email, password);
    }
    
    // Special domains and related email needed to find them in EmailAccountDefinition 
    private String[] specialDomains = { "gmail", "yahoo" };
    /**
     * Parallel to specialDomains: index i of one array pairs with index i of the other, so both
     * must keep the same length and order.
     */
    private String[] specialEmailSuffix = { "gmail.com", "yahoo.com" };
    
    /*
     * Finds an EmailAccountDefinition based on the login, then exchanges
     * credentials_id (Communications) for login/password (email)
     */
    public void accountCreateFromCredentials(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();        
        Long cid = msgParams.optLong("credentialsId");        
        Credentials c = ActiveRecord.findById(Credentials.class, cid);
        String domain = null;
        
        if(c == null) {
            logger.warning("accountCreateFromCredentials: credentials not found");
            notFound(message, "Credentials", cid.toString());
            return;
        }
        
        String login = c.getLogin();
        EmailAccountDefinition a = EmailAccountDefinition.findAccountFromEmailAddress(login);
        
        // If no account definition and domain is a special one, lookup special suffix
        if (a == null) {
        	// Read only when no definition matched the login; getLong throws if accountTypeId is
        	// missing.
        	long accountTypeId = msgParams.getLong("accountTypeId");
        	AccountType accountType = ActiveRecord.findById(AccountType.class, accountTypeId);
        	if (accountType != null) {
        		for (int i=0; i<specialDomains.length; i++) {
        			// The first special domain equal to the account type's domain wins. Its suffix
        			// is matched with LIKE and no wildcards, and domain stays null unless one
        			// matches.
        			if (accountType.getDomain().equals(specialDomains[i])) {
        		        a = ActiveRecord.findFirst(Sql.all(EmailAccountDefinition.class)
        		        		.where("emailSuffix LIKE ?", specialEmailSuffix[i]));
        		        domain = specialDomains[i];
        		        logger.info("accountCreateFromCredentials: using special domain: " + specialDomains[i]);
        		        break;
        			}
        		}
        	}
        }
        
        if(a == null) {
            logger.warning("accountCreateFromCredentials: EmailAccountDefinition not found");
            unknownHost(message, login);
            return;
        }
        
        // Build account, but don't set root folder or lastUID
        EmailAccount account = a.buildAccount(login, c, c, defaultSignature);
        // A null account from buildAccount is answered as "account exists".
        if(account == null) {
            accountExists(message);
            return;
        }

        // Runs before authentication starts, so the refresh event and the inboxes check already
        // see the new account.
        checkShowInboxes();
        Database.notifyClassRefreshEvent(EmailAccount.class);
        
        // Authenticate account
        authenticate(message, account, false, domain);
    }
    
    /**
     * Validates a new password for an existing account through MailPasswordAuthenticator, which
     * owns the reply. getString throws when password is missing, while smtpPassword is optional.
     */
    public void authenticate(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();        
        Long acctId = msgParams.getLong("account");
        String password = msgParams.getString("password");
        String smtpPassword = msgParams.optString("smtpPassword", null);
        
        EmailAccount account = getRecord(message, EmailAccount.class, "account");

        // An outgoing account is swapped for its linked incoming account, so authentication always
        // targets the incoming side.
        if (account != null && !account.isIncoming()) account = account.getLinkedIncomingAccount();
        if (account == null) {
            notFound(message, "Account", String.valueOf(acctId));
            return;
        }
        
        MailPasswordAuthenticator authenticator = new MailPasswordAuthenticator(this, message, account, password, smtpPassword);
        authenticator.authenticate();
    }
    
    /**
     * Validates a newly built account with its stored login, password, auth token and policy key.
     * The protocol string is always "IMAP", so getAuthenticatorFromProtocol returns an
     * ImapAuthenticator.
     */
    private void authenticate(ServiceMessage message, EmailAccount account, boolean setupRelatedAccounts, String domain) {
        EmailHost host = account.getHost();
        Boolean ssl = account.isUseSsl();

        MailServiceValidationListener validationListener =
                new MailServiceValidationListener(this, message, account, account.getPassword(),
                        false);       
        
        String authToken = AccountManager.getAuthToken(account);      
        ProtocolSettings protocolSettings =
        		new ProtocolSettings(account.getName(), host.getHostName(),
                        "IMAP", domain, host.getPort(ssl), ssl, account.isUseTls(), 0, account.getLogin(),
                        account.getLogin(), account.getPassword(), authToken, account.getPolicyKey(),
                        account.getProtocolVersion());
        MailAuthenticator authenticator = getAuthenticatorFromProtocol(validationListener, protocolSettings);
        // The listener gets the authenticator before validate runs, so the validation callbacks
        // can reach it.
        validationListener.setAuthenticator(authenticator);
        authenticator.validate();
    }
    
    /**
     * YAHOO is handled by the IMAP authenticator. Any protocol not listed returns null, so callers
     * must handle a missing authenticator.
     */
    MailAuthenticator getAuthenticatorFromProtocol(ValidationListener validationListener, ProtocolSettings protocolSettings) {
        String protocol = protocolSettings.getProtocol();
        if (protocol.equals("IMAP") || protocol.equals("YAHOO")) {
            return new ImapAuthenticator(validationListener, protocolSettings, this);
        } else if (protocol.equals("EAS")) {
            return new EasAuthenticator(validationListener, protocolSettings, this);
        } else if(protocol.equals("POP3")) {
            return new PopAuthenticator(validationListener, protocolSettings);
        } else if(protocol.equals("SMTP")) {
            return new SmtpAuthenticator(validationListener, protocolSettings, this);
        } else {
            return null;
        }
    }

    /**
     * Returns false for an unsupported incoming protocol, when buildAccount returns null, or when
     * no transport can be made. In the last case the account row has already been saved.
     */
    public boolean CreateAccountFromSettings(ProtocolSettings in, ProtocolSettings out, String rootFolder, String password) throws ActiveRecordException, LSException {
        IncomingAccountDefinition iDef = null;
        SmtpAccountDefinition oDef = null;
        EmailAccountDefinition acct = null;
        Batch b = new Batch();
        boolean inSSL = in.getSSL();

        // Build Incoming account definition
        if(in.getProtocol().equals("POP3")) {
            iDef = new PopAccountDefinition(in.getServer());
            
        } else if (in.getProtocol().equals("IMAP") || in.getProtocol().equals("YAHOO")) {
            iDef = new ImapAccountDefinition(in.getServer());
            
        } else if (in.getProtocol().equals("EAS")) {
            iDef = new EasAccountDefinition(in.getServer(), "");
            
        } else {
            return false;
        }

        iDef.setPort(inSSL, in.getPort());
        iDef.setSslParameters(inSSL, inSSL);
        iDef.setSsl(inSSL);
        iDef.setTls(in.getTLS());

        // Lookup Domain or create one
        String domain = in.getDomain();

        if (domain == null) {
            domain = AccountType.inferDomainFromEmailAddress(in.getEmail());
            EmailAccountDefinition def = EmailAccountDefinition.findAccountFromEmailAddress(in.getEmail());
            if(def != null) {
                domain = def.defaultName;
            }

            if (in.getServer().contains("gmail.com") || in.getServer().contains("googlemail.com")) {
                domain = "gmail";
            }

            if (AccountWizard.isYahooDomain(in.getEmail().substring(in.getEmail().lastIndexOf("@") + 1))) {
                domain = "yahoo";
            }
        }

        // Lowercased so the credentials lookup below compares against the same lowercased domain
        // it stores in new rows.
        domain = domain.toLowerCase();
        Credentials iCred = ActiveRecord.findFirst(Sql.all(Credentials.class).
                where("login = ? AND accountDomain = ?", in.getUsername(), domain));

        // Existing credentials for the same login and domain are reused with the new password, so
        // repeating a setup does not add a duplicate row.
        if(iCred == null) {
            iCred = new Credentials(in.getUsername(), in.getPassword(), domain);

        } else {
            // Update Password
            iCred.setPassword(in.getPassword());
        }

        // Create Credentials
        Credentials oCred = null;

        // Outgoing credentials and the SMTP definition are built only when out is given; the EAS
        // path of accountCreateManual passes null.
        if(out != null) {
            oCred = new Credentials(out.getUsername(), out.getPassword(), domain);
            // Build Outgoing account definition
            oDef = new SmtpAccountDefinition(out.getServer());
            oDef.setPort(out.getSSL(), out.getPort());
            oDef.setSslParameters(out.getSSL(), out.getSSL());
            oDef.setSsl(out.getSSL());
            oDef.setTls(out.getTLS());
        }

        // Prepare Email Account Definition
        EmailAccountDefinition ead = new EmailAccountDefinition(in.getEmail(),
                iDef, oDef, false, gmailLocalized);

        // Create database Records
        iDef.save(b);
        if(oDef != null) oDef.save(b);
        ead.save(b);
        iCred.save(b);
        if(oCred != null) oCred.save(b);
        if(acct != null) acct.save(b);
        // Must run before buildAccount, which is given the definition and credentials just saved.
        b.execute();  // Executes Credential Updates and EmailAccountDefinition creations

        // Build an account and start syncing it
        EmailAccount account = ead.buildAccount(in.getEmail(), iCred, oCred, defaultSignature);

        if (account != null) {
            // The account's real name is set from the singleton account's login when one is
            // present.
            Account localAcct = SingletonAccount.get();
            if (localAcct != null && localAcct.getLogin() != null) {
                account.setRealName(localAcct.getLogin().toString());
            }
            
            // enter the rootfolder
            if(rootFolder != null && rootFolder.length() > 2) {
                account.setRoot(rootFolder);
            }
            
            account.save();

            Database.notifyClassRefreshEvent(EmailAccount.class);

            // Create new MailTransport and start it up
            MailTransport transport = getOrCreateTransport(account, true);
            if(transport == null) {
                return false;
            }
            transport.syncAccount();

            // Ask the accounts service to set up related accounts
            if(!in.getProtocol().equals("EAS")) {
                setupRelatedAccounts(account, password);
            }

            checkShowInboxes();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sends the request to the accounts service; runtime and JSON failures are only logged, so
     * account creation still reports success.
     */
    void setupRelatedAccounts(EmailAccount account, String password) {
        try {
            logger.info("MailService.setupRelatedAccounts: calling com.belraria.accounts/setupRelatedAccounts");
            MailService mail = getService();
            JSONObject payload = new JSONObject();
            payload.put("acctId", account.getIdAsString());
            payload.put("serviceType", "EMAIL");
            payload.put("password", password);
            mail.sendMessage("palm://com.belraria.accounts/setupRelatedAccounts", payload.toString(), null);
        } catch(RuntimeException e) {
            logger.warning("RuntimeException sending message to luna", e);

        } catch (JSONException e) {
            logger.warning("JSONException sending message to luna", e);
        }
    }

    /**
     * Creates an account from explicit server settings. Gmail and Yahoo types go to AccountWizard
     * with the domain appended, dontValidate creates the account at once, and any other request is
     * validated by AccountWizard first.
     */
    public void accountCreateManual(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();        
        // The address is lowercased and trimmed before the existence check, so it is compared in
        // that form.
        String email = msgParams.optString("address").toLowerCase().trim();
        String login = msgParams.optString("login").trim();
        String password = msgParams.optString("password");
        String type = msgParams.optString("type");
        String host = msgParams.optString("host").trim();
        String domain = msgParams.optString("domain").trim();
        String smtpLogin = msgParams.optString("smtpLogin").trim();
        String smtpPassword = msgParams.optString("smtpPassword");
        String smtpHost = msgParams.optString("smtpHost").trim();
        Integer port = msgParams.optInt("port", 0);
        Integer smtpPort = msgParams.optInt("smtpPort", 0);
        Boolean useSsl = msgParams.optBoolean("useSsl", false);
        Boolean useTls = msgParams.optBoolean("useTls", false);
        Boolean smtpSsl = msgParams.optBoolean("smtpSsl", false);
        Boolean smtpTls = msgParams.optBoolean("smtpTls", false);
        String rootFolder = msgParams.optString("rootFolder").trim();
        Boolean dontValidate = msgParams.optBoolean("dontValidate", false);
        
        if (type.length() == 0 || email.length() == 0 || password.length() == 0) {
            message.respondError("3", "One of email, password or type is missing.");
            return;
        }

        // For EAS the bare login is also checked for an existing account, before any domain prefix
        // is added.
        if (EmailAccount.exists(email) || (type.equals("EAS") && EmailAccount.exists(login))) {
            message.respondError("5", "Error: account already exists");
            return;
        }

        if (type.equals("EAS") && domain.length() > 0) {
            // Builds a Windows-style domain login; domain "CORP" and login "jdoe" give
            // "CORP\jdoe".
            login = domain + "\\" + login;
        }

        if (type.equals("Gmail")) {
            AccountWizard a = new AccountWizard(this);
            a.determineAccountSettings(message, email + "@gmail.com", password);
            return;

        } else if (type.equals("Yahoo")) {
            AccountWizard a = new AccountWizard(this); 
            a.determineAccountSettings(message, email + "@yahoo.com", password);
            return;
        }

        // Create the Protocol Settings to pre-validate with
        ProtocolSettings in = new ProtocolSettings(login + type, host, type,
                null, port, useSsl, useTls, 10, email, login, password);

        ProtocolSettings out = new ProtocolSettings(smtpLogin + "SMTP", smtpHost,
                "SMTP", null, smtpPort, smtpSsl, smtpTls, 10, email, smtpLogin,
                smtpPassword);

        // Only try to validate if dontValidate is not set
        if(dontValidate) {
            // EAS accounts are created without outgoing settings.
            if (type.equals("EAS")) out = null;
            CreateAccountFromSettings(in, out, rootFolder, password);
            // Replies true without checking the boolean returned by CreateAccountFromSettings.
            message.respondTrue();
            return;
        }

        AccountWizard a = new AccountWizard(this);
        a.validateAccountSettings(message, in, out, rootFolder);
    }
}
