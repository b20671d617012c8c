/*
 * Runs the pimsync service over the hub bus against two local web servers, one for contact and
 * calendar feeds and one for the social REST calls. launch starts both servers and sets system
 * properties to their ports before it launches pimsync and sets up the social services. typeId
 * looks up an account type by name, call() sends a payload and takes the next JSON reply, and
 * waitFor polls a condition because syncs finish after their calls have replied. The tests create
 * accounts, check the error codes, sync edits in both directions, check the signed request
 * helpers, and parse friend XML into contacts with addresses.
 */
package com.belraria.pimsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.FacebookContact;
import com.belraria.pim.FacebookEvent;
import com.belraria.pim.GmailContact;
import com.belraria.pim.GoogleEvent;
import com.belraria.pim.Location;
import com.belraria.parser.SAXParser;
import com.belraria.pimsync.data.SyncStatus;
import com.belraria.pimsync.transports.FacebookFriendParser;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.facebook.FacebookStandIn;
import stubs.google.GoogleStandIn;
import stubs.hub.BusFixture;

/**
 * pimsync jobs through the hub: account setup and validation, and sync, against the web stand-ins.
 */
public class PIMSyncServiceTest {
  static final String P = "palm://com.belraria.pimsync/";
  static GoogleStandIn google;
  static FacebookStandIn facebook;

  @BeforeClass
  public static void launch() throws Exception {
    google = new GoogleStandIn(0, "user@gmail.example", "secret");
    // All the feed properties below share this base, so one server answers login, contacts, groups
    // and calendars.
    String g = "http://127.0.0.1:" + google.getPort();
    System.setProperty("google.clientlogin.url", g + "/accounts/ClientLogin");
    System.setProperty("google.contacts.url", g + "/m8/feeds/contacts/");
    System.setProperty("google.groups.url", g + "/m8/feeds/groups/");
    System.setProperty("google.calendar.url", g + "/calendar/feeds/default/allcalendars/full");
    facebook = new FacebookStandIn(0, "sync@facebook.example", "secret");
    System.setProperty("facebook.restserver.url", "http://127.0.0.1:" + facebook.getPort() + "/restserver.php");
    System.setProperty("facebook.secret", "belraria-facebook-secret");
    BusFixture.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
    com.belraria.facebook.FacebookServiceTest.facebookServices();
  }

  static long typeId(String name) throws Exception {
    AccountType t = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", name));
    return t.getId();
  }

  static JSONObject call(String method, JSONObject payload) throws Exception {
    // Waits up to 60000 for the reply.
    return BusFixture.client().call(P + method, payload.toString()).nextJSON(60000);
  }

  @Test
  public void googleAccountIsCheckedCreatedValidatedAndSynced() throws Exception {
    JSONObject create = new JSONObject().put("accountTypeId", typeId("Google")).put("username", "user@gmail.example");
    // create is reused: the later put replaces the password, so the same payload is sent first
    // with the wrong password and then with the right one.
    JSONObject refused = call("createAccount", create.put("password", "wrong"));
    assertFalse(refused.toString(), refused.getBoolean("success"));
    // pimsync reports failure with success and errorMessage rather than returnValue and errorCode.
    assertEquals("AcctMgr_Bad_Authentication", refused.getString("errorMessage"));

    JSONObject created = call("createAccount", create.put("password", "secret"));
    assertTrue(created.toString(), created.getBoolean("success"));
    // Confirms that the account was actually stored, found by domain, username and service.
    Account a = AccountManager.findAccountByDomainUsernameAndService("gmail", "user@gmail.example", "CONTACTS");
    assertNotNull(a);
    List<GmailContact> contacts = ActiveRecord.find(Sql.all(GmailContact.class));
    assertEquals(2, contacts.size());
    assertEquals(2, ActiveRecord.count(Sql.all(GoogleEvent.class)));

    JSONObject bad = call("authenticateAccount", new JSONObject().put("account", a.getIdAsString()).put("password", "nope"));
    assertEquals("AcctMgr_Bad_Authentication", bad.getJSONObject("incoming").getString("errorCode"));
    JSONObject good = call("authenticateAccount", new JSONObject().put("account", a.getIdAsString()).put("password", "secret"));
    assertEquals("successful", good.getJSONObject("incoming").getString("status"));

    // a local edit of a contact and of an event goes back to Google on the next sync
    GmailContact alice = ActiveRecord.findFirst(Sql.all(GmailContact.class).where("firstName = ?", "Alice"));
    alice.setFirstName("Alicia");
    alice.save();
    GoogleEvent dentist = ActiveRecord.findFirst(Sql.all(GoogleEvent.class).where("subject = ?", "Dentist"));
    dentist.subject = "Dentist (moved)";
    dentist.save();
    // Sent without waiting for a reply; the result is checked on the server's own maps.
    BusFixture.client().call(P + "sync", new JSONObject().put("domain", "gmail").put("username", "user@gmail.example").toString());
    // Waits with the default of 100 checks, about 10 s.
    assertTrue(waitFor(() -> google.contacts.get("1").title.equals("Alicia Example")
        && google.events.values().stream().anyMatch(e -> e.title.equals("Dentist (moved)"))));

    JSONObject update = new JSONObject().put("accountId", a.getIdAsString()).put("username", "user@gmail.example");
    assertFalse(call("updateAccountCredentials", update.put("password", "wrong")).getBoolean("success"));
    // The refused update must leave the stored password unchanged, which reload confirms.
    assertEquals("secret", ActiveRecord.reload(a).getPassword());
    assertTrue(call("updateAccountCredentials", update.put("password", "secret")).getBoolean("success"));

    // (the new credentials start a sync; let it end)
    assertTrue(waitFor(() -> {
      try {
        // Before the status row exists, st is null and the call throws; the catch treats that as
        // not finished yet.
        SyncStatus st = ActiveRecord.findFirst(Sql.all(SyncStatus.class).where("domain = ? AND username = ?", "gmail", "user@gmail.example"));
        return !st.isSyncInProgress();
      } catch (Exception e) {
        return false;
      }
    }));

    // delayedSync asks the scheduler for immediateSync 10 s later, which pulls a change made at Google
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
    google.events.values().iterator().next().title = "Renamed at Google";
    // The later updated time and the version bump mark the server's copy as changed since the last
    // sync.
    google.events.values().iterator().next().updated = System.currentTimeMillis() + 1000;
    google.events.values().iterator().next().version++;
    assertTrue(call("delayedSync", new JSONObject().put("accountId", a.getIdAsString())).getBoolean("returnValue"));
    // 300 checks, about 30 s, which leaves room for the 10 s delay plus the sync.
    assertTrue(waitFor(() -> {
      try {
        return ActiveRecord.count(Sql.all(GoogleEvent.class).where("subject = ?", "Renamed at Google")) == 1;
      } catch (Exception e) {
        return false;
      }
    }, 300));

    assertTrue(call("removeAccount", new JSONObject().put("accountId", a.getIdAsString())).getBoolean("returnValue"));
  }

