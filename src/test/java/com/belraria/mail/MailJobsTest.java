/*
 * Runs the mail service's bus methods end to end against GreenMail's SMTP, IMAP and POP3 servers,
 * which run in this JVM. Accounts are created through accountCreateManual, and each test checks
 * both the service's replies and the resulting state on the GreenMail side. Setup creates the
 * shared IMAP account once: the Archive, Sent, Drafts and Trash mailboxes already exist on the
 * server and one mail is waiting, and setup waits until the inbox lists that mail. Syncs run
 * asynchronously, so the static helpers poll for up to 10 or 15 s in 200 ms steps; EasJobsTest
 * reuses them. The tests share the account and the server mailboxes, and message counts are
 * checked only as lower bounds.
 */
package com.belraria.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

/**
 * The mail jobs through the hub and the launched MailService, against GreenMail's IMAP, POP3
 * and SMTP servers in this JVM. One IMAP account (alice) is shared by the IMAP jobs.
 */
public class MailJobsTest {
	/**
	 * call appends the method name to this prefix to form the bus URI.
	 */
	static final String M = "luna://com.belraria.mail/";
	/**
	 * Started in start and stopped in stop; tests also add users to it and read its mailboxes
	 * directly.
	 */
	static GreenMail mail;
	/**
	 * Id of the shared IMAP account, set once in start.
	 */
	static String imapAccount;
	/**
	 * Id of that account's inbox (folder use 0), also set once in start.
	 */
	static String inbox;

