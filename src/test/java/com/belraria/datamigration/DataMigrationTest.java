/*
 * Builds a current database through the normal setup calls, closes it, and rewrites it with JDBC
 * so that it looks like an older one. It then runs the DataMigration main class in a separate JVM
 * and checks the rows it left. The child process gets the same class path plus -Dhosted=true, and
 * must exit with 0 before any check runs. Each assertion message names, by version number, the
 * migration steps that produce the expected value. rows flattens a query to one space-joined
 * string so a whole result set compares in one assertEquals.
 */
package com.belraria.datamigration;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.contacts.ContactsService;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.GmailContact;
import com.belraria.pim.Location;
import com.belraria.pimsync.data.GmailContactSet;

import stubs.hub.BusFixture;

/**
 * The migration program's run on a database left by older software: account types at version 12
 * (before the acctTypeEnabled, hasSharedAuthToken and accountAuthenticateMethod columns, without
 * the LinkedIn, Yahoo and Facebook feed types), contacts at 17 (Gmail addresses in fields, names
 * not parsed) and Facebook accounts at 3 (token in fbAuthToken).
 */
public class DataMigrationTest {

  private static final String TYPES = "com_belraria_accounts_AccountType";

  @Test
  public void bringsOlderAccountAndContactRowsToTheCurrentVersions() throws Exception {
    // The hub and the setup calls run first so that the local account and its contact set exist
    // for the lookups below.
    BusFixture.start();
    AccountManager.setupAccountManager();
    ContactsService.setupDefaultData();
    Account local = ActiveRecord.findFirst(Sql.all(Account.class).where("accountDomain = ?", "local"));
    Contact john = new Contact();
    john.setDisplayText("John Smith");
    // The contact gets only display text, so the first and last names checked later can come only
    // from the migration.
    ActiveRecord.findFirst(local.getFolder().sqlAll(ContactSet.class)).getAssociation().push(john);
    Account google = AccountManager.findOrCreateAccount("gmail", "CONTACTS", "ann@gmail.example", "pw");
    GmailContactSet set = new GmailContactSet();
    google.getFolder().push(set);
    GmailContact ann = new GmailContact();
    ann.setFirstName("Ann");
    set.getAssociation().push(ann);
    // The Gmail contact gets a structured address, which the migration must turn into the
    // three-line freeformAddress checked below.
    ann.getPhysicalAddresses().push(new Location("1 Main St", "Springfield", "IL", "62701", "USA"));
    Account fb = AccountManager.findOrCreateAccount("facebook", "CONTACTS", "fb@example.com", "pw");
    // The app's database handle is closed before the raw JDBC edits and before the child process
    // opens the same file.
    Database.getDatabase().close();

    try (Connection c = DriverManager.getConnection("jdbc:sqlite:dbdata/PalmDatabase.db3"); Statement s = c.createStatement()) {
      // Lowering the _Class versions makes these classes look old, so the migration runs every
      // later step for them.
      s.executeUpdate("UPDATE _Class SET version = 12 WHERE className = 'com.belraria.accounts.AccountType'");
      s.executeUpdate("UPDATE _Class SET version = 17 WHERE className = 'com.belraria.pim.Contact'");
      s.executeUpdate("UPDATE _Class SET version = 3 WHERE className = 'com.belraria.pimsync.data.FacebookAccount'");
      // Child rows in AccountTypeService are deleted first, while the subselect can still find the
      // type ids that the next statement removes.
      s.executeUpdate("DELETE FROM com_belraria_accounts_AccountTypeService WHERE serviceType = 'FEED' OR com_belraria_accounts_AccountType_id IN"
          + " (SELECT id FROM " + TYPES + " WHERE name IN ('LinkedIn', 'Yahoo!', 'Yahoo Mail', 'Yahoo IM'))");
      s.executeUpdate("DELETE FROM " + TYPES + " WHERE name IN ('LinkedIn', 'Yahoo!', 'Yahoo Mail', 'Yahoo IM')");
      // Drops the columns that the checks expect the migration to add back. This needs SQLite
      // support for DROP COLUMN.
      for (String column : new String[] { "acctTypeEnabled", "hasSharedAuthToken", "accountAuthenticateMethod" }) {
        s.executeUpdate("ALTER TABLE " + TYPES + " DROP COLUMN " + column);
      }
      // Puts a token in the old fbAuthToken column of the Facebook account created above, for the
      // later step that moves it.
      s.executeUpdate("UPDATE com_belraria_accounts_Account SET fbAuthToken = 'old-token' WHERE id = " + fb.getId());
    }

    // Runs the migration with the test's own java binary and class path. inheritIO sends the
    // child's output to the test console.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhosted=true", "-cp", System.getProperty("java.class.path"),
        DataMigration.class.getName()).inheritIO().start();
    assertEquals(0, p.waitFor());

