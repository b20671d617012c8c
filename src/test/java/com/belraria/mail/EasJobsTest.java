/*
 * Tests the mail service's EAS account type against a local EAS server object. Before the account
 * is created, setup loads the server with one mail, one calendar event, one contact, two tasks,
 * one meeting request and one directory entry. Setup then launches MailService on the bus and
 * creates the account through accountCreateManual. The tests reuse MailJobsTest's static helpers
 * and poll until synced rows appear locally or the server object records what the client sent. The
 * server object's recorded lists are read while holding its monitor.
 */
package com.belraria.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.mail.eas.EasContact;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.eas.EasTask;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.eas.EasStandIn;
import stubs.hub.BusFixture;

/** The Exchange ActiveSync jobs through the hub and MailService, against the EAS stand-in. */
public class EasJobsTest {
	/**
	 * Shared by all tests; start fills it before the account exists, so the first sync can find
	 * every item.
	 */
	static EasStandIn eas;
	/**
	 * Id of the account created in start, used for the folder lookups.
	 */
	static String account;

	@BeforeClass
	public static void start() throws Exception {
		// The server is created with port 0 and then asked for getPort, so the account's host URL
		// and port follow whatever port it reports.
		eas = new EasStandIn(0, "erin@corp.example", "eas-secret").start();
		eas.addMail("boss@corp.example", "Quarterly numbers", "Numbers attached");
		// The event starts 86400000 ms (24 h) from now and ends 90000000 ms (25 h) from now; the
		// calendar test reads back its location.
		eas.addEvent("Planning", System.currentTimeMillis() + 86400000L, System.currentTimeMillis() + 90000000L, "Room 7");
		eas.addContact("Gina", "Contact", "gina@corp.example", "5551234");
		// Both tasks are due 172800000 ms, two days, from now.
		eas.addTask("Write summary", System.currentTimeMillis() + 172800000L);
		// a second task: the first one's Add makes the table, the second one's is looked up in it
		eas.addTask("Book room", System.currentTimeMillis() + 172800000L);
		// The meeting starts one hour and ends two hours from now;
		// requestRespondAcceptsTheMeetingOnTheServer answers it.
		eas.addMeetingRequest("boss@corp.example", "Budget review", System.currentTimeMillis() + 3600000L,
				System.currentTimeMillis() + 7200000L, "Room 9");
		eas.addGalEntry("Frank Gallery", "Frank", "Gallery", "frank@corp.example", "5550000");
		BusFixture.launch("com.belraria.mail", "com.belraria.mail.MailService");
		// The account payload is built here. MailJobsTest.call only sends it over the bus, and
		// MailJobsTest's own setup, which starts its mail servers, is not run by this class.
		JSONObject r = MailJobsTest.call("accountCreateManual", new JSONObject().put("address", "erin@corp.example")
				.put("login", "erin@corp.example").put("password", "eas-secret").put("type", "EAS")
				.put("host", "http://127.0.0.1:" + eas.getPort()).put("port", eas.getPort()).put("useSsl", false)
				.put("domain", ""));
		assertTrue(r.toString(), r.optBoolean("returnValue"));
		// The account is found by its originalLogin containing the address.
		account = MailJobsTest.accountId("erin@corp.example");
	}

	@AfterClass
	public static void stop() {
		eas.stop();
	}

	@Test
	public void easSyncBringsMail() throws Exception {
		// Use 0 is the inbox.
		String inbox = MailJobsTest.folderId(account, 0);
		String m = MailJobsTest.waitFor(inbox, "Quarterly numbers").getString("id");
		// bodyText reads the file that messageDetail names, once the sync has written it.
		assertTrue(MailJobsTest.bodyText(m).contains("Numbers attached"));
	}

	@Test
	public void easAccountSetupRefusesAWrongPassword() throws Exception {
		JSONObject r = MailJobsTest.call("accountCreateManual", new JSONObject().put("address", "mallory@corp.example")
				.put("login", "mallory@corp.example").put("password", "wrong").put("type", "EAS")
				.put("host", "http://127.0.0.1:" + eas.getPort()).put("port", eas.getPort()).put("useSsl", false));
		// Setup with a wrong password creates no account and answers with errorCode "100".
		assertEquals(r.toString(), "100", r.optString("errorCode"));
	}