	static {
		// the account wizard guesses hosts such as imap.<domain> and smtp.<domain>: those of wizard.example are this machine
		try {
			// This block runs when the class is initialised: before its setup and tests, and also
			// when EasJobsTest first calls one of its helpers.
			java.nio.file.Path hosts = java.nio.file.Files.createTempFile("mailhosts", "");
			java.nio.file.Files.write(hosts, "127.0.0.1 localhost imap.wizard.example smtp.wizard.example\n".getBytes("UTF-8"));
			// The JDK reads jdk.net.hosts.file when it sets up name resolution, so the property
			// must be set before the first lookup. The file maps the wizard domain's imap and smtp
			// host names to the loopback address.
			System.setProperty("jdk.net.hosts.file", hosts.toString());
		} catch (java.io.IOException e) {
			// If the file cannot be written, class initialisation fails and no test of this class
			// runs.
			throw new ExceptionInInitializerError(e);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Each server gets port 0; the ports actually used are read back through getSmtp, getImap
		// and getPop3 wherever an account is configured.
		mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		// The shared IMAP user. Its four mailboxes below are created before the account exists, so
		// the account's first folder listing includes them.
		mail.setUser("alice@example.com", "alice", "secret");
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("alice"), "Archive");
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("alice"), "Sent");
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("alice"), "Drafts");
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("alice"), "Trash");
		// A separate user for the POP3 test.
		mail.setUser("carol@example.org", "carol", "pop-secret");
		// Delivered before the account is created, so the first inbox sync brings it;
		// waitForMessages at the end of setup waits for it.
		deliver("alice@example.com", "Hello Alice", "Body text one");
		BusFixture.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");
		BusFixture.launch("com.belraria.mail", "com.belraria.mail.MailService");
		JSONObject r = call("accountCreateManual", manual("alice@example.com", "alice", "secret", "IMAP", mail.getImap().getPort()));
		assertTrue(r.toString(), r.optBoolean("returnValue"));
		imapAccount = accountId("alice@example.com");
		inbox = folderId(imapAccount, 0);
		// Tests start only once the inbox lists at least one message.
		waitForMessages(inbox, 1);
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	static void deliver(String to, String subject, String body) {
		// Every mail sent through deliver has the same sender, which
		// messageDetailHasTheBodyFromTheServer expects as the displayName.
		GreenMailUtil.sendTextEmail(to, "bob@example.com", subject, body, mail.getSmtp().getServerSetup());
	}

	static JSONObject call(String method, JSONObject payload) throws Exception {
		// A null reply fails the calling test, with the method's name in the failure message.
		JSONObject r = BusFixture.call(M + method, payload.toString());
		assertNotNull(method + " got no reply", r);
		return r;
	}

	static JSONObject manual(String address, String login, String password, String type, int port) throws Exception {
		// The same login and password serve both the incoming server and SMTP. The port argument
		// selects IMAP or POP3, while the SMTP port is always GreenMail's, and SSL and TLS are off
		// on both sides.
		return new JSONObject().put("address", address).put("login", login).put("password", password)
				.put("type", type).put("host", "127.0.0.1").put("port", port).put("useSsl", false).put("useTls", false)
				.put("smtpHost", "127.0.0.1").put("smtpPort", mail.getSmtp().getPort()).put("smtpLogin", login)
				.put("smtpPassword", password).put("smtpSsl", false).put("smtpTls", false);
	}

	static String accountId(String address) throws Exception {
		JSONArray list = call("accountList", new JSONObject()).getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			// A substring match on originalLogin; the first match in list order is returned.
			if (list.getJSONObject(i).optString("originalLogin").contains(address))
				return list.getJSONObject(i).getString("id");
		}
		throw new AssertionError("no account " + address + " in " + list);
	}

	/** The id of the account's folder with the given use (0 inbox, 1 sent, 2 drafts, ...). */
	static String folderId(String account, int use) throws Exception {
		// Up to 50 rounds of 200 ms, about 10 s, since the folder list may fill in only after the
		// account is created.
		for (int tries = 0; tries < 50; tries++) {
			JSONArray list = call("folderList", new JSONObject().put("account", account)).getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject f = list.getJSONObject(i);
				// A folder without com_belraria_accounts_Account_id falls back to the account
				// itself and so matches; a folder whose field names another account is skipped. In
				// these tests use 3 is the trash folder.
				if (f.getInt("use") == use && account.equals(f.optString("com_belraria_accounts_Account_id", account)))
					return f.getString("id");
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no folder with use " + use);
	}

	static JSONArray waitForMessages(String folder, int count) throws Exception {
		JSONArray list = null;
		// 75 rounds of 200 ms, about 15 s. Having at least count messages is enough, so extra mail
		// does not fail it. The loop runs at least once, so list is set when the error is thrown.
		for (int tries = 0; tries < 75; tries++) {
			list = call("messageList", new JSONObject().put("folder", folder)).getJSONArray("list");
			if (list.length() >= count)
				return list;
			Thread.sleep(200);
		}
		throw new AssertionError("expected " + count + " messages, have " + list);
	}

	/** Waits until the folder lists a message with this summary, and returns it. */
	static JSONObject waitFor(String folder, String summary) throws Exception {
		for (int tries = 0; tries < 75; tries++) {
			JSONArray list = call("messageList", new JSONObject().put("folder", folder)).getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				// An exact match on summary; the first such message in the reply's order is
				// returned.
				if (summary.equals(list.getJSONObject(i).optString("summary")))
					return list.getJSONObject(i);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no message " + summary + " in folder " + folder);
	}

	/** The message's text as messageDetail gives it, once the body has been loaded. */
	static String bodyText(String message) throws Exception {
		for (int tries = 0; tries < 75; tries++) {
			JSONObject d = call("messageDetail", new JSONObject().put("message", message));
			// messageDetail's text field names a file. Without the field, the default path fails
			// the exists check and the loop tries again.
			java.nio.file.Path path = java.nio.file.Paths.get(d.optString("text", "/nonexistent"));
			// An empty file also counts as not yet loaded.
			if (java.nio.file.Files.exists(path) && java.nio.file.Files.size(path) > 0)
				return new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			Thread.sleep(200);
		}
		throw new AssertionError("the body of " + message + " was never loaded");
	}


	@Test
	public void imapAccountSetupRefusesAWrongPassword() throws Exception {
		// A new address with the shared user's login and a wrong password; setup must fail with
		// errorCode "100".
		JSONObject r = call("accountCreateManual", manual("alice2@example.com", "alice", "wrong", "IMAP", mail.getImap().getPort()));
		assertEquals(r.toString(), "100", r.optString("errorCode"));
	}

	@Test
	public void accountDetailsAndPreferences() throws Exception {
		// an account of its own: changing preferences restarts the account's sync
		mail.setUser("pat@example.com", "pat", "pat-secret");
		assertTrue(call("accountCreateManual", manual("pat@example.com", "pat", "pat-secret", "IMAP", mail.getImap().getPort()))
				.optBoolean("returnValue"));
		String pat = accountId("pat@example.com");
		JSONObject d = call("accountDetails", new JSONObject().put("account", pat));
		assertEquals("IMAP", d.getString("type"));
		// accountDetails reports the type and port given when the account was created.
		assertEquals(mail.getImap().getPort(), d.getInt("port"));
		assertTrue(call("setAccountPreferences", new JSONObject().put("account", pat).put("signature", "-- Pat"))
				.optBoolean("returnValue"));
		// The signature set above must come back through accountPreferences.
		assertEquals("-- Pat", call("accountPreferences", new JSONObject().put("account", pat)).getString("signature"));
	}

	@Test
	public void messageDetailHasTheBodyFromTheServer() throws Exception {
		JSONObject m = waitFor(inbox, "Hello Alice");
		// messageDetail's displayName holds the sender address that deliver uses.
		assertEquals("bob@example.com", call("messageDetail", new JSONObject().put("message", m.getString("id"))).getString("displayName"));
		String text = bodyText(m.getString("id"));
		assertTrue(text, text.contains("Body text one"));
	}

	@Test
	public void setReadReachesTheServer() throws Exception {
		JSONObject m = waitFor(inbox, "Hello Alice");
		assertTrue(call("setRead", new JSONObject().put("message", m.getString("id")).put("value", true)).optBoolean("returnValue"));
		for (int tries = 0; tries < 50; tries++) {
			// GreenMail's received messages for the shared user's domain; the test passes once the
			// synced mail's copy carries \Seen, checked for about 10 s.
			MimeMessage[] server = mail.getReceivedMessagesForDomain("example.com");
			for (MimeMessage s : server) {
				if ("Hello Alice".equals(s.getSubject()) && s.getFlags().contains(Flags.Flag.SEEN))
					return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("\\Seen never reached the server");
	}

	@Test
	public void syncFolderPullsNewMail() throws Exception {
		deliver("alice@example.com", "Second mail", "Body two");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		waitFor(inbox, "Second mail");
		// the filter statement (given SQL) names "summary" twice, so the reply is read as text
		String filtered = BusFixture.client().call(M + "messageList",
				new JSONObject().put("folder", inbox).put("messagesFilter", "Second").toString()).next(BusFixture.WAIT);
		// The messagesFilter "Second" must keep the new mail and drop the setup mail, whose
		// summary lacks that word.
		assertTrue(filtered, filtered.contains("Second mail") && !filtered.contains("Hello Alice"));
		// At least 2, the setup mail and this one, since other tests may have added more.
		assertTrue(call("messageCount", new JSONObject().put("folder", inbox)).getInt("count") >= 2);
	}

	@Test
	public void messageSendGoesOutThroughSmtp() throws Exception {
		JSONObject send = new JSONObject().put("account", imapAccount).put("summary", "To Dave").put("msg", "Hi Dave")
				.put("html", false).put("to$A", new JSONArray().put(new JSONObject().put("value", "dave@example.net")));
		assertTrue(call("messageSend", send).optBoolean("returnValue"));
		for (int tries = 0; tries < 75; tries++) {
			// getReceivedMessages covers every recipient, so the copy sent to the outside address
			// is found here.
			for (MimeMessage s : mail.getReceivedMessages()) {
				if ("To Dave".equals(s.getSubject())) {
					assertTrue(GreenMailUtil.getBody(s).contains("Hi Dave"));
					waitFor(folderId(imapAccount, 1), "To Dave"); // the copy in Sent, on the server once Sent syncs
					call("syncFolder", new JSONObject().put("folder", folderId(imapAccount, 1)).put("force", true));
					// waitOnServer looks in the shared user's Sent mailbox on the server.
					assertTrue(waitOnServer("Sent", "To Dave"));
					return;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the mail never reached the SMTP server");
	}

	@Test
	public void registeredClientsHearOfNewMail() throws Exception {
		// The subscription is made before the mail is delivered, so the notification cannot go out
		// before the test is listening.
		HubClient.Call sub = BusFixture.client().call(M + "registerForNotifications", "{\"subscribe\":true}");
		deliver("alice@example.com", "Third mail", "Body three");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		// Each nextJSON waits up to 15 s, and a null reply ends the loop and fails the test. A
		// notification naming the subject or one of type newEmail both count.
		for (JSONObject n = sub.nextJSON(15000); n != null; n = sub.nextJSON(15000)) {
			if (n.toString().contains("Third mail") || "newEmail".equals(n.optString("type")))
				return;
		}
		throw new AssertionError("no new-mail notification");
	}

	@Test
	public void pop3AccountSyncsAndShowsTheBody() throws Exception {
		// Delivered before the POP3 account exists, so its first sync has a mail to fetch.
		deliver("carol@example.org", "For Carol", "Carol's body");
		JSONObject r = call("accountCreateManual", manual("carol@example.org", "carol", "pop-secret", "POP3", mail.getPop3().getPort()));
		assertTrue(r.toString(), r.optBoolean("returnValue"));
		String account = accountId("carol@example.org");
		String popInbox = folderId(account, 0);
		call("syncFolder", new JSONObject().put("folder", popInbox).put("force", true));
		JSONObject m = waitFor(popInbox, "For Carol");
		String text = bodyText(m.getString("id"));
		assertTrue(text, text.contains("Carol's body"));
		deliver("carol@example.org", "For Carol again", "More");
		// accountSync syncs the account as a whole; the second mail must then appear in the same
		// inbox.
		assertTrue(call("accountSync", new JSONObject().put("account", account)).optBoolean("returnValue"));
		waitFor(popInbox, "For Carol again");
	}

	/** A new POP3 account of a new server user at example.org with one mail waiting; returns the account's id. */
	static String popAccountWithMail(String login, String password, String subject) throws Exception {
		// The user is added and the mail delivered before the account is created, so the mail is
		// waiting on the server at the first sync.
		String address = login + "@example.org";
		mail.setUser(address, login, password);
		deliver(address, subject, "Hello");
		assertTrue(call("accountCreateManual", manual(address, login, password, "POP3", mail.getPop3().getPort())).optBoolean("returnValue"));
		return accountId(address);
	}

	@Test
	public void pop3DeletedMailGoesToTrashAndSentMailToSent() throws Exception {
		String account = popAccountWithMail("paul", "paul-secret", "For Paul");
		String m = waitFor(folderId(account, 0), "For Paul").getString("id");
		// Deleting a POP3 message moves it to the account's trash folder, use 3, where it must
		// then appear.
		assertTrue(call("setDeleted", new JSONObject().put("message", m)).optBoolean("returnValue"));
		waitFor(folderId(account, 3), "For Paul");
		// the inbox's sync does not bring it back
		call("syncFolder", new JSONObject().put("folder", folderId(account, 0)).put("force", true));
		// Absence cannot be polled for, so the test waits a fixed 3 s after the forced sync and
		// then checks.
		Thread.sleep(3000);
		assertTrue(!call("messageList", new JSONObject().put("folder", folderId(account, 0))).toString().contains("For Paul"));
		assertTrue(call("messageSend", new JSONObject().put("account", account).put("summary", "From Paul").put("msg", "Hi")
				.put("html", false).put("to$A", new JSONArray().put(new JSONObject().put("value", "dave@example.net")))).optBoolean("returnValue"));
		// The sent message must appear in the local sent folder, use 1.
		waitFor(folderId(account, 1), "From Paul");
	}

	@Test
	public void pop3MailMovedOutStaysOutWithALookback() throws Exception {
		String account = popAccountWithMail("lena", "lena-secret", "For Lena");
		// With deleteFromServer false the mail stays on the POP3 server, so each sync sees it
		// again; syncLookback is set to 3.
		assertTrue(call("setAccountPreferences", new JSONObject().put("account", account).put("syncLookback", 3).put("deleteFromServer", false)).optBoolean("returnValue"));
		String m = waitFor(folderId(account, 0), "For Lena").getString("id");
		assertTrue(call("setDeleted", new JSONObject().put("message", m)).optBoolean("returnValue"));
		waitFor(folderId(account, 3), "For Lena");
		// the outdated-mail cleanup of one sync leaves the inbox's record of it, so the next sync does not bring it back
		for (int sync = 0; sync < 2; sync++) {
			// Two forced syncs, 3 s apart: the first runs the cleanup described above, and the
			// second would bring the mail back if the inbox's record of it were gone.
			call("syncFolder", new JSONObject().put("folder", folderId(account, 0)).put("force", true));
			Thread.sleep(3000);
		}
		assertTrue(!call("messageList", new JSONObject().put("folder", folderId(account, 0))).toString().contains("For Lena"));
	}

	@Test
	public void smartFoldersAndFolderStatus() throws Exception {
		JSONObject smart = call("smartFolders", new JSONObject());
		// All three smart folders must be in the reply.
		assertTrue(smart.toString(), smart.has("allinboxes") && smart.has("allunread") && smart.has("allflagged"));
		String unread = smart.getJSONObject("allunread").getString("id");
		// messageCount accepts a smart folder's id as well as a real folder's.
		assertTrue(call("messageCount", new JSONObject().put("folder", unread)).getInt("count") >= 1);
		JSONObject status = call("folderStatus", new JSONObject().put("folder", inbox));
		// folderStatus answers with a folders array; its first entry must have a totalCount of at
		// least 1.
		assertTrue(status.toString(), status.getJSONArray("folders").getJSONObject(0).getInt("totalCount") >= 1);
	}

	@Test
	public void setDeletedReachesTheServer() throws Exception {
		deliver("alice@example.com", "Delete me", "Body four");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		JSONObject m = waitFor(inbox, "Delete me");
		// read it first, as a user would: the sync thread saves the whole record once its body is in
		bodyText(m.getString("id"));
		assertTrue(call("setDeleted", new JSONObject().put("message", m.getString("id")).put("value", true)).optBoolean("returnValue"));
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		// moved to Trash: copied there on the server, and deleted from the inbox
		assertTrue("not in the server's Trash", waitOnServer("Trash", "Delete me"));
		com.icegreen.greenmail.user.GreenMailUser alice = mail.getManagers().getUserManager().getUser("alice");
		for (int tries = 0; tries < 50; tries++) {
			boolean present = false;
			for (com.icegreen.greenmail.store.StoredMessage s : mail.getManagers().getImapHostManager().getFolder(alice, "INBOX").getMessages()) {
				// A copy flagged \Deleted but not yet expunged counts as gone, so both an expunge
				// and a bare \Deleted flag pass.
				if ("Delete me".equals(s.getMimeMessage().getSubject()) && !s.getFlags().contains(Flags.Flag.DELETED))
					present = true;
			}
			if (!present) {
				// The local trash folder, use 3, is then synced and must list the message.
				call("syncFolder", new JSONObject().put("folder", folderId(imapAccount, 3)).put("force", true));
				waitFor(folderId(imapAccount, 3), "Delete me");
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the deletion never reached the server");
	}

	/** Whether alice's mailbox on the server gets a message with this subject within 15 s. */
	static boolean waitOnServer(String mailbox, String subject) throws Exception {
		// Only the shared user's mailboxes are searched; mailbox is the server-side name, such as
		// "Sent" or "Trash".
		com.icegreen.greenmail.user.GreenMailUser alice = mail.getManagers().getUserManager().getUser("alice");
		for (int tries = 0; tries < 75; tries++) {
			for (com.icegreen.greenmail.store.StoredMessage s : mail.getManagers().getImapHostManager().getFolder(alice, mailbox).getMessages()) {
				if (subject.equals(s.getMimeMessage().getSubject()))
					return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	public void accountDeleteRemovesTheAccount() throws Exception {
		mail.setUser("zed@example.com", "zed", "zed-secret");
		assertTrue(call("accountCreateManual", manual("zed@example.com", "zed", "zed-secret", "IMAP", mail.getImap().getPort()))
				.optBoolean("returnValue"));
		String zed = accountId("zed@example.com");
		JSONObject r = call("accountDelete", new JSONObject().put("account", zed));
		assertTrue(r.toString(), r.optBoolean("returnValue"));
		// Polls up to 50 × 200 ms until the address leaves the account list; the assertion after
		// the loop gives the final result.
		for (int tries = 0; tries < 50 && call("accountList", new JSONObject()).toString().contains("zed@example.com"); tries++)
			Thread.sleep(200);
		assertTrue(!call("accountList", new JSONObject()).toString().contains("zed@example.com"));
	}

	@Test
	public void attachmentsLoadFromTheServerAndSave() throws Exception {
		GreenMailUtil.sendAttachmentEmail("alice@example.com", "bob@example.com", "With a file", "See the file",
				"file content".getBytes("UTF-8"), "text/csv", "data.csv", "the data", mail.getSmtp().getServerSetup());
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		String m = waitFor(inbox, "With a file").getString("id");
		// The first attachment's part id; the mail carries one attachment.
		String part = call("messageDetail", new JSONObject().put("message", m)).getJSONArray("attachments").getJSONObject(0).getString("id");
		// The loaded file later shows up as the attachment's uri, so messageDetail is polled for
		// it.
		assertTrue(call("loadAttachment", new JSONObject().put("part", part)).optBoolean("returnValue"));
		String uri = null;
		for (int tries = 0; tries < 75 && uri == null; tries++) {
			// A null default keeps uri null until the field appears; each round sleeps 200 ms,
			// even the one that finds it.
			uri = call("messageDetail", new JSONObject().put("message", m)).getJSONArray("attachments").getJSONObject(0).optString("uri", null);
			Thread.sleep(200);
		}
		assertNotNull("the attachment was never loaded", uri);
		// The uri is a local file path holding the attachment's content; trim drops any
		// surrounding whitespace.
		assertEquals("file content", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(uri)), "UTF-8").trim());
		assertTrue(call("saveAttachment", new JSONObject().put("uri", uri)).optBoolean("returnValue"));
		// The saved copy lands at Email/data.csv relative to the working directory, named after
		// the attachment's file name.
		assertTrue(new java.io.File("Email/data.csv").exists());
	}

	@Test
	public void saveAttachmentCopiesNoOtherFile() throws Exception {
		java.io.File other = java.io.File.createTempFile("notes", ".txt");
		java.nio.file.Files.write(other.toPath(), "not an attachment".getBytes("UTF-8"));
		// The temp file is not a loaded attachment, so saveAttachment must refuse it and must not
		// copy it into Email/.
		assertTrue(!call("saveAttachment", new JSONObject().put("uri", other.getPath())).optBoolean("returnValue"));
		assertTrue(!new java.io.File("Email/" + other.getName()).exists());
	}


	@Test
	public void messageMoveReachesTheServer() throws Exception {
		deliver("alice@example.com", "Move me", "Body five");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		JSONObject m = waitFor(inbox, "Move me");
		// read it first, as a user would: the sync thread saves the whole record once its body is in
		bodyText(m.getString("id"));
		String archive = null;
		JSONArray folders = call("folderList", new JSONObject().put("account", imapAccount)).getJSONArray("list");
		// Archive is found by folder name; if several folders share the name, the last one wins.
		for (int i = 0; i < folders.length(); i++) {
			if ("Archive".equals(folders.getJSONObject(i).optString("name")))
				archive = folders.getJSONObject(i).getString("id");
		}
		assertNotNull(folders.toString(), archive);
		assertTrue(call("messageMove", new JSONObject().put("message", m.getString("id")).put("folder", archive)).optBoolean("returnValue"));
		// After a forced inbox sync, the server's Archive mailbox is polled for about 15 s.
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		com.icegreen.greenmail.imap.ImapHostManager host = mail.getManagers().getImapHostManager();
		com.icegreen.greenmail.user.GreenMailUser alice = mail.getManagers().getUserManager().getUser("alice");
		for (int tries = 0; tries < 75; tries++) {
			for (com.icegreen.greenmail.store.StoredMessage s : host.getFolder(alice, "Archive").getMessages()) {
				if ("Move me".equals(s.getMimeMessage().getSubject()))
					return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the message never reached the server's Archive folder");
	}

	@Test
	public void accountWizardFindsTheServersOfAnUnknownDomain() throws Exception {
		// among its guesses are IMAP on imap.<domain>:143 and SMTP on smtp.<domain>:587
		GreenMail guessed = new GreenMail(new ServerSetup[] {
				new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		// Fixed ports 143 and 587, unlike the shared servers' port 0, so both must be free to
		// bind. The hosts file from the static block points the guessed host names at this
		// machine.
		guessed.start();
		try {
			// The login is the full address, since the wizard is given only the address and
			// password.
			guessed.setUser("dora@wizard.example", "dora@wizard.example", "dora-secret");
			JSONObject r = BusFixture.client().call(M + "accountWizard",
					new JSONObject().put("email", "dora@wizard.example").put("password", "dora-secret").toString()).nextJSON(60000);
			assertTrue(String.valueOf(r), r.optBoolean("returnValue"));
			JSONObject d = call("accountDetails", new JSONObject().put("account", accountId("dora@wizard.example")));
			// The stored hosts are the guessed names, not the loopback address they resolve to.
			assertEquals("imap.wizard.example", d.getString("host"));
			assertEquals("smtp.wizard.example", d.getString("smtpHost"));
		} finally {
			// Stopped in finally, so the fixed ports are released even when an assertion fails.
			guessed.stop();
		}
	}

	@Test
	public void draftsAreKeptInTheDraftsFolder() throws Exception {
		JSONObject draft = new JSONObject().put("account", imapAccount).put("summary", "Unfinished").put("msg", "Half")
				.put("html", false).put("draft", true).put("to$A", new JSONArray().put(new JSONObject().put("value", "erin@example.net")));
		// With draft true the message must appear in the drafts folder, use 2, and, after a forced
		// sync, in the server's Drafts mailbox.
		assertTrue(call("messageSend", draft).optBoolean("returnValue"));
		waitFor(folderId(imapAccount, 2), "Unfinished");
		call("syncFolder", new JSONObject().put("folder", folderId(imapAccount, 2)).put("force", true));
		assertTrue("the draft never reached the server", waitOnServer("Drafts", "Unfinished"));
	}

	@Test
	public void getNextMessagesStepsThroughTheFolder() throws Exception {
		deliver("alice@example.com", "Latest mail", "Body six");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		String latest = waitFor(inbox, "Latest mail").getString("id");
		// The setup mail is the oldest in the inbox, so it has a newer neighbour and no older one;
		// the mail just delivered is the newest and has only an older one.
		JSONObject first = call("getNextMessages", new JSONObject().put("message", waitFor(inbox, "Hello Alice").getString("id")));
		assertTrue(first.toString(), first.has("newer") && !first.has("older"));
		JSONObject last = call("getNextMessages", new JSONObject().put("message", latest));
		assertTrue(last.toString(), last.has("older") && !last.has("newer"));
	}

	@Test
	public void folderUsageChangeIsAnswered() throws Exception {
		// trash keeps the current use-3 folder so it can be marked again at the end.
		String archive = null, trash = folderId(imapAccount, 3);
		JSONArray folders = call("folderList", new JSONObject().put("account", imapAccount)).getJSONArray("list");
		for (int i = 0; i < folders.length(); i++) {
			if ("Archive".equals(folders.getJSONObject(i).optString("name")))
				archive = folders.getJSONObject(i).getString("id");
		}
		// Marking Archive as trash moves use 3 to it, which folderId confirms.
		assertTrue(call("setImapServerFolderUse", new JSONObject().put("folder", archive).put("usage", "trash")).optBoolean("returnValue"));
		assertEquals(archive, folderId(imapAccount, 3));
		// The original trash folder is marked again, so later tests that look up use 3 find it.
		assertTrue(call("setImapServerFolderUse", new JSONObject().put("folder", trash).put("usage", "trash")).optBoolean("returnValue"));
	}

	@Test
	public void getNextMessagesInAllInboxesFollowsTheSummaryOrderAndFilter() throws Exception {
		deliver("alice@example.com", "Sortme alpha", "A");
		deliver("alice@example.com", "Sortme beta", "B");
		call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
		String alpha = waitFor(inbox, "Sortme alpha").getString("id");
		String beta = waitFor(inbox, "Sortme beta").getString("id");
		String all = call("smartFolders", new JSONObject()).getJSONObject("allinboxes").getString("id");
		// Sort type 4 is set on the all-inboxes smart folder for this test only; the finally block
		// sets it back to 0.
		assertTrue(call("setFolderSortType", new JSONObject().put("folder", all).put("sortType", 4)).optBoolean("returnValue"));
		try {
			// With folderFilter "Sortme" only the two new mails are candidates; under this sort,
			// alpha's older neighbour must be beta.
			JSONObject r = call("getNextMessages", new JSONObject().put("message", alpha).put("folder", all).put("folderFilter", "Sortme"));
			assertTrue(r.toString(), r.has("older") && beta.equals(r.getJSONObject("older").getString("id")));
		} finally {
			call("setFolderSortType", new JSONObject().put("folder", all).put("sortType", 0));
		}
	}
}
