package com.belraria.pimsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.GmailContact;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.google.GoogleStandIn;
import stubs.hub.BusFixture;

/**
 * pimsync's hand-offs through the hub: syncAll passes EAS accounts to mail; restoreCompleted asks the accounts
 * service for the restored accounts and syncs each one that has not synced yet.
 */
public class PIMSyncHandOffTest {
  static final String P = "palm://com.belraria.pimsync/";
  /**
   * Serves the Google endpoints locally, for the account that the restore test creates with the
   * same address and password.
   */
  static GoogleStandIn google;

  /** Records the accountSync calls that reach com.belraria.mail (the mail service is not in this test). */
  public static class RecordingMail extends LunaServiceThread {
    /**
     * The list is written on the service's thread and read on the test thread, hence the
     * thread-safe list. It is static because the fixture creates the instance from the class name.
     */
    static final List<String> synced = new CopyOnWriteArrayList<String>();

    public void accountSync(ServiceMessage msg) throws Exception {
      synced.add(msg.getJSONPayload().getString("account"));
      // Answering true lets pimsync's call to mail succeed.
      msg.respondTrue();
    }
  }

  @BeforeClass
  public static void launch() throws Exception {
    google = new GoogleStandIn(0, "restored@gmail.example", "secret");
    String g = "http://127.0.0.1:" + google.getPort();
    // These are set before the services launch, so they are in place when the services' Google
    // clients start.
    System.setProperty("google.clientlogin.url", g + "/accounts/ClientLogin");
    System.setProperty("google.contacts.url", g + "/m8/feeds/contacts/");
    System.setProperty("google.groups.url", g + "/m8/feeds/groups/");
    System.setProperty("google.calendar.url", g + "/calendar/feeds/default/allcalendars/full");
    BusFixture.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");
    BusFixture.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
    // The mail service name is bound to RecordingMail, so pimsync's hand-off lands in this class.
    BusFixture.launch("com.belraria.mail", RecordingMail.class.getName());
    AccountManager.setupAccountManager();
  }

  @Test
  public void syncAllHandsEasAccountsToMail() throws Exception {
    JSONObject r = BusFixture.call(P + "syncAll", new JSONObject().put("easAccountIds", new org.json.JSONArray().put("4711").put("4712")).toString());
    assertTrue(r.getBoolean("returnValue"));
    assertTrue(PIMSyncServiceTest.waitFor(() -> RecordingMail.synced.size() == 2));
    // The ids arrive in the order they were sent.
    assertEquals("[4711, 4712]", RecordingMail.synced.toString());
  }

  @Test
  public void restoreCompletedSyncsTheRestoredAccounts() throws Exception {
    // an account as a restore leaves it: stored with its credentials, never synced
    AccountType google = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", "Google"));
    AccountManager.findOrCreateAccount(google, null, "restored@gmail.example", "secret");
    assertEquals(0, ActiveRecord.count(Sql.all(GmailContact.class)));

    assertTrue(BusFixture.call(P + "restoreCompleted", "{}").getBoolean("returnValue"));
    assertTrue(PIMSyncServiceTest.waitFor(() -> {
      try {
        // A failing count is read as not done yet, so polling goes on until two contacts are
        // stored or the wait runs out.
        return ActiveRecord.count(Sql.all(GmailContact.class)) == 2;
      } catch (Exception e) {
        return false;
      }
    }, 300));
  }
}