	@Test
	public void calendarContactsAndTasksArriveWithTheSync() throws Exception {
		// Up to 75 rounds of 200 ms, about 15 s; all three queries must succeed in the same round
		// before the checks run.
		for (int tries = 0; tries < 75; tries++) {
			EasEvent event = ActiveRecord.findFirst(Sql.all(EasEvent.class).where("subject = ?", "Planning"));
			EasContact contact = ActiveRecord.findFirst(Sql.all(EasContact.class).where("lastName = ?", "Contact"));
			List<EasTask> tasks = ActiveRecord.find(Sql.all(EasTask.class).where("subject in (?, ?)", "Write summary", "Book room"));
			if (event != null && contact != null && tasks.size() == 2) {
				assertEquals("Room 7", event.location);
				// a synced task goes into its set's task list
				for (EasTask task : tasks)
					assertEquals(task.getAssociatedSet().getTaskList().getId(), task.getTaskList().get().getId());
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the EAS calendar, contact and task rows did not all arrive");
	}

	@Test
	public void queryGalSearchesTheDirectory() throws Exception {
		// "Fra" is a prefix of the directory entry's first name; the reply passes if its text
		// contains the entry's mail address anywhere.
		JSONObject r = MailJobsTest.call("queryGAL", new JSONObject().put("target", "Fra").put("offset", 0).put("limit", 10));
		assertTrue(r.toString(), r.toString().contains("frank@corp.example"));
	}

	@Test
	public void requestRespondAcceptsTheMeetingOnTheServer() throws Exception {
		String inbox = MailJobsTest.folderId(account, 0);
		JSONObject m = MailJobsTest.waitFor(inbox, "Budget review");
		// The meeting request is found in the inbox by its subject and answered with "accept".
		assertTrue(MailJobsTest.call("requestRespond", new JSONObject().put("message", m.getString("id")).put("value", "accept"))
				.optBoolean("returnValue"));
		for (int tries = 0; tries < 75; tries++) {
			// responses go out with a sync cycle; one already running when the answer was saved
			// does not see it, so a sync is forced now and then
			if (tries % 20 == 0)
				MailJobsTest.call("syncFolder", new JSONObject().put("folder", inbox).put("force", true));
			// meetingResponses is read while holding eas's monitor, as sent() does for sentMail;
			// the first recorded response that ends in " 1" ends the test.
			synchronized (eas) {
				for (String response : eas.meetingResponses) {
					if (response.endsWith(" 1"))
						return;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no MeetingResponse reached the server: " + eas.commands);
	}

	/**
	 * A substring check on the text form of the server's sent-mail record, done while holding
	 * eas's monitor.
	 */
	static boolean sent(String summary) {
		synchronized (eas) {
			return eas.sentMail.toString().contains(summary);
		}
	}

	@Test
	public void messageSendGoesOutThroughEas() throws Exception {
		// Recipients go in to$A as an array of objects, each with a value field.
		JSONObject send = new JSONObject().put("account", account).put("summary", "Status report").put("msg", "All good")
				.put("html", false).put("to$A", new JSONArray().put(new JSONObject().put("value", "boss@corp.example")));
		assertTrue(MailJobsTest.call("messageSend", send).optBoolean("returnValue"));
		// a fresh connection holds mail back for three minutes unless a sync is forced
		MailJobsTest.call("syncFolder", new JSONObject().put("folder", MailJobsTest.folderId(account, 0)).put("force", true));
		// Polls up to 75 × 200 ms. The assertion after the loop repeats the check, so a late
		// arrival still passes and a miss prints the server's command log.
		for (int tries = 0; tries < 75 && !sent("Status report"); tries++)
			Thread.sleep(200);
		assertTrue("the mail never reached the EAS server: " + eas.commands, sent("Status report"));
		// SaveInSent: the server keeps a copy in Sent Items, which its sync brings
		String sentItems = MailJobsTest.folderId(account, 1);
		MailJobsTest.call("syncFolder", new JSONObject().put("folder", sentItems).put("force", true));
		MailJobsTest.waitFor(sentItems, "Status report");
	}
}
