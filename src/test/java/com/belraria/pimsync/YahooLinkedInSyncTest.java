package com.belraria.pimsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.AccountManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.LinkedInContact;
import com.belraria.pim.YahooContact;
import com.belraria.pim.YahooEvent;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.linkedin.LinkedInStandIn;
import stubs.yahoo.YahooStandIn;

/**
 * pimsync with Yahoo (login, OAuth contacts, and the calendar on a real CalDAV server, radicale) and
 * LinkedIn (OAuth contacts), through the hub.
 */
public class YahooLinkedInSyncTest {
  /**
   * Prefix of every bus URI used here; call() and the sync requests append the method name.
   */
  static final String P = "palm://com.belraria.pimsync/";
  static YahooStandIn yahoo;
  static LinkedInStandIn linkedin;
  static Process radicale;
  /**
   * Base URL of radicale, kept so the Yahoo test can read the pushed event back from the server.
   */
  static String dav;

  @BeforeClass
  public static void launch() throws Exception {
    yahoo = new YahooStandIn(0, "user@yahoo.com", "secret");
    String y = "http://127.0.0.1:" + yahoo.getPort();
    System.setProperty("yahoo.login.url", y);
    System.setProperty("yahoo.oauth.url", y + "/oauth/v2/get_token");
    System.setProperty("yahoo.social.url", y + "/v1/user/");
    System.setProperty("yahoo.consumer.secret", "belraria-yahoo-consumer-secret");
    linkedin = new LinkedInStandIn(0, "user@linkedin.example", "secret");
    System.setProperty("linkedin.url", "http://127.0.0.1:" + linkedin.getPort());
    // startRadicale() returns only once radicale answers and the calendar home holds the seeded
    // event.
    dav = "http://127.0.0.1:" + startRadicale();
    System.setProperty("yahoo.caldav.url", dav);
    // the Yahoo login asks the mail service for the device id, as on the device
    BusFixture.launch("com.belraria.mail", "com.belraria.mail.MailService");
    BusFixture.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
    // The account manager is set up only after both services have been launched.
    AccountManager.setupAccountManager();
  }

