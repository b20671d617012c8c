/*
 * Drives the data import service against a migration file whose path is fixed before launch. Each
 * test writes vCard and iCalendar text to that file and then checks what lands in the PIM tables.
 * importAndWait subscribes to the transfer status, starts importData, and reads status replies
 * until doneTransfer is true. Results are read back directly with ActiveRecord, so both tests
 * share one database and the second test finds its rows by subject.
 */
package com.belraria.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.Contact;
import com.belraria.pim.Memo;
import com.belraria.pim.Task;

import java.io.File;
import java.io.FileWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

public class DataImportServiceTest {

  static final String D = "palm://com.belraria.dataimport/";
  static File mig;

  @BeforeClass
  public static void launch() throws Exception {
    // The property is set before the service is launched so that the launched service can see it.
    // The absolute path keeps the check at the end of the test on the same file.
    mig = new File("migration-test.mig").getAbsoluteFile();
    System.setProperty("dataimport.migrationFile", mig.getPath());
    BusFixture.launch("com.belraria.dataimport", "com.belraria.dataimport.DataImportService");
  }

  @Test
  public void importMigrationFile() throws Exception {
    FileWriter w = new FileWriter(mig);
    // There are four records separated by blank lines: one vCard contact, then a VEVENT, a VTODO
    // and a VJOURNAL, each in its own VCALENDAR.
    w.write("BEGIN:VCARD\nVERSION:2.1\nN:Doe;Jane\nTEL;CELL:555-0123\nEND:VCARD\n\n"
        + "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Dentist\nDTSTART:20240305T150000Z\nDTEND:20240305T160000Z\nEND:VEVENT\nEND:VCALENDAR\n\n"
        + "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VTODO\nSUMMARY:Buy milk\nPRIORITY:1\nEND:VTODO\nEND:VCALENDAR\n\n"
        + "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VJOURNAL\nDESCRIPTION:Gate code 1234\nEND:VJOURNAL\nEND:VCALENDAR\n");
    w.close();
    // Counting works before any import takes place. totalTasks is 1, from the single VTODO.
    assertEquals(1, BusFixture.call(D + "getTransferredPIMTypes", "{}").getJSONObject("pimTypes").getInt("totalTasks"));

    importAndWait();

    JSONObject report = BusFixture.call(D + "getDataTransferReport", "{}");
    assertTrue(report.toString(), report.getBoolean("isSuccessful"));
    assertEquals(1, report.getInt("savedContacts"));
    assertEquals(1, report.getInt("savedEvents"));
    assertEquals("Jane", ActiveRecord.findFirst(Contact.class).getFirstName());
    assertEquals("Dentist", ActiveRecord.findFirst(CalendarEvent.class).subject);
    assertEquals("Buy milk", ActiveRecord.findFirst(Task.class).getSubject());
    assertEquals("Gate code 1234", ActiveRecord.findFirst(Memo.class).toJSONObject().getString("text"));
    // A successful import deletes the file, so each test must write it anew.
    assertFalse("the migration file is removed", mig.exists());
  }

  /** Runs importData on the migration file and waits until the status says the transfer is done. */
  private void importAndWait() throws Exception {
    // The status subscription is opened, and its first reply consumed, before importData runs, so
    // no update from the import can be missed.
    HubClient.Call status = BusFixture.client().call(D + "getDataTransferStatus", "{\"subscribe\":true}");
    assertTrue(status.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    assertTrue(BusFixture.call(D + "importData", "{\"syncChoice\":\"local\",\"accountId\":null}").getBoolean("returnValue"));
    JSONObject s;
    // Loops until a reply carries doneTransfer. optBoolean treats replies that lack the field as
    // false.
    do {
      s = status.nextJSON(BusFixture.WAIT);
    } while (!s.optBoolean("doneTransfer"));
    status.cancel();
  }

  /** A TZID name not in the zone database keeps the zone in use (UTC) instead of losing the item. */
  @Test
  public void unknownZoneNames() throws Exception {
    // Both items use a TZID that the zone database lacks. The event's start is expected as the
    // same wall-clock time read in UTC.
    FileWriter w = new FileWriter(mig);
    w.write("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Flight\nDTSTART;TZID=Pacific Standard Time:20240305T150000\n"
        + "DTEND;TZID=Pacific Standard Time:20240305T160000\nEND:VEVENT\nEND:VCALENDAR\n\n"
        + "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VTODO\nSUMMARY:Pack\nDTSTART;TZID=Pacific Standard Time:20240304T090000\nEND:VTODO\nEND:VCALENDAR\n");
    w.close();
    importAndWait();

    CalendarEvent flight = null;
    // Matching is by subject because rows from importMigrationFile may still be in the same
    // tables. The last match wins.
    for (CalendarEvent e : ActiveRecord.findAll(CalendarEvent.class)) {
      if ("Flight".equals(e.subject)) {
        flight = e;
      }
    }
    assertEquals(new DateTime(2024, 3, 5, 15, 0, 0, 0, DateTimeZone.UTC).getMillis(), flight.startTimestamp);
    Task pack = null;
    for (Task t : ActiveRecord.findAll(Task.class)) {
      if ("Pack".equals(t.getSubject())) {
        pack = t;
      }
    }
    assertTrue("the task is saved", pack != null);
    // Removes the two rows so that no items from this test remain in the tables afterwards.
    flight.delete();
    pack.delete();
  }
}
