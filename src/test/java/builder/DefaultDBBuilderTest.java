/*
 * Runs DefaultDBBuilder.main to produce PalmDatabase.db3 in the working folder, then reads that
 * file directly over JDBC to check the rows each part seeds: account types, the local account,
 * calendar prefs and folder, time zones, carrier settings, the scheduler table, and the messaging
 * and mail folders. It then copies the file to dbdata/, launches the accounts service on the bus
 * and renames the local account through it. Finally it checks that the copy's row with the id read
 * from the built file carries the new name. The helpers count and string return the first column
 * of a query's result.
 */
package builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.Test;

import stubs.hub.BusFixture;

/**
 * The builder's run: PalmDatabase.db3 in the working folder holds every part's default data, and
 * the program started on a copy of it (dbdata/, as stubs/start.sh lays it out) works on that data.
 */
public class DefaultDBBuilderTest {

  @Test
  public void buildsTheDefaultDatabaseAndTheProgramStartsOnACopy() throws Exception {
    BusFixture.start();
    DefaultDBBuilder.main(new String[0]);

    File built = new File("PalmDatabase.db3");
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + built.getPath()); Statement s = c.createStatement()) {
      // Thirteen account types are expected in all, and exactly one of them is Google on the gmail
      // domain.
      assertEquals("the account types of accounts.xml", 13, count(s, "SELECT count(*) FROM com_belraria_accounts_AccountType"));
      assertEquals(1, count(s, "SELECT count(*) FROM com_belraria_accounts_AccountType WHERE name = 'Google' AND domain = 'gmail'"));
      assertEquals("the local contacts account", 1, count(s, "SELECT count(*) FROM com_belraria_accounts_Account WHERE accountDomain = 'local'"));
      assertEquals("calendar prefs", 1, count(s, "SELECT count(*) FROM com_belraria_calendar_CalendarPrefs"));
      // A folder's class is reached through _class_id into _Class, so the local calendar is picked
      // out by joining the two tables and matching className.
      assertEquals("the local calendar", 1, count(s, "SELECT count(*) FROM com_belraria_accounts_ActiveRecordFolder f JOIN _Class k"
          + " ON f._class_id = k.id WHERE k.className = 'com.belraria.pim.LocalCalendar'"));
      assertTrue("time zones", count(s, "SELECT count(*) FROM com_belraria_pim_VTimezone") > 0);
      assertEquals("carrier defaults", "/var/luna/data/CarrierNetworkSettings.db3",
          string(s, "SELECT carrierDbFilePath FROM com_belraria_data_carriernetworksettings_ActiveCarrierNetworkPrefs"));
      // The scheduler table must exist but hold no rows; counting rows of a table that is not
      // there would throw SQLException instead of returning 0.
      assertEquals("the scheduler table, empty", 0, count(s, "SELECT count(*) FROM com_belraria_luna_scheduler_Job"));
      assertEquals("messaging folders", 4, count(s, "SELECT count(*) FROM com_belraria_accounts_ActiveRecordFolder WHERE name LIKE 'Messaging %'"));
      assertEquals("mail smart folders", 3, count(s, "SELECT count(*) FROM com_belraria_accounts_ActiveRecordFolder WHERE name IN ('All inboxes', 'All flagged', 'All unread')"));
    }

    // The local account's id is read from the built file before copying, so the later check can
    // find that same row in the copy by id.
    long local;
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + built.getPath()); Statement s = c.createStatement()) {
      local = Long.parseLong(string(s, "SELECT id FROM com_belraria_accounts_Account WHERE accountDomain = 'local'"));
    }
    // mkdirs creates the folder if needed, and REPLACE_EXISTING lets the copy overwrite a file
    // left by an earlier run.
    new File("dbdata").mkdirs();
    Files.copy(built.toPath(), new File("dbdata/PalmDatabase.db3").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The service is launched only after the copy is in place.
    BusFixture.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");
    JSONObject reply = BusFixture.call("palm://com.belraria.accounts/setLocalAccountName", "{\"name\":\"Me\"}");
    assertTrue(reply.toString(), reply.getBoolean("returnValue"));
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:dbdata/PalmDatabase.db3"); Statement s = c.createStatement()) {
      // Finding "Me" under the id taken from the built file shows that the service renamed the
      // seeded local account.
      assertEquals("the built local account, renamed", "Me", string(s, "SELECT name FROM com_belraria_accounts_Account WHERE id = " + local));
      assertTrue("the copy's time zones", count(s, "SELECT count(*) FROM com_belraria_pim_VTimezone") > 0);
    }
  }

  /**
   * Returns the first column of the query's result row as an int, closing the ResultSet
   * afterwards.
   */
  static int count(Statement s, String sql) throws SQLException {
    try (ResultSet rs = s.executeQuery(sql)) {
      return rs.getInt(1);
    }
  }

  /**
   * Same as count, but returns the first column as a String.
   */
  static String string(Statement s, String sql) throws SQLException {
    try (ResultSet rs = s.executeQuery(sql)) {
      return rs.getString(1);
    }
  }
}
