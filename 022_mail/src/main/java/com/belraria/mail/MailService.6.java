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

/**
 * Luna service that creates, validates, configures, syncs and removes email accounts, and keeps
 * one mail transport per account.
 */
public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
    /**
     * At most one transport per account, keyed by account id.
     */
    HashMap<Long,MailTransport> transports = new HashMap<Long,MailTransport>();

    /**
     * Signature given to newly built accounts.
     */
    String defaultSignature = "";

    String gmailLocalized = "Gmail";

    public void accountDelete(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        EmailAccount a = getRecord(message, EmailAccount.class, "account");
        if(a != null)
        {
            // Removal is left to the accounts service. The caller is answered true even when the
            // account is not found.
            sendMessage("palm://com.belraria.accounts/deleteAccount", "{\"accountId\": \""+a.getIdAsString()+"\", \"service\":\"EMAIL\"}", null);
        }
        message.respondTrue();
    }

    public void accountRemove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters
         *  accountId
         */

        EmailAccount a = getRecord(message, EmailAccount.class, "accountId");
        if(a != null)
        {
            // stop sync and remove transport
            shutdownTransport(a, true);

            onSyncStopped(a);

            // hide folders
            Batch b = new Batch();
            // Folders are hidden, not deleted. Only the invisible column is written, in a single
            // batch.
            List<EmailFolder> folders = ActiveRecord.find(a.getFolder().sqlAll(EmailFolder.class));
            for(EmailFolder emailFolder: folders)
            {
                emailFolder.setInvisible(true);
                emailFolder.update(b, new String[]{"invisible"});
            }
            b.execute();

            checkShowInboxes();

            Database.notifyClassRefreshEvent(EmailAccount.class);
            Database.notifyClassRefreshEvent(EmailFolder.class);

            // Runs after the refresh events, using the policy data still held on the account
            // record.
            removeSecurityPolicy(a.policyData);
        }

        message.respondTrue();
    }

    /**
     * A transport is always shut down if present. It is removed from the map only when
     * removeTransport is true, so a kept transport can be reused.
     */
    private void shutdownTransport(EmailAccount a, boolean removeTransport) {
        MailTransport transport = transports.get(a.getId());
        if(transport != null)
        {
            transport.shutdown();
            if (removeTransport) {
                transports.remove(Long.valueOf(a.getId()));
            }
        }
    }

    public void accountSync(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters 
         *  account
         */
        EmailAccount account = getRecord(message, EmailAccount.class, "account");
        if(account != null)
        {
            MailTransport transport = getOrCreateTransport(account, true);
            if(transport != null)
            {
                transport.syncAccount();
                message.respondTrue();
            }
            else
            {
                message.respondError("ErrorGenericInvalidParameter", "Failed to find mail transport for account.");    
            }
        }
        else
        {
            message.respondError("ErrorGenericInvalidParameter", "Failed to find email account.");
        }
    }  

    public void accountWizard(ServiceMessage message) throws JSONException, LSException
    {
        
        JSONObject msgParams = message.getJSONPayload();
        String email = msgParams.optString("email").trim();
        String password = msgParams.optString("password");
            
        // The trimmed address needs at least two characters and the password at least one.
        if(email == null || email.length() < 2 || password == null || password.length() < 1)
           {
            message.respondError("1", "Error: username or password not provided");
           }
           else
           {
               // check if they're trying to add an existing account with the wizard
            if(EmailAccount.exists(email))
               {
                   message.respondError("5", "Error: account already exists");
                return;
               }
            
               AccountWizard a = new AccountWizard(this);
               // determine account settings to see if gmail or other special type of account
               a.determineAccountSettings(message, email, password);
               return;
          }
            
    }

    /**
     * Parallel arrays: entry i of specialDomains pairs with entry i of specialEmailSuffix, so both
     * must keep the same length and order.
     */
    private String specialDomains[] = { "gmail", "yahoo" };
    private String specialEmailSuffix[] = { "gmail.com", "yahoo.com" };

    public void accountCreateFromCredentials(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters:
         *  credentialsId
         *  accountTypeId
         */

        JSONObject msgParams = message.getJSONPayload();

        // A missing credentialsId becomes 0.
        Long cid = msgParams.optLong("credentialsId");

        Credentials c = ActiveRecord.findById(Credentials.class, cid);
        String domain = null;
        if(c == null)
        {
            logger.warning("accountCreateFromCredentials: credentials not found");
            notFound(message, "Credentials", cid.toString());
            return;
        }

        String login = c.getLogin();
        // accountTypeId is only needed when no definition matches the login's address. getLong
        // throws if it is absent then.
        EmailAccountDefinition a = EmailAccountDefinition.findAccountFromEmailAddress(login);
        if(a == null) {
            long accountTypeId = msgParams.getLong("accountTypeId");
            AccountType accountType = ActiveRecord.findById(AccountType.class, accountTypeId);
            if(accountType != null) { // hack to manually handle gmail and yahoo
                // Maps a Gmail or Yahoo account type to the definition whose emailSuffix sits at
                // the same index.
                for(int i=0; i < specialDomains.length; i++) {
                    if(accountType.getDomain().equals(specialDomains[i])) {
                        a = (EmailAccountDefinition) ActiveRecord.findFirst(Sql.all(EmailAccountDefinition.class).where("emailSuffix LIKE ?", specialEmailSuffix[i]));
                        domain = specialDomains[i];
                        logger.info("accountCreateFromCredentials: using special domain: " + specialDomains[i]);
                        break;
                    }
                }
            }
        }

        if(a == null) 
        {
            logger.warning("accountCreateFromCredentials: EmailAccountDefinition not found");
            unknownHost(message, login);
            return;
        }

        // The same credentials serve both the incoming and outgoing side. A null result is
        // reported as an existing account.
        EmailAccount account = a.buildAccount(login, c, c, defaultSignature);

        if(account == null)
        {
            accountExists(message);
            return;
        }


        checkShowInboxes();

        Database.notifyClassRefreshEvent(EmailAccount.class);
        
        authenticate(message, account, false, domain);
    }

    public void authenticate(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        JSONObject msgParams = message.getJSONPayload();

        Long acctId = msgParams.getLong("account");
        String password = msgParams.getString("password");
        String smtpPassword = msgParams.optString("smtpPassword", null);
        
        EmailAccount account = getRecord(message, EmailAccount.class, "account");
        if(!account.isIncoming()) { // use the incoming account linked to an outgoing one
            account = account.getLinkedIncomingAccount();
        }
        if(account == null) 
        {
            notFound(message, "Account", String.valueOf(acctId));
            return;
        }

            // The authenticator answers the message itself once authentication completes.
            MailPasswordAuthenticator authenticator = new MailPasswordAuthenticator(this, message, account, password, smtpPassword);
            authenticator.authenticate();
    }

    private void authenticate(ServiceMessage message, EmailAccount account, boolean setupRelatedAccounts, String domain)
    {
        EmailHost host           = account.getHost();
        Boolean ssl              = account.isUseSsl();

        // The listener holds the original message and reports the validation result to it.
        MailServiceValidationListener validationListener =
            new MailServiceValidationListener(this, message, account, account.getPassword(), false);

        String authToken = AccountManager.getAuthToken(account);

        // Accounts created from credentials are always validated as IMAP. Domain is null unless a
        // special domain matched, and the login serves as both address and username.
        ProtocolSettings protocolSettings = new ProtocolSettings(account.getName(), host.getHostName(),
                "IMAP", domain, host.getPort(ssl), ssl, account.isUseTls(), 0, account.getLogin(), account.getLogin(), account.getPassword(), authToken, account.getPolicyKey(), account.getProtocolVersion());

        MailAuthenticator authenticator = getAuthenticatorFromProtocol(validationListener, protocolSettings);

        validationListener.setAuthenticator(authenticator);

        authenticator.validate();
    }

    /**
     * Returns null for any protocol other than IMAP, YAHOO, EAS, POP3 and SMTP. YAHOO uses the
     * IMAP authenticator.
     */
    MailAuthenticator getAuthenticatorFromProtocol(ValidationListener validationListener, ProtocolSettings protocolSettings) {
        MailAuthenticator authenticator = null;
        String protocol = protocolSettings.getProtocol();

        if(protocol.equals("IMAP") || protocol.equals("YAHOO")) {
            authenticator = new ImapAuthenticator(validationListener, protocolSettings, this);
        }
        else if(protocol.equals("EAS")) {
            authenticator = new EasAuthenticator(validationListener, protocolSettings, this);
        }
        else if(protocol.equals("POP3")) {
            authenticator = new PopAuthenticator(validationListener, protocolSettings);
        } 
        else if(protocol.equals("SMTP")) {
            authenticator = new SmtpAuthenticator(validationListener, protocolSettings, this);
        }
        return authenticator;
    }

    
    /**
     * Builds definitions, credentials and the account from protocol settings, then starts a sync.
     * Returns false for an unknown incoming protocol or when the account cannot be built or has no
     * transport.
     */
    public boolean CreateAccountFromSettings(ProtocolSettings in, ProtocolSettings out, String rootFolder, String password)
        throws ActiveRecordException, LSException {
        IncomingAccountDefinition iDef = null;
        SmtpAccountDefinition oDef = null;
        EmailAccountDefinition acct = null;
        Batch b = new Batch();
        boolean inSSL  = in.getSSL();

        if(in.getProtocol().equals("POP3")) {
            iDef = (IncomingAccountDefinition) new PopAccountDefinition(in.getServer());
        } else if(in.getProtocol().equals("IMAP") || in.getProtocol().equals("YAHOO")) {
            iDef = (IncomingAccountDefinition) new ImapAccountDefinition(in.getServer());
        } else if(in.getProtocol().equals("EAS")) {
            iDef = new EasAccountDefinition(in.getServer(), "");
        } else {
            return false;
        }
        iDef.setPort(inSSL, in.getPort());
        iDef.setSslParameters(inSSL, inSSL);
        iDef.setSsl(inSSL);
        iDef.setTls(in.getTLS());
        String domain = in.getDomain();
        if (domain == null) {
        	domain = AccountType.inferDomainFromEmailAddress(in.getEmail());
        		EmailAccountDefinition def = EmailAccountDefinition.findAccountFromEmailAddress(in.getEmail()); 
        		if (def != null) {
        			domain = def.defaultName;
        		}
        		if ((in.getServer().contains("gmail.com")) || (in.getServer().contains("googlemail.com")))
        			domain = "gmail";
        		if (AccountWizard.isYahooDomain(in.getEmail().substring(in.getEmail().lastIndexOf("@") + 1)))
        			domain = "yahoo";
        }
        // Domain precedence, where each later rule overrides the earlier ones: explicit value,
        // then domain inferred from the address, then the matching definition's defaultName, then
        // a Gmail server, then a Yahoo address. Lowercasing keeps the login/domain credentials
        // lookup consistent.
        domain = domain.toLowerCase();
        // Incoming credentials with the same login and domain are reused with the new password.
        // Outgoing credentials are always created fresh.
        Credentials iCred = ActiveRecord.findFirst(Sql.all(Credentials.class).where("login = ? AND accountDomain = ?",
        		in.getUsername(), domain));
        if (iCred == null)
        	iCred = new Credentials(in.getUsername(), in.getPassword(), domain);
        else iCred.setPassword(in.getPassword());
        Credentials oCred = null;
        if(out != null) {
            oCred = new Credentials(out.getUsername(), out.getPassword(), domain);
            oDef = new SmtpAccountDefinition(out.getServer());
            oDef.setPort(out.getSSL(), out.getPort());
            oDef.setSslParameters(out.getSSL(), out.getSSL());
            oDef.setSsl(out.getSSL());
            oDef.setTls(out.getTLS());
        }
        EmailAccountDefinition ead = new EmailAccountDefinition(in.getEmail(), iDef, oDef, false, gmailLocalized);
        iDef.save(b);
        if(oDef != null)
            oDef.save(b);
        ead.save(b);
        
        iCred.save(b);
        if(oCred != null)
            oCred.save(b);
        
        if(acct != null) {
            acct.save(b);
        }
        
        // Definitions and credentials are written together in one batch before the account is
        // built from them.
        b.execute();

        EmailAccount account = ead.buildAccount(in.getEmail(), iCred, oCred, 
                                            defaultSignature);
        // A null account means the definition could not build it; nothing saved above is rolled
        // back.
        if(account == null) {
            return false;
        }

        Account localAcct = SingletonAccount.get();
        if (localAcct != null && localAcct.getLogin() != null) {
            account.setRealName(localAcct.getLogin().toString());        	
        }
        // A root folder is only stored when it is longer than two characters.
        if (rootFolder != null && rootFolder.length() > 2)
        	account.setRoot(rootFolder);
        account.save();

        Database.notifyClassRefreshEvent(EmailAccount.class);

        MailTransport transport = getOrCreateTransport(account, true);
        if (transport == null)
        	return false;
        transport.syncAccount(); // sync account
        // Related accounts are set up for every protocol except EAS, and only after the first sync
        // has been requested.
        if (!in.getProtocol().equals("EAS")) {
            setupRelatedAccounts(account, password);
        }
        checkShowInboxes();
        return true;
    }    
    
    /**
     * Asks the accounts service to set up related accounts. No reply is awaited, and failures are
     * only logged.
     */
    void setupRelatedAccounts(EmailAccount account, String password) {
                 // call accounts db to setup related accounts
            try {
                logger.info("MailService.setupRelatedAccounts: calling com.belraria.accounts/setupRelatedAccounts");
                MailService mail = MailService.getService();
                JSONObject payload = new JSONObject();
                payload.put("acctId", account.getIdAsString());
                payload.put("serviceType", "EMAIL");
                payload.put("password", password);
                mail.sendMessage("palm://com.belraria.accounts/setupRelatedAccounts", payload.toString(), null);
            } catch (RuntimeException e) {
                logger.warning("RuntimeException sending message to luna", e);
            } catch (JSONException e) {
                logger.warning("JSONException sending message to luna", e);
            }
    }

    public void accountCreateManual(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {        
        JSONObject msgParams = message.getJSONPayload();
    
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
        
        
        // Type, address and password are required. Login, host and the SMTP fields may be empty.
        if(type.length() == 0 || email.length() == 0 || password.length() == 0)
        {
            message.respondError("3", "One of email, password or type is missing.");
            return;
        }
        // check if they're trying to add an existing account
        if(EmailAccount.exists(email) || (type.equals("EAS") && EmailAccount.exists(login)))
        {
            message.respondError("5", "Error: account already exists");
            return;
        }
        
        if(type.equals("EAS") && domain.length() > 0) {
            // EAS logins take the domain as a prefix, e.g. domain "CORP" and login "jsmith" give
            // "CORP\jsmith". The existence check above runs on the login without the prefix.
            login = domain+"\\"+login;
        }        
    
        if(type.equals("Gmail"))
        {
            // this is a gmail address, do it through the wizard
            AccountWizard a = new AccountWizard(this);
            // determine account settings to see if gmail or other special type of account
            a.determineAccountSettings(message, email+"@gmail.com", password);
            return;
        }else if(type.equals("Yahoo"))
        {
            // this is a yahoo address, do it through the wizard
            AccountWizard a = new AccountWizard(this);
            // determine account settings to see if gmail or other special type of account
            a.determineAccountSettings(message, email+"@yahoo.com", password);
            return;
        }
    
    
        // Account names join login and protocol, e.g. "jsmith" and "IMAP" give "jsmithIMAP". Ports
        // default to 0 when absent.
        ProtocolSettings in = new ProtocolSettings(
                                login+type, host, type, null, port, useSsl, useTls, 10, 
                                email, login, password);
        ProtocolSettings out = new ProtocolSettings(
                                smtpLogin+"SMTP", smtpHost, "SMTP", null, smtpPort, smtpSsl, smtpTls, 10, 
                                email, smtpLogin, smtpPassword);
    
        if(dontValidate)
        {
            // create the account without validating it
            if (type.equals("EAS"))
                out = null;
            // The result is ignored, so the caller is answered true even when creation returns
            // false.
            CreateAccountFromSettings(in, out, rootFolder, password);
            message.respondTrue();
            return;
        }
        
        AccountWizard a = new AccountWizard(this);
        a.validateAccountSettings(message, in, out, rootFolder);
        return;
    }    

    /**
     * Responds with the account JSON, plus the protocol type and, for IMAP, the sent, drafts and
     * trash folder names.
     */
    void accountPreferences(ServiceMessage message) throws Throwable {
        EmailAccount acct = getRecord(message, EmailAccount.class, "account");
        if (acct != null) {
            StringBuilder response = new StringBuilder(acct.toJSONString());
            EmailHost host = acct.getHost();
            if(host == null) {
                // Throws instead of responding, so the caller gets no reply from this method.
                throw new Throwable("EmailAccount " + acct.getIdAsString() + " missing EmailHost (possible backup/restore problem)");
            }
            String protocol = host.getProtocolName();
            
            if(protocol == null) {
                throw new Throwable("EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem");
            }
            
            if (host != null) {
                String s ="\"type\":\"" + host.getProtocolName() + "\",";
                // Inserting at index 1 places each field right after the opening brace of the
                // account JSON. Each fragment ends with a comma, so the account JSON must already
                // hold at least one field. Later inserts land in front of earlier ones.
                response.insert(1, s);
            }

            if(protocol.equals("IMAP")) {
                // Return folder names for IMAP

                int numFolders = acct.getFolders().countAll();
                // folderListAvailable is only added when the account has more than one folder.
                if (numFolders > 1) {
                    response.insert(1, "\"folderListAvailable\": true,");
                }

                EmailFolder folder = acct.getSentFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"sent\":" + JSONObject.quote(folderName) + ",");
                    }
                }

                folder = acct.getDraftsFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"drafts\":" + JSONObject.quote(folderName) + ",");
                    }
                }

                folder = acct.getTrashFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"trash\":" + JSONObject.quote(folderName) + ",");
                    }
                }
            }

            message.respond(response.toString());
        }
    }

    /**
     * Only fields present in the payload and different from the stored values count as changes.
     * Nothing is saved when none differ.
     */
    void setAccountPreferences(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
            boolean acctChanged = false;
            boolean syncLookbackChanged = false;
            boolean showFavChanged=false;

            JSONObject msgParams = message.getJSONPayload();

            EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
        if (acct != null) {
            if (msgParams.has("showFavoritesFlag")) {
                boolean showFavoritesFlag = msgParams.getBoolean("showFavoritesFlag");
                if (showFavoritesFlag != acct.showFavorites()) {
                    acct.setShowFavorites(showFavoritesFlag);
                    showFavChanged = true;
                    acctChanged = true;
                }
            }
            if (msgParams.has("syncLookback")) {
                int syncLookback = msgParams.getInt("syncLookback");
                if (syncLookback != acct.getSyncLookback()) {
                    acct.setSyncLookback(syncLookback);
                    acctChanged = true;
                    syncLookbackChanged = true;
                }
            }
            if (msgParams.has("deleteFromServer")) {
                boolean deleteFromServerFlag = msgParams.getBoolean("deleteFromServer");
                if (deleteFromServerFlag !=  acct.isDeleteFromServer()) {
                    acct.setDeleteFromServer(deleteFromServerFlag);
                    acctChanged = true;
                }
            }
            if (msgParams.has("deleteAfterSync")) {
                boolean deleteAfterSyncFlag = msgParams.getBoolean("deleteAfterSync");
                if (deleteAfterSyncFlag != acct.isDeleteAfterSync()) {
                    acct.setDeleteAfterSync(deleteAfterSyncFlag);
                    acctChanged = true;
                }
            }
            if (msgParams.has("syncFrequencyMins")) {
                int syncFreq = msgParams.getInt("syncFrequencyMins");
                if (syncFreq != acct.getSyncFrequencyMins()) {
                    acct.setSyncFrequencyMins(syncFreq);
                    acctChanged = true;
                }
            }

            if (msgParams.has("replyTo")) {
                String replyToFromMsg = msgParams.optString("replyTo");
                // An empty string passes this check and replaces the stored value.
                if (replyToFromMsg != null && !replyToFromMsg.equals(acct.getReplyTo())) {
                    acct.setReplyTo(replyToFromMsg);
                    acctChanged = true;
                }
            }

            if (msgParams.has("signature")) {
                String signatureFromMsg = msgParams.optString("signature");
                if (signatureFromMsg != null && !signatureFromMsg.equals(acct.getSignature())) {
                    acct.setSignature(signatureFromMsg);
                    acctChanged = true;
                }
            }

            if (msgParams.has("realName")) {
                String realName = msgParams.getString("realName");
                if (realName != null && !realName.equals(acct.getRealName())) {
                    acct.setRealName(realName);
                    acctChanged = true;
                }
            }

            if (msgParams.has("useHTML")) {
                boolean useHtml = msgParams.getBoolean("useHTML");
                if (acct.isUseHTML() != useHtml) {
                    acct.setUseHTML(useHtml);
                    acctChanged = true;
                }
            }

            if (msgParams.has("notify")) {
                boolean notify = msgParams.getBoolean("notify");
                if (acct.isNotify() != notify) {
                    acct.setNotify(notify);
                    acctChanged = true;
                }
            }

            if (msgParams.has("playSound")) {
                int playSound = msgParams.getInt("playSound");
                if (acct.getPlaySound() != playSound) {
                    acct.setPlaySound(playSound);
                    acctChanged = true;
                }

                // ringtoneName and ringtonePath are read only when playSound is 3. getString
                // throws JSONException if either is missing, and by then earlier fields have
                // already been set on acct but not saved.
                if(playSound == 3)
                {
                    String name = msgParams.getString("ringtoneName");
                    if(acct.getRingtoneName() == null || !acct.getRingtoneName().equals(name))
                    {
                        acct.setRingtoneName(name);
                        acctChanged = true;
                    }

                    String path = msgParams.getString("ringtonePath");
                    if(acct.getRingtonePath() == null || !acct.getRingtonePath().equals(path))
                    {
                        acct.setRingtonePath(path);
                        acctChanged = true;
                    }
                }
            }

            if (msgParams.has("name")) {
                String acctName = msgParams.getString("name");
                if (acctName != null && !acctName.equals(acct.getName())) {
                    acct.setName(acctName);
                    acctChanged = true;
                }
            }

            if (msgParams.has("defaultAccountFlag")) {
                boolean defaultAccountFlag = msgParams.getBoolean("defaultAccountFlag");
                if (defaultAccountFlag != acct.isDefaultAccount()) {
                    // clear default from other accounts
                    ActiveRecord.update(Sql.all(EmailAccount.class).where("defaultAccountFlag = ?", true), "defaultAccountFlag = ?", false);

                    acct.isDefaultAccounts(defaultAccountFlag);
                    acctChanged = true;
                }
            }

        }

        // only persist and restart account if values changed
        if (acctChanged) {
            acct.save();
            Database.notifyClassRefreshEvent(EmailAccount.class);

            // Creates a transport if the account has none, so the new settings reach it.
            MailTransport transport = getOrCreateTransport(acct, true);
            if(transport != null) {
                if (syncLookbackChanged) {
                    transport.onSyncLookbackChanged();
                }
                // The transport is told of preference changes unless this call changed the
                // show-favorites flag and the sync frequency now equals 1000000. Any other changes
                // made in that same call are then not passed on either.
                if (!showFavChanged || acct.getSyncFrequencyMins() != 1000000) {
                    transport.onPreferencesChanged();
                }
            }
        }

        message.respondTrue();
    }

}