    try (Connection c = DriverManager.getConnection("jdbc:sqlite:dbdata/PalmDatabase.db3"); Statement s = c.createStatement()) {
      // Sorted as text, the two Yahoo! rows made by different steps sit side by side, with
      // acctTypeEnabled shown after each name.
      assertEquals("13: LinkedIn; 16: one each; 17/19: Yahoo! contacts and calendar", "LinkedIn:1 Yahoo IM:0 Yahoo Mail:0 Yahoo!:1 Yahoo!:1",
          rows(s, "SELECT name || ':' || acctTypeEnabled FROM " + TYPES + " WHERE domain IN ('linkedin', 'yahoo') ORDER BY 1"));
      assertEquals("18: authenticate methods; the Yahoo Mail class", "com.belraria.mail.imap.YahooAccount luna://com.belraria.mail/authenticate",
          rows(s, "SELECT accountClass || ' ' || accountAuthenticateMethod FROM " + TYPES + " WHERE name = 'Yahoo Mail'"));
      assertEquals("17: the feed type; 20: named Facebook; 21: shared token", "Facebook:1 Facebook:1",
          rows(s, "SELECT name || ':' || hasSharedAuthToken FROM " + TYPES + " WHERE domain = 'facebook' ORDER BY 1"));
      assertEquals("contacts 19: names parsed again", "John Smith", rows(s, "SELECT firstName || ' ' || lastName FROM com_belraria_pim_Contact"
          + " WHERE id = " + john.getId()));
      assertEquals("contacts 18: Gmail addresses as free text", "1 Main St\nSpringfield, IL 62701\nUSA",
          rows(s, "SELECT freeformAddress FROM com_belraria_pim_Location WHERE com_belraria_pim_Contact_id = " + ann.getId()));
      // Two rows carry the same token: the feed account added beside the old one, and the old
      // account whose token was moved into authToken.
      assertEquals("Facebook 4: a feed account beside the old one; 6: the token moved", "old-token old-token",
          rows(s, "SELECT authToken FROM com_belraria_pimsync_data_FacebookAccount WHERE username = 'fb@example.com'"));
      // Each class must end at its latest version: 22, 19 and 6.
      assertEquals("com.belraria.accounts.AccountType:22 com.belraria.pim.Contact:19 com.belraria.pimsync.data.FacebookAccount:6",
          rows(s, "SELECT className || ':' || version FROM _Class WHERE className IN ('com.belraria.accounts.AccountType',"
              + " 'com.belraria.pim.Contact', 'com.belraria.pimsync.data.FacebookAccount') ORDER BY 1"));
    }
  }

  /** The first column of every row, joined by spaces. */
  static String rows(Statement s, String sql) throws SQLException {
    // An empty result gives an empty string. A NULL first column appends the text null, because
    // append does that for a null String.
    StringBuilder sb = new StringBuilder();
    try (ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        // A space goes only between values, so a single row has no separator.
        sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1));
      }
    }
    return sb.toString();
  }
}
