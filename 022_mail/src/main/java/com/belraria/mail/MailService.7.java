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
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
	// From in-memory accounts, to transports for each.
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	
	public void setEasCredentials(final ServiceMessage message) throws JSONException, LSException
	{
		JSONObject params = message.getJSONPayload();
		final String login = params.getString("login");
		final String password = params.getString("password");
		final EmailAccount account = getRecord(message, EmailAccount.class, "account");
		final ProtocolSettings settings = new ProtocolSettings("", account.getHost().getHostName(), "EAS", "EAS", 443, true, false, 0, "", login, password, null, account.getPolicyKey(), account.getProtocolVersion());
		EasAuthenticator authenticator = new EasAuthenticator(new ValidationListener()
		{
			@Override
			public void onServerGreeting(String serverLine) {
				// noop
			}
			
			@Override
			public void onSuccess()
			{
				try
				{
					try
					{
						account.setLoginFailed(false);			
						account.save();
					}
					catch (ActiveRecordException e)
					{
						logger.warning("Error saving account", e);
						message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
					}

					Credentials creds = account.getCredentials();
					String oldLogin = creds.getLogin();
					String oldPassword = creds.getPassword();
					
					if (!login.equals(oldLogin) || !password.equals(oldPassword))
					{
						creds.setLogin(login);
						creds.setPassword(password);
						
						try
						{
							creds.save();
							MailTransport transport = getOrCreateTransport(account, true);
							if (transport != null)
								transport.onPreferencesChanged();
						}
						catch (ActiveRecordException e)
						{
							message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
						}
					}
					message.respondTrue();
				}
				catch (LSException e)
				{
					logger.warning("", e);
				}
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				try
				{
					message.respondError("AcctMgr_Bad_Authentication", "bad username/password");
				}
				catch (LSException e1)
				{
					logger.warning("", e1);
				}
			}
		}, settings, this);
		
		authenticator.validate();
	}

	void accountDetails(ServiceMessage message) throws JSONException, LSException {
		EmailAccount acct = getRecord(message, EmailAccount.class, "account");
		if (acct != null && !acct.isIncoming()) {
			acct = acct.getLinkedIncomingAccount();
		}
		
		if (acct != null) {
			EmailHost h = acct.getHost();			
			Credentials c = acct.getCredentials();
				
			if (h != null && c != null) {
				StringBuilder sb = new StringBuilder("{");
				append(sb, "name", acct.getName(), false);
				append(sb, "address", acct.getOriginalLogin());
				append(sb, "type", h.getProtocolName());
				append(sb, "host", h.getHostName());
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
				if (h instanceof EasAccountDefinition) {
					append(sb, "domain", ((EasAccountDefinition) h).domain);
				}
				
				EmailAccount out = acct.getLinkedOutgoingAccount();
				if (out != null) {
					EmailHost outHost = out.getHost();
					Credentials outCred = out.getCredentials();
					append(sb, "smtpHost", outHost.getHostName());
					if (outCred != null) {
						String outLogin = outCred.getLogin();
						String outPass = outCred.getPassword();
						append(sb, "smtpLogin", outLogin);
						append(sb, "smtpPassword", outPass);
					}
					append(sb, "smtpSsl", out.isUseSsl());
					append(sb, "smtpTls", out.isUseTls());
					append(sb, "smtpPort", outHost.getPort(out.isUseSsl()));
				}
				sb.append('}');
				message.respond(sb.toString());
			}
			else {
				exception(message, new Exception("No host or credentials associated with account?"));
			}
		}
	}
	
	@SuppressWarnings("unused")
	void setAccountDetails(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
		
		logger.info("In setAccountDetails");
		JSONObject msgParams = message.getJSONPayload();
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
		
		if (acct != null && !acct.isIncoming()) {
			acct = acct.getLinkedIncomingAccount();
		}
		
		EmailHost h = null;
		Credentials c = null;
		
		if (acct != null) {
			h = acct.getHost();			
			c = acct.getCredentials();
		}
			
		if (acct == null || h == null || c == null) {
			exception(message, new Exception("No host or credentials associated with account?"));
		}
		else {
			boolean acctChanged = false;
			boolean hostChanged = false;
			boolean credentialsChanged = false;
			String host = msgParams.optString("host");
			if (host != null && !host.equals(h.getHostName())) {
				h.setHostName(host);
				hostChanged = true;
			}
			
			Boolean ssl = msgParams.optBoolean("useSsl", true);
			if (ssl != acct.isUseSsl()) {
				logger.info("change ssl = " + ssl);
				acct.setUseSsl(ssl);
				acctChanged = true;
			}
			
			Boolean tls = msgParams.optBoolean("useTls", true);
			if (tls != acct.isUseTls()) {
				logger.info("change tls = " + tls);
				acct.setUseTls(tls);
				acctChanged = true;
			}
			
			int portFromMsg = msgParams.optInt("port");
			if (h.getPort(ssl) != portFromMsg) {
				logger.info("change port(ssl=" + ssl + ") = " + portFromMsg);
				h.setPort(ssl, portFromMsg);
				hostChanged = true;
			}
			
			String rootFolderFromMsg = msgParams.optString("rootFolder");
			String rootFolder = acct.getRoot();
			if (rootFolderFromMsg != null && !rootFolderFromMsg.equals(rootFolder)) {
				acct.setRoot(rootFolderFromMsg);
				acctChanged = true;
			}

			String login = msgParams.optString("login");
			String type  = msgParams.optString("type");
			String domain = msgParams.optString("domain");
			if (type != null && type.equals("EAS") && domain != null && domain.length() > 0) {
				login = domain + "\\" + login;
			}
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

			String password = msgParams.optString("password");
			if (password != null && password.length() > 0) {
				if (!password.equals(c.getPassword())) {
					c.setPassword(password);
					credentialsChanged = true;
				}
			}
			
			if (acct.isLoginFailed()) {
				logger.info ("Resetting loginFailed flag after saving preferences");
				acct.setLoginFailed(false);
				acctChanged = true;
			}
			
			if (acctChanged) {
				if (acct.name != null) {
					logger.info ("Saving " + acct.name + " useSsl=" + acct.isUseSsl());
				}
				acct.save();
			}
			if (hostChanged) {
				logger.info ("Saving " + h.getProtocolName() + " " + h.getHostName() + ", port = " + h.getPort(false) + ", " + h.getPort(true));
				h.save();
			}
			if (credentialsChanged) {
				c.save();
				if (h != null) {
					String protocol = h.getProtocolName();
					if (protocol != null && protocol.equals("IMAP")) {
						sendMessage("palm://com.belraria.pimsync/syncAll", "{}", null);
					}
				}
			}
			
			boolean outHostChanged = false;
			boolean outChanged = false;
			EmailAccount out = acct.getLinkedOutgoingAccount();
			if (out != null) {
				EmailHost outHost = out.getHost();
				Credentials outCred = out.getCredentials();
				
				ssl = msgParams.optBoolean("smtpSsl", false);
				tls = msgParams.optBoolean("smtpTls", false);
				logger.fine("smtp ssl = " + ssl + " tls=" + tls);
				
				if (msgParams.has("smtpHost")) {
					String smtpHost = msgParams.getString("smtpHost");
					if (!smtpHost.equalsIgnoreCase(outHost.getHostName())) {
						outHost.setHostName(smtpHost);
						outHostChanged = true;
					}
				}
				if (msgParams.has("smtpPort")) {
					int outPortFromMsg = msgParams.getInt("smtpPort");
					if (outHost.getPort(ssl) != outPortFromMsg) {
						logger.info("change smtp port = " + outPortFromMsg);
						outHost.setPort(ssl, outPortFromMsg);
						outHostChanged = true;
					}
				}
				
				// Clear a failed login and update the outgoing credentials when the login
				// or the password has changed.
				if (msgParams.has("smtpLogin") && msgParams.has("smtpPassword")) {
					String newLogin = msgParams.getString("smtpLogin");
					String newPassword = msgParams.getString("smtpPassword");
					
					if (out.isLoginFailed()) {
						out.setLoginFailed(false); // attempt at recovery!
						outChanged = true;
					}

					if ((newLogin != null && !newLogin.equals(outCred.getLogin())) || (newPassword != null && newPassword.length() > 0 && !newPassword.equals(outCred.getPassword()))) {
						out.setLogin(newLogin);
						out.setLoginFailed(false); // attempt at recovery!
						outChanged = true;
						
						outCred.setLogin(newLogin);
						if (acct instanceof YahooAccount) {
							// Yahoo accounts store the outgoing password as spaces of the same length.
							StringBuilder sb = new StringBuilder();
							int len = newPassword.length();
							for (int i = 0; i < len; i++)
								sb.append(' ');
							newPassword = sb.toString();
						}
						outCred.setPassword(newPassword);						
						outCred.save();
					}
				}
				
				if (out.isUseSsl() != ssl) {
					out.setUseSsl(ssl);
					outChanged = true;
				}
				if (out.isUseTls() != tls) {
					out.setUseTls(tls);
					outChanged = true;
				}
				if (outHostChanged) {
					logger.info ("Saving " + outHost.getProtocolName() + " " + outHost.getHostName() + ", port = " + outHost.getPort(false) + ", " + outHost.getPort(true));
					outHost.save();
				}
				
				if (outChanged) {
					logger.info ("Saving " + out.name + " useSsl=" + out.isUseSsl());
					out.save();
				}
			}
			
			MailTransport transport = getOrCreateTransport(acct, true);
			if (transport != null) {
				transport.onPreferencesChanged();
			}

			message.respondTrue();
		}
	}
	
	void addRecipients(Email msg, String displayName, String addrs, int rcode) throws ActiveRecordException
	{
		int len = addrs.length();
		int start = 0;
		
		StringBuilder completeDisplayName = new StringBuilder(msg.getDisplayName());
		while (start < len)
		{
			int semi = addrs.indexOf(';', start);
			if (semi < 0)
				semi = len;
			String addr = addrs.substring(start, semi).trim();
			Recipient r = new EmailRecipient(rcode, displayName, addr);
			msg.recipients.push(r);
			
			// Code 1 marks "to" recipients, whose names make up the message's display name.
			if (rcode == 1)
			{
				if (completeDisplayName.length() > 0)
				{
					completeDisplayName.append(", ");
				}
				completeDisplayName.append(r.getDisplayName());
			}
			start = semi + 1;
		}
		msg.setDisplayName(completeDisplayName.toString());
	}
	
	public void messageMove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		Email msg = getRecord(message, msgParams, Email.class, "message");
		if (msg != null)
		{
			EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
			if (f != null)
			{
				logger.fine("UI request to move a message to folder: " + f.getFolderName());
				moveMessageToFolder(msg, f);
	
				message.respondTrue();
				
				updateUnreadCount(f);
			}
		}
	}

	private void moveMessageToFolder(Email msg, EmailFolder f)
	throws ActiveRecordException
	{
		EmailFolder oldFolder = (EmailFolder) msg.getFolder();
		EmailFolder.move(msg, f);
		
		// The move is done locally; the transport handles any remote sync.
		EmailAccount account = f.getAccount();
		if (account != null)
		{
			if (account.getSyncFrequencyMins() != 1000000) {
				MailTransport transport = transports.get(account.getId());
				if (transport != null) {
					transport.messageMoved(oldFolder, f, msg);
				}
			}
		}
		Database.notifyClassRefreshEvent(Email.class);
		Database.notifyClassRefreshEvent(EmailFolder.class);
		
	}

	void addFromAddressArray(Email msg, JSONArray toList, int code) throws ActiveRecordException {
		if(toList == null) return;
		
		int len = toList.length(); 
		for(int i = 0; i < len; i++) {
			JSONObject toObj = toList.optJSONObject(i);
			String addrs = toObj.optString("value", null);
			String displayName = toObj.optString("contactDisplay", addrs);
			if (addrs != null) {
				addRecipients(msg, displayName, addrs, code);
			}
		}
	}
	
	public void messageSend(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		Email msg = new Email();
		msg.setOutgoing(true);
		
		msg.setPriority(msgParams.optInt("priority"));
		
		EmailAccount emAcct = getRecord(message, msgParams, EmailAccount.class, "account");
		if (emAcct == null)
		{
            logger.warning("messageSend: cannot find account for messageSend: " + msgParams.getString("account")); 
			message.respondError("5", "Cannot find the account.");
			return;
		}
		
		EmailFolder outbox = null;
		if(msgParams.optBoolean("draft", false))
		{
			// Drafts go to the account's drafts folder.
			outbox = emAcct.getDraftsFolder();
		}
		else
		{
			EmailAccount out = emAcct.getLinkedOutgoingAccount();
			outbox = (out == null) ? emAcct.getOutbox() : out.getOutbox();
			if (outbox == null) {
				logger.warning("Email account " + emAcct.getIdAsString() + " is missing an outbox.");
				
				// As a failsafe, create the missing outbox here.
				if (out == null) {
					outbox = emAcct.createOutbox();
				}
				else {
					outbox = out.createOutbox();
				}
			}
		}
		
		if (outbox == null)
		{
			message.respondError("5", "There is no outbox that can be used for sending.");
			return;
		}
				
		String addrs = emAcct.getOriginalLogin();
		String displayName = emAcct.getRealName();
		if (displayName == null || displayName.trim().length() == 0)
			displayName = addrs;
		else
			displayName = emAcct.getRealName();
		if (addrs != null)
		{
			addRecipients(msg, displayName, addrs, 0);
		}
		
		String replyToAddr = emAcct.getReplyTo();
		if (replyToAddr != null && replyToAddr.indexOf('@') > 0) {
			String replyToName = null;
			if (displayName.indexOf('@') < 0) {
				replyToName = displayName;
			}
			addRecipients(msg, replyToName, replyToAddr, 4);
		}
		
		addFromAddressArray(msg, msgParams.optJSONArray("to$A"), 1);
		addFromAddressArray(msg, msgParams.optJSONArray("cc$A"), 2);
		addFromAddressArray(msg, msgParams.optJSONArray("bcc$A"), 3);

		String str = msgParams.optString("summary", null);
		if (str != null && (msg.getSummary() == null || msg.getSummary().length() == 0))  {
			msg.setSummary(str);
		}
		
		str = msgParams.optString("msg", null);
		if (str != null) {
			msg.setMessageText(str, msgParams.optBoolean("html", true), msgParams.optString("text", null));
		}
		
		msg.setTimeStamp(System.currentTimeMillis());
		
		String ref = msgParams.optString("replyMessage", null);
		boolean forwardEdited = msgParams.optBoolean("forwardEdited", false);
		if(ref != null && !ref.equals("0")) 
		{
			// for both reply and replyAll
			msg.setAnswered(true);
			msg.setReplyId(ref);
		}
		else
		{
			ref = msgParams.optString("forwardMessage", null);
			if (ref != null && !ref.equals("0") && !forwardEdited) {
				msg.setForwarded(true);
				msg.setReplyId(ref);
			}
		}
		
		JSONArray parts = msgParams.optJSONArray("parts$A");
		if(parts != null)
		{
			for(int i = 0; i < parts.length(); i++)
			{
				JSONObject obj = parts.optJSONObject(i);
				if (obj != null) {
					
					Long pid = obj.optLong("id", 0);
					if (pid != 0) {
						Part p = (Part) ActiveRecord.findById(Part.class, pid);
						if(p != null && p.getUri() != null) 
						{
							Part newPart = new Part();
							newPart.setMimeType(p.getMimeType());
							newPart.setUri(p.getUri().replace("file://", ""));
							newPart.setDisplayName(p.getDisplayName());
							newPart.setContentId(p.getContentId());
							newPart.setSize(p.getSize());
							newPart.setSizeLoaded(p.getSizeLoaded());
							msg.parts.push(newPart);
							
							// If the part is not an inline image, set hasAttachments to true.
							// Part with content ID is an inline image.
							if (p.getContentId() == null || p.getContentId().length() == 0) {
								msg.setHasAttachment(true);
							}
						}
					}
					else {
						String uri = obj.optString("uri");
						if (uri != null && uri.length() > 0) {
							String contentId = obj.optString("contentId", null);
							
							Part p = new Part();
							String type = obj.optString("mimeType","application/octet-stream");
							p.setUri(uri.replace("file://", ""));
							p.setMimeType(type);
							p.setDisplayName(EmailUtils.getDisplayNameFromUri(uri));
							p.setContentId(contentId);
							p.setSize(obj.optInt("size"));
							p.setSizeLoaded(obj.optInt("sizeLoaded"));
							msg.parts.push(p);
							
							// If the part is not an inline image, set hasAttachments to true.
							// Part with content ID is an inline image.
							if (contentId == null || contentId.length() == 0) {
								msg.setHasAttachment(true);
							}
						}
					}
				}
			}
		}
		if(outbox.getUse() == EmailFolder.Use.DRAFTS)
		{
			// Drafts are kept unread and moved into the drafts folder.
			msg.setRead(false);
			EmailFolder.move(msg, outbox);
		}
		else
		{
			outbox.folderEntries.push(msg);
		}
		
		// Send the message after attaching it to the folder!
		MailTransport transport = transports.get(emAcct.getId());
		if (transport != null)
		{
			if (outbox.getUse() == EmailFolder.Use.DRAFTS)
			{
				transport.saveDraft(outbox, msg);
			}
			else
			{
				transport.sentMail(outbox, msg);
			}
		}
		
		Database.notifyClassRefreshEvent(EmailFolder.class);
		
		message.respondTrue();
	}
	
	public void loadAttachment(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord(message, Part.class, "part");
		if (part != null)
		{
			MailTransport t = getTransport(part);
			if (t != null)
			{
				t.loadAttachment(part, new AttachmentPartListener(message, part));
				message.respondTrue();
			}
		}
	}
	
	public void cancelLoadAttachment(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord(message, Part.class, "part");
		if (part != null)
		{
			part.setSizeLoaded(0);
			part.save();
			MailTransport t = getTransport(part);
			if (t != null)
			{
				t.cancelLoadAttachment(part);
				message.respondTrue();
			}
		}	
	}

	public void saveAttachment(ServiceMessage msg) throws JSONException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String uri = requestParams.getString("uri");
		
		File from = new File(uri);
		String filename = from.getName();
		logger.info("SaveAttachment - filename: " + filename);
		
		//check filename
		if(filename == null || filename.length() == 0)
		{
			msg.respondError("8", "badly formed uri");
			return;
		}
		
		//check directory
		String massStoragePath = "/media/internal/downloads/";
		if (ConfigRoot.isHosted()) {
			massStoragePath = "Email/";
		}
		File dir = new File(massStoragePath);
		if (!dir.exists() && !dir.mkdirs()) {
			//if it doesn't exists and cannot be created
			msg.respondError("8", "could not create parent directories");
			return;
		}
		
		//check filename
		String massStorageFilename = massStoragePath + filename;
		File destination = new File(massStorageFilename);
		if (destination.exists()) {
			massStorageFilename = massStoragePath + System.currentTimeMillis() + filename;
			destination = new File (massStorageFilename);
			if(destination.exists()) {
				msg.respondError("8","a file by this name already exists! filename: " + massStorageFilename);
				return;
			}
		}
		
		//copy file
		try {
			// Copy the bits from instream to outstream
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(destination);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch(FileNotFoundException ex) {
			msg.respondError("8", "FileNotFoundException");
			return;
		} catch (IOException e) {
			msg.respondError("8", "IOException");
			return;
		}
		logger.info("SaveAttachment - done copying file ");
		
		msg.respondTrue();
	}

	public void syncFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder(message, true);
	}
	
	public void stopSyncFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder(message, false);
	}

}
