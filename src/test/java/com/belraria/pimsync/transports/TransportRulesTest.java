/*
 * Unit tests for the rules the sync engines rest on, each fed with input built in memory. They
 * cover the Google calendar list and entry parsers, an ICalGenerator to ICalParser round trip,
 * iCalendar read in an unusual property order, and how CalDavTransport handles a reply cut short.
 * They also cover the byte encoding of HTTPClient's posted text, how CalDavSyncEngine sorts device
 * and server events into six action lists, and how YahooCalendarListParser reads a WebDAV
 * multistatus. The two socket tests each run a one-connection loopback server on its own thread
 * and carry a timeout, so a hang fails the test.
 */
package com.belraria.pimsync.transports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.pim.GoogleCalendar;
import com.belraria.pim.YahooEvent;
import com.belraria.pimsync.data.WebDavSyncStatus;
import com.belraria.pimsync.services.YahooCalendarSyncService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the sync engines rest on: feed parsing, iCalendar generation, CalDAV reconciliation and
 * multistatus parsing.
 */
public class TransportRulesTest {

  @Test
  public void calendarListAndAddedEntryAreRead() throws Exception {
    String list = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gCal='http://schemas.google.com/gCal/2005'><id>feed</id><title>List</title>"
        + "<entry><id>c1</id><title type='text'>Work</title><link rel='self' href='http://h/self'/>"
        + "<link rel='alternate' type='application/atom+xml' href='http://h/calendar/feeds/work/private/full'/><gCal:color value='#123456'/></entry>"
        + "<entry><id>c2</id><title>No feed</title></entry></feed>";
    List<GoogleCalendar> cals = new ArrayList<GoogleCalendar>();
    // The second entry has no alternate feed link, and only the first becomes a calendar.
    new GoogleCalendarListParser(cals).parse(new ByteArrayInputStream(list.getBytes("UTF-8")));
    assertEquals(1, cals.size());
    // The calendar's uid is the href of the entry's alternate link, not its id element.
    assertEquals("http://h/calendar/feeds/work/private/full", cals.get(0).uid);
    assertEquals("Work", cals.get(0).getName());
    assertEquals("#123456", cals.get(0).color);

    String entry = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'><id>http://h/e7</id>"
        + "<gd:who rel='x'><link rel='edit' href='http://h/nested'/></gd:who><link rel='edit' href='http://h/e7/2'/></entry>";
    GoogleCalendarAddUpdateParser p = new GoogleCalendarAddUpdateParser();
    p.parse(new ByteArrayInputStream(entry.getBytes("UTF-8")));
    assertEquals("http://h/e7", p.id);
    assertEquals("http://h/e7/2", p.editURL);
  }

  @Test
  public void generatedICalendarReadsBackTheSameEvent() throws Exception {
    YahooEvent e = new YahooEvent();
    e.guid = "uid-1";
    // ";", "," and "\" are special in iCalendar text and the note holds a newline, so the round
    // trip checks that each is escaped on output and restored on input.
    e.subject = "Lunch; with, Bob";
    e.location = "Cafe\\Bar";
    e.note = "line one\nline two";
    e.timeZoneId = "Europe/Berlin";
    e.startTimestamp = 1700000000000L;
    // Exactly one hour (3600000 ms) after the start; both timestamps must come back unchanged
    // through the Europe/Berlin time zone.
    e.endTimestamp = 1700003600000L;
    e.rrule = "RRULE:FREQ=WEEKLY;COUNT=3";
    e.alarm = "-PT15M";
    String ical = ICalGenerator.generateICalObject(e);
    assertTrue(ical, ical.startsWith("BEGIN:VCALENDAR\r\n") && ical.endsWith("END:VCALENDAR\r\n"));

    YahooEvent back = new YahooEvent();
    // The event parsed into starts with an empty valarm, as in the property-order test.
    back.valarm = "";
    new ICalParser().parse(back, ical, 0);
    assertEquals("uid-1", back.guid);
    assertEquals(e.subject, back.subject);
    assertEquals(e.location, back.location);
    assertEquals(e.note, back.note);
    assertEquals(e.startTimestamp, back.startTimestamp);
    assertEquals(e.endTimestamp, back.endTimestamp);
    assertEquals(e.rrule, back.rrule);
    assertEquals("-PT15M", back.alarm);
  }

