/*
 * Serves mail-account requests: reading and updating an account's preferences and connection
 * details, checking and storing EAS credentials, moving messages between folders, and turning
 * address lists into message recipients. Each handler pulls its record from the request payload
 * with getRecord and edits the EmailAccount, EmailHost and Credentials records. Only records whose
 * fields really changed are saved, and the handler then answers through the ServiceMessage. After
 * settings change, handlers get the account's MailTransport from getOrCreateTransport and call
 * onPreferencesChanged or onSyncLookbackChanged so it picks up the new values. The transports map,
 * keyed by account id, is the state shared by the handlers and the folder-move path.
 */
package com.belraria.mail;
import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasAccountDefinition;
import com.belraria.mail.imap.YahooAccount;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.mail.transports.eas.EasAuthenticator;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Recipient;
import java.io.IOException;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling requests, the service passes itself as the third argument to EasAuthenticator
 * in setEasCredentials, through the interfaces it implements.
 */
public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {

    /**
     * Maps an account id (from getId) to its transport. moveMessageToFolder reads this map
     * directly, so a move for an account with no entry notifies no transport.
     */
    HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();

    /**
     * Answers with the account's own JSON plus extra fields. When no account record is found, this
     * method sends no response.
     */
    void accountPreferences(ServiceMessage message) throws Throwable {
        EmailAccount acct = getRecord(message, EmailAccount.class, "account");
        if (acct != null) {
            String protocol;
            // Every extra field is inserted at index 1, just after the opening brace, and ends
            // with a comma so that it comes before the existing fields. Because each insert lands
            // on the same spot, the last one ends up first. For an IMAP account the order is
            // trash, drafts, sent, folderListAvailable, type, then the account fields.
            StringBuilder response = new StringBuilder(acct.toJSONString());
            EmailHost host = acct.getHost();
            // A missing host or protocol name throws instead of responding, so the caller's error
            // handling decides what the client sees.
            if (host == null) {
                throw new Throwable("EmailAccount " + acct.getIdAsString() + " missing EmailHost (possible backup/restore problem)");
            }
            protocol = host.getProtocolName();
            if (protocol == null) {
                throw new Throwable("EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem");
            }
            // Host type
            if (host != null) {
                String s = new StringBuilder().append("\"type\":\"").append(host.getProtocolName()).append("\",").toString();
                response.insert(1, s);
            }
            // Folder fields are added only when the protocol name is exactly "IMAP"; the
            // comparison is case-sensitive.
            if (protocol.equals("IMAP")) {
                // Folder list
                int numFolders = acct.getFolders().countAll();
                // The folder-list flag needs at least two folders. A count of 1 leaves the key
                // out, and a count of 2 adds it as true.
                if (numFolders > 1) {
                    response.insert(1, "\"folderListAvailable\": true,");
                }
                EmailFolder folder = acct.getSentFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        // JSONObject.quote adds the surrounding quotes and escapes characters such
                        // as quotes and backslashes, so the folder name stays valid JSON inside
                        // the hand-built string.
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
            // Send response
            message.respond(response.toString());
        }
    }

    /**
     * Update an account's preferences from the values present in the message.
     */
    void setAccountPreferences(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
        // acctChanged decides whether anything is saved. The other two flags pick which transport
        // callbacks run after the save.
        boolean acctChanged = false;
        boolean syncLookbackChanged = false;
        boolean showFavChanged = false;
        JSONObject msgParams = message.getJSONPayload();
        EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
        // acct could have been zapped...
        if (acct != null) {
            // Each setting follows the same pattern: it is applied only when its key is present
            // and its value differs from the stored one. A payload with none of these keys
            // therefore saves nothing and still answers true.
            if (msgParams.has("showFavoritesFlag")) {
                boolean showFavoritesFlag = msgParams.getBoolean("showFavoritesFlag");
                if (showFavoritesFlag != acct.showFavorites()) {
                    acct.setShowFavorites(showFavoritesFlag);
                    showFavChanged = true;
                    acctChanged = true;
                }
            }
            if (msgParams.has("syncLookback")) {
                // getInt and getBoolean throw JSONException for a value of the wrong type. That
                // ends the method before the save, leaving earlier setters applied only to the
                // in-memory record.
                int syncLookback = msgParams.getInt("syncLookback");
                if (syncLookback != acct.getSyncLookback()) {
                    acct.setSyncLookback(syncLookback);
                    acctChanged = true;
                    syncLookbackChanged = true;
                }
            }
            if (msgParams.has("deleteFromServer")) {
                boolean deleteFromServerFlag = msgParams.getBoolean("deleteFromServer");
                if (deleteFromServerFlag != acct.isDeleteFromServer()) {
                    acct.setDeleteFromServer(deleteFromServerFlag);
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
                // playSound is read as an integer and compared with the value from isPlaySound,
                // not as a boolean.
                int playSound = msgParams.getInt("playSound");
                if (acct.isPlaySound() != playSound) {
                    acct.setPlaySound(playSound);
                    acctChanged = true;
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
                // Example: A is the default and B is sent true, so A is cleared by the bulk update
                // and B is set. If A is sent false instead, the bulk update clears A and no
                // account stays marked default.
                if (defaultAccountFlag != acct.isDefaultAccount()) {
                    // first, clear the default for every account
                    ActiveRecord.update(Sql.all(EmailAccount.class).where("defaultAccountFlag = ?", new Object[] {true}), "defaultAccountFlag = ?", new Object[] {false});
                    // set default account
                    acct.isDefaultAccounts(defaultAccountFlag);
                    acctChanged = true;
                }
            }
        }
        // acctChanged can only become true inside the null check above, so acct is non-null
        // whenever this block runs.
        if (acctChanged) {
            acct.save();
            // Tell clients of the changed database
            Database.notifyClassRefreshEvent(EmailAccount.class);
            MailTransport transport = getOrCreateTransport(acct, true); // just in case.
            if (transport != null) {
                // A lookback change gets its own callback, separate from the general preferences
                // callback below.
                if (syncLookbackChanged) {
                    transport.onSyncLookbackChanged();
                }
                // onPreferencesChanged is skipped only when showFavorites changed and the sync
                // frequency equals 1000000. Every other combination calls it, including a
                // favorites change with any other frequency.
                if (!showFavChanged || acct.getSyncFrequencyMins() != 1000000) {
                    transport.onPreferencesChanged();
                }
            }
        }
        // Answers true even when no account was found or nothing changed.
        message.respondTrue();
    }


    /**
     * Validates new EAS credentials against the server and, on success, stores them for the account.
     */
    public void setEasCredentials(ServiceMessage message) throws JSONException, LSException {
        JSONObject params = message.getJSONPayload();
        // getString throws when login or password is missing, so nothing is validated or stored
        // for such a request.
        final String login = params.getString("login");
        final String password = params.getString("password");
        final EmailAccount account = getRecord(message, EmailAccount.class, "account");

        // The settings use the account's host name, port 443 and the stored policy key and
        // protocol version, together with the new login and password. Only the new pair is tested;
        // the stored credentials stay untouched until onSuccess.
        final ProtocolSettings settings = new ProtocolSettings("", account.getHost().getHostName(), "EAS", "EAS", 443, true, false, 0, "", login, password,
                null,
                account.getPolicyKey(), account.getProtocolVersion());
        // validate server & credentials
        final EasAuthenticator authenticator = new EasAuthenticator(new ValidationListener() {
            public void onFailure(Throwable ex) {
                try {
                    // Any validation failure is reported as bad authentication, whatever the cause
                    // of the exception.
                    message.respondError("AcctMgr_Bad_Authentication", "bad username/password");
                } catch (LSException error) {
                    logger.warning("",error);
                }
            }

            public void onSuccess() {
                try {
                    try {
                        // The failed-login flag is cleared and saved first, before the credentials
                        // are compared.
                        account.setLoginFailed(false);
                        account.save();
                    } catch (ActiveRecordException e) {
                        logger.warning("Error saving account", e);
                        message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
                    }
                    Credentials creds = account.getCredentials();
                    String oldLogin = creds.getLogin();
                    String oldPassword = creds.getPassword();
                    // Credentials are rewritten only when the login or the password differs. If
                    // both are unchanged, the call only clears the flag and answers true.
                    if (!login.equals(oldLogin) || !password.equals(oldPassword)) {
                        creds.setLogin(login);
                        creds.setPassword(password);
                        // Update the account credentials and notify the transport
                        try {
                            creds.save();
                            // The transport is told about the change only after the credentials
                            // are saved, so it reloads with the stored login.
                            MailTransport transport = getOrCreateTransport(account, true); // just in case.
                            if (transport != null) {
                                transport.onPreferencesChanged();
                            }
                        } catch (ActiveRecordException e) {
                            message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
                        }
                    }
                    message.respondTrue();

                } catch (LSException e) {
                    logger.warning("",e);
                }
            }

            public void onServerGreeting(String greeting) {

            }
        }, settings, this);
        // Starts validation; the outcome arrives through the listener callbacks above.
        authenticator.validate();
    }

    void accountDetails(ServiceMessage message) throws JSONException, LSException {
        EmailAccount acct = getRecord(message, EmailAccount.class, "account");
        // Linked accounts? We use the incoming here.
        if (acct != null && !acct.isIncoming()) {
            acct = acct.getLinkedIncomingAccount();
        }
        if (acct != null) {
            EmailHost h = acct.getHost();
            Credentials c = acct.getCredentials();
            if (h != null && c != null) {
                // Build response
                StringBuilder sb = new StringBuilder("{");
                append(sb, "name", acct.getName(), false);
                append(sb, "address", acct.getOriginalLogin());
                append(sb, "type", h.getProtocolName());
                append(sb, "host", h.getHostName());
                // The port is read for the account's SSL mode; getPort(true) and getPort(false)
                // return separately stored values.
                append(sb, "port", h.getPort(acct.isUseSsl()));
                append(sb, "login", c.getLogin());
                append(sb, "password", c.getPassword());
                append(sb, "useSsl", acct.isUseSsl());
                append(sb, "useTls", acct.isUseTls());
                append(sb, "loginFailed", acct.isLoginFailed());
                append(sb, "accountDomain", acct.getAccountDomain());
                if (acct.getRoot() != null) {
                    append(sb, "rootFolder", acct.getRoot());
                }
                // EAS domain
                if (h instanceof EasAccountDefinition) {
                    append(sb, "domain", ((EasAccountDefinition)h).domain);
                }
                // Outgoing account
                EmailAccount out = acct.getLinkedOutgoingAccount();
                if (out != null) {
                    EmailHost outHost = out.getHost();
                    Credentials outCred = out.getCredentials();
                    append(sb, "smtpHost", outHost.getHostName());
                    if (outCred != null) {
                        append(sb, "smtpLogin", outCred.getLogin());
                        append(sb, "smtpPassword", outCred.getPassword());
                    }
                    append(sb, "smtpSsl", out.isUseSsl());
                    append(sb, "smtpTls", out.isUseTls());
                    append(sb, "smtpPort", outHost.getPort(out.isUseSsl()));
                }
                sb.append('}');
                // Send response
                message.respond(sb.toString());
            } else {
                // Reports an error instead of sending partial details when the host or the
                // credentials are missing.
                exception(message, new Exception("No host or credentials associated with account?"));
            }
        }
    }

    /**
     * Update the details of the *incoming* account (EAS or IMAP), and of the linked outgoing account, if present.
     */
    void setAccountDetails(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
        logger.info("In setAccountDetails");
        JSONObject msgParams = message.getJSONPayload();
        EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
        // Linked accounts? We use the incoming here.
        if (acct != null && !acct.isIncoming()) {
            acct = acct.getLinkedIncomingAccount();
        }
        EmailHost h = null;
        Credentials c = null;
        if (acct != null) {
            h = acct.getHost();
            c = acct.getCredentials();
        }
        // Account might have been deleted?
        if (acct != null && h != null && c != null) {
            boolean acctChanged = false;
            boolean hostChanged = false;
            boolean credentialsChanged = false;
            // Host, not credentials
            String host = msgParams.optString("host", null);
            if (host != null && !host.equals(h.getHostName())) {
                h.setHostName(host);
                hostChanged = true;
            }
            // A missing useSsl counts as true. A payload without it, sent for an account with SSL
            // off, therefore turns SSL on; useTls below behaves the same way.
            Boolean ssl = msgParams.optBoolean("useSsl", true);
            if (ssl.booleanValue() != acct.isUseSsl()) {
                logger.info("change ssl = " + ssl);
                acct.setUseSsl(ssl);
                acctChanged = true;
            }
            Boolean tls = msgParams.optBoolean("useTls", true);
            if (tls.booleanValue() != acct.isUseTls()) {
                logger.info("change tls = " + tls);
                acct.setUseTls(tls);
                acctChanged = true;
            }
            // Port?
            int portFromMsg = msgParams.optInt("port");
            // The port is compared against the port for the requested SSL mode. For example, with
            // ssl true, a stored SSL port of 993 and a message port of 995, setPort(true, 995)
            // runs and the non-SSL port is left alone.
            if (msgParams.has("port") && h.getPort(ssl.booleanValue()) != portFromMsg) {
                logger.info("change port(ssl=" + ssl + ") = " + portFromMsg);
                h.setPort(ssl, portFromMsg);
                hostChanged = true;
            }

            // root folder check
            String rootFolderFromMsg = msgParams.optString("rootFolder");
            String rootFolder = acct.getRoot();
            if (rootFolderFromMsg != null && !rootFolderFromMsg.equals(rootFolder)) {
                acct.setRoot(rootFolderFromMsg);
                acctChanged = true;
            }
            // account login check
            String login = msgParams.optString("login");
            // EAS account login check - if a domain is specified, prepend the domain \ login
            String type = msgParams.optString("type");
            String domain = msgParams.optString("domain");
            // Example: type "EAS", domain "CORP" and login "jo" give "CORP\jo", which is then
            // compared against both the credentials and the account login.
            if (type != null && type.equals("EAS") && domain != null && domain.length() > 0) {
                login = domain + "\\" + login;
            }
            // An empty login is ignored, keeping the stored one. When a login is applied, the
            // credentials and the account are each updated only where they differ.
            if (login != null && login.length() > 0) {
                if (!login.equals(c.getLogin())) {
                    c.setLogin(login);
                    credentialsChanged = true;
                }
                if (!login.equals(acct.getLogin())) {
                    acct.setLogin(login);
                    acctChanged = true;
                }
            }
            // password check
            String password = msgParams.optString("password");
            // An empty password is ignored, so a client can send only the other fields without
            // clearing the stored password.
            if (password != null && password.length() > 0 && !password.equals(c.getPassword())) {
                c.setPassword(password);
                credentialsChanged = true;
            }
            // Any call that reaches this point clears an earlier failed-login state. That also
            // forces the account to be saved.
            if (acct.isLoginFailed()) {
                logger.info("Resetting loginFailed flag after saving preferences");
                acct.setLoginFailed(false);
                acctChanged = true;
            }
            // Save incoming account, host & credentials
            if (acctChanged) {
                if (acct.name != null) {
                    logger.info("Saving " + acct.name + " useSsl=" + acct.isUseSsl());
                }
                acct.save();
            }
            if (hostChanged) {
                logger.info("Saving " + h.getProtocolName() + " " + h.getHostName() + ", port = " + h.getPort(false) + ", " + h.getPort(true));
                h.save();
            }
            if (credentialsChanged) {
                c.save();
                // Trigger a PIM sync for an IMAP account
                if (h != null) {
                    String protocol = h.getProtocolName();
                    if (protocol != null && protocol.equals("IMAP")) {
                        sendMessage("palm://com.belraria.pimsync/syncAll", "{}", null);
                    }
                }
            }
            // Outgoing
            boolean outHostChanged = false;
            boolean outChanged = false;
            EmailAccount out = acct.getLinkedOutgoingAccount();
            if (out != null) {
                EmailHost outHost = out.getHost();
                Credentials outCred = out.getCredentials();
                // SSL & TLS
                ssl = msgParams.optBoolean("smtpSsl", false);
                tls = msgParams.optBoolean("smtpTls", false);
                logger.info("smtp ssl = " + ssl + " tls=" + tls);
                // Host ?
                if (msgParams.has("smtpHost")) {
                    String smtpHost = msgParams.getString("smtpHost");
                    // Host names are compared ignoring case, so "SMTP.example" versus
                    // "smtp.example" is not treated as a change.
                    if (!smtpHost.equalsIgnoreCase(outHost.getHostName())) {
                        outHost.setHostName(smtpHost);
                        outHostChanged = true;
                    }
                }
                // Port ?
                if (msgParams.has("smtpPort")) {
                    int outPortFromMsg = msgParams.getInt("smtpPort");
                    // As with the incoming host, the port is compared and stored for the chosen
                    // SSL mode only.
                    if (outHost.getPort(ssl.booleanValue()) != outPortFromMsg) {
                        logger.info("change smtp port = " + outPortFromMsg);
                        outHost.setPort(ssl, outPortFromMsg);
                        outHostChanged = true;
                    }
                }
                // login & password ?
                if (msgParams.has("smtpLogin") && msgParams.has("smtpPassword")) {
                    String newLogin = msgParams.getString("smtpLogin");
                    String newPassword = msgParams.getString("smtpPassword");
                    if ((newLogin != null && newLogin.length() > 0 && !newLogin.equals(outCred.getLogin()))
                            || (newPassword != null && newPassword.length() > 0 && !newPassword.equals(outCred.getPassword()))) {
                        // Update EmailAccount with new credentials
                        out.setLogin(newLogin);
                        out.setLoginFailed(false);
                        outChanged = true;
                        outCred.setLogin(newLogin);
                        // The check is on the incoming account's type; for a YahooAccount the
                        // outgoing password is stored as an empty string.
                        if (acct instanceof YahooAccount) {
                            newPassword = "";
                        }
                        outCred.setPassword(newPassword);
                        // Save credentials
                        outCred.save();
                    }
                }
                if (out.isUseSsl() != ssl.booleanValue()) {
                    out.setUseSsl(ssl);
                    outChanged = true;
                }
                if (out.isUseTls() != tls.booleanValue()) {
                    out.setUseTls(tls);
                    outChanged = true;
                }
                // Save
                if (outHostChanged) {
                    logger.info("Saving " + outHost.getProtocolName() + " " + outHost.getHostName() + ", port = " + outHost.getPort(false) + ", " + outHost.getPort(true));
                    outHost.save();
                }
                if (outChanged) {
                    logger.info("Saving " + out.name + " useSsl=" + out.isUseSsl());
                    out.save();
                }
            }
            // Kick off sync
            MailTransport transport = getOrCreateTransport(acct, true);
            if (transport != null) {
                transport.onPreferencesChanged();
            }
            message.respondTrue();
        } else {
            exception(message, new Exception("No host or credentials associated with account?"));
        }
    }

    /**
     * Splits addrs on ';', trims each part and adds one recipient per part, all using the same
     * displayName. For "a@x;b@y" (length 7), the first ';' is at 3 and gives "a@x"; start becomes
     * 4, no further ';' is found, so semi becomes 7 and gives "b@y"; start 8 ends the loop.
     */
    void addRecipients(Email msg, String displayName, String addrs, int rcode) throws ActiveRecordException {
        int len = addrs.length();
        StringBuilder completeDisplayName = new StringBuilder(msg.getDisplayName());
        int semi;
        // An empty addrs never enters the loop. A single trailing ';' adds no empty recipient,
        // because start then equals len.
        for (int start = 0; start < len; start = semi + 1) {
            semi = addrs.indexOf(';', start);
            if (semi < 0) {
                semi = len;
            }
            String addr = addrs.substring(start, semi).trim();
            Recipient r = new EmailRecipient(rcode, displayName, addr);
            msg.recipients.push(r);
            // Only recipients with rcode 1 add their display names, comma-separated, to the
            // message's display name; other codes only add recipients.
            if(rcode == 1){
                if(completeDisplayName.length() > 0){
                    completeDisplayName.append(", ");
                }
                completeDisplayName.append(r.getDisplayName());
            }
        }
        // The display name is written back even when nothing was appended, leaving it as it was.
        msg.setDisplayName(completeDisplayName.toString());
    }


    /**
     * Called by UI to move a message between folders
     */
    public void messageMove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException {
        JSONObject msgParams = message.getJSONPayload();
        Email msg = getRecord(message, msgParams, Email.class, "message");
        // If either the message or the folder record is missing, this method sends no response.
        if (msg != null) {
            EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
            if (f != null) {
                logger.fine("UI request to move a message to folder: " + f.getFolderName());
                moveMessageToFolder(msg, f);
                // The client gets its answer before the unread count of the target folder is
                // updated.
                message.respondTrue();
                updateUnreadCount(f);
            }
        }
    }


    private void moveMessageToFolder(Email msg, EmailFolder f) throws ActiveRecordException {
        // The old folder is read before the move, because the move changes which folder the
        // message reports, and the transport needs the source.
        EmailFolder oldFolder = (EmailFolder)msg.getFolder();
        EmailFolder.move(msg, f);
        EmailAccount account = f.getAccount();
        // The transport is notified only when the account's sync frequency is not 1000000 and a
        // transport already exists in the map.
        if (account != null && account.getSyncFrequencyMins() != 1000000) {
            MailTransport transport = transports.get(account.getId());
            if (transport != null) {
                transport.messageMoved(oldFolder, f, msg);
            }
        }
        // Both classes are refreshed, because a move changes the message record and the contents
        // of two folders.
        Database.notifyClassRefreshEvent(Email.class);
        Database.notifyClassRefreshEvent(EmailFolder.class);
    }

    /**
     * Each array entry's "value" may hold several ';'-separated addresses. "contactDisplay" falls
     * back to that same value when absent. A null list adds nothing.
     */
    void addFromAddressArray(Email msg, JSONArray toList, int code) throws ActiveRecordException {
        if (toList == null) {
            return;
        }
        int len = toList.length();
        for (int i = 0; i < len; i++) {
            JSONObject toObj = toList.optJSONObject(i);
            String addrs = toObj.optString("value", null);
            String displayName = toObj.optString("contactDisplay", addrs);
            // Entries without a "value" key are skipped, adding no recipients.
            if (addrs != null) {
                addRecipients(msg, displayName, addrs, code);
            }
        }
    }

}