  /** radicale on a free loopback port, anyone may read and write; the Yahoo calendar home with one calendar and one event. */
  static int startRadicale() throws Exception {
    int port;
    // Binding port 0 and closing the socket at once yields a port number that radicale can then
    // bind.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    File dir = Files.createTempDirectory("radicale").toFile();
    // Grants every user read and write (RrWw) on every collection; with auth type none in the
    // config, requests need no credentials.
    Files.writeString(new File(dir, "rights").toPath(), "[all]\nuser: .*\ncollection: .*\npermissions: RrWw\n");
    Files.writeString(new File(dir, "config").toPath(), "[server]\nhosts = 127.0.0.1:" + port + "\n[auth]\ntype = none\n[rights]\ntype = from_file\nfile = "
        + dir + "/rights\n[storage]\nfilesystem_folder = " + dir + "/collections\n");
    // Radicale's output and errors go to a log file in the temporary directory.
    radicale = new ProcessBuilder("radicale", "--config", dir + "/config").redirectErrorStream(true)
        .redirectOutput(new File(dir, "log")).start();
    String base = "http://127.0.0.1:" + port;
    // Polls up to 100 times, 100 ms apart (about 10 s), while dav() returns -1 because nothing is
    // listening yet; if radicale never starts, the MKCOL asserts below fail.
    for (int i = 0; i < 100 && dav(base + "/", "PROPFIND", null) < 0; i++) {
      Thread.sleep(100);
    }
    // Parents must exist before children, so the path is created one level at a time, each
    // expecting 201 Created.
    for (String p : new String[] { "/dav/", "/dav/user/", "/dav/user/Calendar/" }) {
      assertEquals(201, dav(base + p, "MKCOL", null));
    }
    // MKCALENDAR makes Work a calendar collection, the one the Yahoo sync is expected to find
    // under /dav/user/Calendar/.
    assertEquals(201, dav(base + "/dav/user/Calendar/Work/", "MKCALENDAR", null));
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The event starts one day ahead (86400000 ms) and ends one hour later (3600000 ms). Times are
    // written in UTC basic format, for example 20240101T120000Z.
    long start = System.currentTimeMillis() + 86400000L;
    assertEquals(201, dav(base + "/dav/user/Calendar/Work/lunch-1.ics", "PUT", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
        + "BEGIN:VEVENT\r\nUID:lunch-1\r\nDTSTAMP:" + f.format(new Date()) + "\r\nDTSTART:" + f.format(new Date(start)) + "\r\nDTEND:"
        + f.format(new Date(start + 3600000)) + "\r\nSUMMARY:Lunch\r\nLOCATION:Cafe\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
    return port;
  }

  /** One plain HTTP/1.0 request (HttpURLConnection knows no MKCOL); its status, or -1 when nothing answers. */
  static int dav(String url, String method, String ical) {
    URL u;
    try {
      u = new URL(url);
    } catch (Exception e) {
      return -1;
    }
    // Only the port is taken from the URL, and the host is always loopback. A URL with no explicit
    // port gives -1 here, the connect throws, and the method returns -1.
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", u.getPort())) {
      byte[] body = (ical == null) ? new byte[0] : ical.getBytes("UTF-8");
      // HTTP/1.0 makes the server close the connection after its reply. Content-Length is always
      // sent, and it is 0 when there is no body.
      s.getOutputStream().write((method + " " + u.getPath() + " HTTP/1.0\r\nHost: 127.0.0.1\r\nContent-Type: text/calendar\r\nContent-Length: "
          + body.length + "\r\n\r\n").getBytes("UTF-8"));
      s.getOutputStream().write(body);
      // Only the status line is read. "HTTP/1.1 201 Created" splits to "201" at index 1, and a
      // connection closed without a reply gives null, which the catch turns into -1.
      String status = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
      return Integer.parseInt(status.split(" ")[1]);
    } catch (Exception e) {
      return -1;
    }
  }

  static String get(String url) throws Exception {
    // HttpURLConnection throws on an error status. Inside waitFor that counts as not there yet, so
    // the check polls until the file exists.
    return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
  }

  @AfterClass
  public static void stop() {
    // Null when launch failed before radicale was started.
    if (radicale != null) {
      radicale.destroy();
    }
  }

  static JSONObject call(String method, JSONObject payload) throws Exception {
    // Sends the payload to P + method and returns the next JSON reply read through
    // nextJSON(60000).
    return BusFixture.client().call(P + method, payload.toString()).nextJSON(60000);
  }

  static boolean waitFor(Callable<Boolean> check) throws Exception {
    // Up to 300 checks, 100 ms apart (about 30 s). A check that throws counts as false.
    for (int i = 0; i < 300; i++) {
      try {
        if (check.call()) {
          return true;
        }
      } catch (Exception e) {
        // not there yet
      }
      Thread.sleep(100);
    }
    // One last check after the loop, where an exception now propagates instead of being swallowed.
    return check.call();
  }

  @Test
  public void yahooAccountPullsContactsAndEventsAndPushesAnEventEdit() throws Exception {
    // put() changes this same object, so the second createAccount sends the same request with only
    // the password replaced.
    JSONObject create = new JSONObject().put("accountTypeId", PIMSyncServiceTest.typeId("Yahoo!")).put("username", "user@yahoo.com");
    JSONObject refused = call("createAccount", create.put("password", "wrong"));
    assertFalse(refused.toString(), refused.getBoolean("success"));
    // A wrong password must fail with this exact error code and no account.
    assertEquals("AcctMgr_Bad_Authentication", refused.getString("errorMessage"));
    assertTrue(call("createAccount", create.put("password", "secret")).getBoolean("success"));

    assertTrue(waitFor(() -> ActiveRecord.count(Sql.all(YahooContact.class)) == 2 && ActiveRecord.count(Sql.all(YahooEvent.class)) == 1));
    assertEquals(1, ActiveRecord.count(Sql.all(YahooContact.class).where("firstName = ?", "Erin")));
    // linked to a person, so contacts/list shows it
    assertTrue(waitFor(() -> ActiveRecord.findFirst(Sql.all(YahooContact.class).where("firstName = ?", "Erin")).getPerson() != null));
    // The only event present is the seeded lunch-1 from startRadicale().
    YahooEvent lunch = ActiveRecord.findFirst(Sql.all(YahooEvent.class));
    assertEquals("Lunch", lunch.subject);
    assertEquals("/dav/user/Calendar/Work/lunch-1.ics", lunch.webDavPath);

    // a local edit goes back to the CalDAV server on the next sync
    lunch.subject = "Lunch (moved)";
    lunch.save();
    // Fire and forget: the reply is not read, and the pushed change is awaited on the server
    // instead.
    BusFixture.client().call(P + "sync", new JSONObject().put("domain", "yahoo").put("username", "user@yahoo.com").toString());
    // Reads radicale's stored copy until the new SUMMARY appears, which shows the edit was
    // uploaded to the same path.
    assertTrue(waitFor(() -> get(dav + "/dav/user/Calendar/Work/lunch-1.ics").contains("SUMMARY:Lunch (moved)")));
  }

  @Test
  public void linkedInAccountPullsConnectionsAndLaterChanges() throws Exception {
    JSONObject create = new JSONObject().put("accountTypeId", PIMSyncServiceTest.typeId("LinkedIn")).put("username", "user@linkedin.example");
    assertFalse(call("createAccount", create.put("password", "wrong")).getBoolean("success"));
    assertTrue(call("createAccount", create.put("password", "secret")).getBoolean("success"));
    assertTrue(waitFor(() -> ActiveRecord.count(Sql.all(LinkedInContact.class)) == 2));
    LinkedInContact grace = ActiveRecord.findFirst(Sql.all(LinkedInContact.class).where("remoteContactId = ?", "li-1"));
    assertEquals("Grace", grace.getFirstName());
    assertEquals("Acme", grace.getCompanyName());

    // a connection changed at LinkedIn comes in with the next (incremental) sync
    linkedin.connections.get("li-2").title = "Director";
    // The modification time is moved to now along with the title, the change the next sync is
    // expected to pick up.
    linkedin.connections.get("li-2").modified = System.currentTimeMillis();
    BusFixture.client().call(P + "sync", new JSONObject().put("domain", "linkedin").put("username", "user@linkedin.example").toString());
    // Looks li-2 up again on each poll, so the stored row is read fresh each time.
    assertTrue(waitFor(() -> "Director".equals(ActiveRecord.findFirst(Sql.all(LinkedInContact.class)
        .where("remoteContactId = ?", "li-2")).getJobTitle())));
  }
}