  /** Property order is free in iCalendar: EXDATE before RRULE, TRIGGER before ACTION; a date-time EXDATE list is read whole. */
  @Test
  public void iCalendarInAnyPropertyOrderKeepsExceptionsAndAlarm() throws Exception {
    String ical = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:u2\r\nDTSTART;TZID=America/New_York:20111101T180000\r\n"
        + "EXDATE:20111107T230000Z,20111108T230000Z\r\nRRULE:FREQ=DAILY\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\n"
        + "END:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    YahooEvent e = new YahooEvent();
    e.valarm = "";
    new ICalParser().parse(e, ical, 0);
    // RRULE comes first and each EXDATE is kept as a date-only line, joined with CRLF. For example
    // 20111107T230000Z is 18:00 in New York (UTC-5 then), the event's local start, and it keeps
    // the date 20111107.
    assertEquals("RRULE:FREQ=DAILY\r\nEXDATE;VALUE=DATE:20111107\r\nEXDATE;VALUE=DATE:20111108", e.rrule);
    // The alarm offset is read even though TRIGGER comes before ACTION.
    assertEquals("-PT15M", e.alarm);
  }

  /** A server that closes the connection inside the response headers fails the request instead of hanging it. */
  @Test(timeout = 10000)
  public void connectionClosedInTheHeadersFailsTheRequest() throws Exception {
    // Backlog 1 on loopback, enough for the single connection the request makes.
    try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      // Reads the request once, writes a header line with no terminating CRLF, then closes the
      // socket as try-with-resources ends.
      new Thread(() -> {
        try (java.net.Socket s = server.accept()) {
          s.getInputStream().read(new byte[4096]);
          s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/cal".getBytes("UTF-8"));
        } catch (java.io.IOException ignored) {
        }
      }).start();
      try {
        // An IOException is the expected outcome. If the call returned normally, fail() runs, and
        // if it hangs, the 10000 ms timeout fails the test.
        CalDavTransport.deleteEvent(new java.net.URL("http://127.0.0.1:" + server.getLocalPort() + "/c/e.ics"), null, null);
        fail("no reply was read");
      } catch (java.io.IOException expected) {
      }
    }
  }

  /** Posted text goes out as UTF-8, with its length in bytes. */
  @Test(timeout = 10000)
  public void postedTextKeepsItsCharacters() throws Exception {
    // 13 characters but 20 UTF-8 bytes: "ë" takes 2, "€" takes 3 and each of the two CJK
    // characters takes 3.
    String text = "name=Zo\u00eb \u20ac \u6771\u4eac";
    // A one-element array lets the server thread hand the body back out of the lambda.
    byte[][] body = new byte[1][];
    try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try (java.net.Socket s = server.accept()) {
          java.io.InputStream in = s.getInputStream();
          StringBuilder head = new StringBuilder();
          // Reads the header one byte at a time up to the blank line; header bytes are ASCII, so
          // casting each to char is exact.
          while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
          }
          java.util.regex.Matcher m = java.util.regex.Pattern.compile("Content-Length: (\\d+)").matcher(head);
          m.find();
          // Reads exactly Content-Length bytes. A length counted in characters (13) would cut the
          // body and fail the comparison below.
          body[0] = in.readNBytes(Integer.parseInt(m.group(1)));
          s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        } catch (java.io.IOException ignored) {
        }
      });
      t.start();
      assertEquals(200, new com.belraria.pimsync.net.HTTPClient(new java.net.URL("http://127.0.0.1:" + server.getLocalPort() + "/p"), text).SendRequest());
      // join() makes the body written by the server thread visible here before it is compared.
      t.join();
    }
    assertEquals(text, new String(body[0], "UTF-8"));
  }

  @Test
  public void devicesAndServersEventsAreReconciled() throws Exception {
    // Only event id 3 counts as modified on the device, and only /c/deleted.ics counts as deleted
    // there.
    YahooCalendarSyncService service = new YahooCalendarSyncService() {
      @Override
      public boolean wasModifiedOnDevice(long eventId) {
        return eventId == 3;
      }

      @Override
      public boolean wasDeletedOnDevice(String path) {
        return path.equals("/c/deleted.ics");
      }
    };
    // Id 1 has empty path and etag and is expected to go to the server. Id 2's etag e1 differs
    // from the server's and expects a device update. Id 3 has an equal etag but a device edit. Id
    // 4 is unchanged and expects no action. Id 5 is missing from the server.
    List<WebDavSyncStatus> device = Arrays.asList(dev("", "", 1), dev("/c/changed-on-server.ics", "e1", 2),
        dev("/c/edited.ics", "e2", 3), dev("/c/same.ics", "e3", 4), dev("/c/gone.ics", "e4", 5));
    // new.ics exists only on the server, and deleted.ics exists only there and is reported deleted
    // on the device. same.ics is expected in no list.
    List<WebDavSyncStatus> server = Arrays.asList(new WebDavSyncStatus("/c/changed-on-server.ics", "\"e9\""),
        new WebDavSyncStatus("/c/edited.ics", "e2"), new WebDavSyncStatus("/c/same.ics", "e3"),
        new WebDavSyncStatus("/c/new.ics", "e5"), new WebDavSyncStatus("/c/deleted.ics", "e6"));
    CalDavSyncEngine engine = new CalDavSyncEngine(service, device, server);
    assertEquals(Arrays.asList(1L), ids(engine.getAddToServer()));
    assertEquals(Arrays.asList("/c/changed-on-server.ics"), paths(engine.getUpdateDevice()));
    assertEquals(Arrays.asList(3L), ids(engine.getUpdateServer()));
    assertEquals(Arrays.asList("/c/gone.ics"), paths(engine.getRemoveFromDevice()));
    assertEquals(Arrays.asList("/c/new.ics"), paths(engine.getAddToDevice()));
    assertEquals(Arrays.asList("/c/deleted.ics"), paths(engine.getRemoveFromServer()));
  }

  @Test
  public void multistatusKeepsOnlyFoundProperties() throws Exception {
    // The home collection's getctag sits in a 404 propstat, and the test expects no calendar from
    // it. The work collection has a displayname and a getctag under 200 OK.
    String xml = "<d:multistatus xmlns:d='DAV:' xmlns:cs='http://calendarserver.org/ns/'>"
        + "<d:response><d:href>/dav/u/Calendar/</d:href><d:propstat><d:prop><d:displayname>Home</d:displayname></d:prop>"
        + "<d:status>HTTP/1.1 200 OK</d:status></d:propstat><d:propstat><d:prop><cs:getctag/></d:prop>"
        + "<d:status>HTTP/1.1 404 Not Found</d:status></d:propstat></d:response>"
        + "<d:response><d:href>/dav/u/Calendar/work/</d:href><d:propstat><d:prop><d:displayname>Work</d:displayname>"
        + "<cs:getctag>\"42\"</cs:getctag></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>";
    List<com.belraria.pim.YahooCalendar> cals = new ArrayList<com.belraria.pim.YahooCalendar>();
    new YahooCalendarListParser(null, cals).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    assertEquals(1, cals.size());
    assertEquals("/dav/u/Calendar/work/", cals.get(0).webDavPath);
    assertEquals("Work", cals.get(0).getName());
    // The ctag is kept with its quotes, exactly as the server sent it.
    assertEquals("\"42\"", cals.get(0).ctag);
  }

  static WebDavSyncStatus dev(String path, String etag, long id) {
    // Device-side rows carry a database id, which the server-side entries built in the test leave
    // unset.
    WebDavSyncStatus s = new WebDavSyncStatus(path, etag);
    s.setId(id);
    return s;
  }

  static List<Long> ids(List<WebDavSyncStatus> l) {
    List<Long> r = new ArrayList<Long>();
    // Keeps list order, so the asserts also check the order the engine produced.
    for (WebDavSyncStatus s : l) r.add(s.getId());
    return r;
  }

  static List<String> paths(List<WebDavSyncStatus> l) {
    List<String> r = new ArrayList<String>();
    for (WebDavSyncStatus s : l) r.add(s.getWebDavPath());
    return r;
  }
}