  /**
   * Uses 100 checks, about 10 s.
   */
  static boolean waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
    return waitFor(check, 100);
  }

  static boolean waitFor(java.util.function.BooleanSupplier check, int tenths) throws InterruptedException {
    // Stops at the first true or after the given number of sleeps; with tenths = 3 and a condition
    // that stays false, it sleeps 3 times.
    for (int i = 0; i < tenths && !check.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // Checks once more so the result reflects the state after the last sleep.
    return check.getAsBoolean();
  }

  @Test
  public void facebookAccountSyncsFriendsAndEventsAndSignsCategoryCalls() throws Exception {
    JSONObject created = call("createAccount", new JSONObject().put("accountTypeId", typeId("Facebook"))
        .put("username", "sync@facebook.example").put("password", "secret"));
    assertTrue(created.toString(), created.getBoolean("success"));
    // Sorted by remote id so the first friend is always the same one.
    List<FacebookContact> friends = ActiveRecord.find(Sql.all(FacebookContact.class).orderBy("remoteContactId"));
    assertEquals(2, friends.size());
    assertEquals("Carol", friends.get(0).getFirstName());
    assertEquals(1, ActiveRecord.count(Sql.all(FacebookEvent.class)));

    JSONObject params = BusFixture.call(P + "facebook/getFacebookParams", new JSONObject().put("method", "friends.get").toString());
    assertEquals("friends.get", params.getString("method"));
    // Only the length of the signature is checked, not its value.
    assertEquals(32, params.getString("sig").length());
    JSONObject url = BusFixture.call(P + "facebook/buildFacebookURL", new JSONObject().put("method", "friends.get").toString());
    // Fetches the built URL from the local server and compares the whole body as UTF-8 text.
    assertEquals("[2001,2002]", new String(new java.net.URL(url.getString("url")).openStream().readAllBytes(), "UTF-8"));
  }

  /** A friend's current location and hometown become its addresses; a later read of the friend replaces them. */
  @Test
  public void facebookFriendLocationsAreKeptAsItsAddresses() throws Exception {
    FacebookContact erin = readFriend("<current_location><city>Palo Alto</city><state>CA</state><country>United States</country>"
        + "<zip>94303</zip></current_location><hometown_location><city>Austin</city><state>TX</state></hometown_location>");
    try {
      // Saved first, so reload finds the contact in storage.
      erin.save();
      List<Location> addresses = ActiveRecord.reload(erin).getPhysicalAddresses().getAll();
      assertEquals(2, addresses.size());
      assertEquals("Palo Alto", addresses.get(0).getCity());
      assertEquals("94303", addresses.get(0).getZipCode());
      assertEquals("Austin", addresses.get(1).getCity());
      // The current location comes first, and the hometown gets its own label.
      assertEquals("Hometown", addresses.get(1).getCustomLabel());

      erin = readFriend("<current_location><city>San Jose</city></current_location>");
      // This second read is not saved here, yet the stored contact already shows only the new
      // address.
      addresses = ActiveRecord.reload(erin).getPhysicalAddresses().getAll();
      assertEquals(1, addresses.size());
      assertEquals("San Jose", addresses.get(0).getCity());
    } finally {
      // Deletes the contact that was parsed last.
      erin.delete();
    }
  }

  static FacebookContact readFriend(String locations) throws Exception {
    FacebookFriendParser friends = new FacebookFriendParser();
    SAXParser parser = new SAXParser();
    parser.setSAXHandler(friends);
    // Wraps the given location XML in a minimal response holding one user, with a fixed uid and
    // first name, so both reads refer to the same friend.
    parser.parse(new ByteArrayInputStream(("<fql_query_response><user><uid>2901</uid><first_name>Erin</first_name>" + locations
        + "</user></fql_query_response>").getBytes("UTF-8")));
    return friends.getResults().get(0);
  }
}
