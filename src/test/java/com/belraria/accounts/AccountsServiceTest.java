package com.belraria.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.hub.Hub;

public class AccountsServiceTest {

  static final String A = "palm://com.belraria.accounts/";
  /** Calls that reached the account types' own services: "method payload". */
  static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

  @BeforeClass
  public static void launch() throws Exception {
    // The reply is returnValue true for every method except "refuse"; for example, "remove"
    // answers true and "refuse" answers false.
    Hub.STAND_INS.put("com.belraria.acctest", (category, method, payload) -> {
      calls.add(method + " " + payload);
      return "{\"returnValue\":" + !method.equals("refuse") + "}";
    });
    BusFixture.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");
    // two types on one domain, as accounts.xml lists them (e.g. Google and Gmail)
    type("Test Sync", "CONTACTS", "luna://com.belraria.acctest/createSync", "luna://com.belraria.acctest/remove");
    type("Test Mail", "EMAIL", "luna://com.belraria.acctest/createMail", "luna://com.belraria.acctest/refuse");
  }

  /**
   * Builds and saves an AccountType on the fixed domain "example" that has one AccountTypeService
   * of the given service type. Because both types share the domain, an account of one type can
   * lead to setup calls on the other.
   */
  static void type(String name, String service, String setup, String delete) throws Exception {
    AccountType t = new AccountType();
    t.setDisplayName(name);
    t.setDomain("example");
    t.setAccountClass(Account.class);
    t.setLunaSetupServiceMethod(setup);
    t.setAccountDeleteMethod(delete);
    t.setIcons("{}");
    AccountTypeService s = new AccountTypeService();
    s.setServiceType(service);
    t.services.push(s);
    t.save();
  }

  /**
   * Waits up to 8 seconds for each queued entry and drops entries of other methods. It returns the
   * payload after "method ", so "createMail {...}" yields "{...}". It returns null once the queue
   * stays empty for 8 seconds.
   */
  static String next(String method) throws InterruptedException {
    for (String s = calls.poll(8, TimeUnit.SECONDS); s != null; s = calls.poll(8, TimeUnit.SECONDS)) {
      if (s.startsWith(method + " ")) {
        return s.substring(method.length() + 1);
      }
    }
    return null;
  }

  @Test
  public void listsAccountsOfAServiceAndSetsUpTheRelatedOnes() throws Exception {
    Account a = AccountManager.findOrCreateAccount("example", "CONTACTS", " Bob@Example.com", "stored");
    assertNotNull(a);

    // Other tests may have added accounts to the list, so the account is found by matching its id.
    JSONArray list = BusFixture.call(A + "getAllAccountsForService", "{\"service\":\"CONTACTS\"}").getJSONArray("list");
    JSONObject found = null;
    for (int i = 0; i < list.length(); i++) {
      if (list.getJSONObject(i).getLong("accountId") == a.getId()) {
        found = list.getJSONObject(i);
      }
    }
    assertNotNull(found);
    assertEquals("bob@example.com", found.getString("login"));
    assertEquals("example", found.getString("domain"));

    // Setting up related accounts for the CONTACTS account reaches the EMAIL type on the same
    // domain. That type's createMail gets the account's login, the given password and its
    // credentials id.
    JSONObject r = BusFixture.call(A + "setupRelatedAccounts",
        new JSONObject().put("acctId", a.getIdAsString()).put("serviceType", "CONTACTS").put("password", "given").toString());
    assertTrue(r.getBoolean("returnValue"));
    JSONObject setup = new JSONObject(next("createMail"));
    assertEquals("bob@example.com", setup.getString("username"));
    assertEquals("given", setup.getString("password"));
    assertEquals(a.getCredentials().getId(), setup.getLong("credentialsId"));
  }

  @Test
  public void deleteAskTheTypesDeleteMethodFirst() throws Exception {
    Account kept = AccountManager.findOrCreateAccount("example", "EMAIL", "kate@example.com", "pw");
    Account gone = AccountManager.findOrCreateAccount("example", "CONTACTS", "kate@example.com", "pw");

    // The CONTACTS type's delete method is "remove", which answers true, so the account row is
    // gone afterwards.
    assertTrue(BusFixture.call(A + "deleteAccount", "{\"accountId\":\"" + gone.getId() + "\"}").getBoolean("returnValue"));
    assertEquals(gone.getIdAsString(), new JSONObject(next("remove")).getString("accountId"));
    assertNull(ActiveRecord.findFirst(Sql.all(Account.class).where("id = ?", gone.getId())));

    // the mail type's delete method says no: the account stays
    JSONObject r = BusFixture.call(A + "deleteAccount", "{\"accountId\":\"" + kept.getId() + "\",\"service\":\"EMAIL\"}");
    // "refuse" answers false, so deleteAccount fails and the account stays, not marked as being
    // removed.
    assertFalse(r.getBoolean("returnValue"));
    assertNotNull(next("refuse"));
    Account still = ActiveRecord.findById(Account.class, kept.getId());
    assertNotNull(still);
    assertFalse(still.isBeingRemoved());

    // Deleting an id that was already removed returns ERROR_ACCOUNT_NOT_FOUND as errorCode.
    assertEquals(AccountsService.ERROR_ACCOUNT_NOT_FOUND,
        BusFixture.call(A + "deleteAccount", "{\"accountId\":\"" + gone.getId() + "\"}").getString("errorCode"));
  }

  @Test
  public void syncStatusReachesSubscribers() throws Exception {
    // The subscription's first reply carries subscribed. A later notify call without subscribe is
    // relayed to the subscriber with the same accountTag, syncing and dataType.
    HubClient.Call sub = BusFixture.client().call(A + "notifyAccountSyncStatus", "{\"subscribe\":true}");
    assertTrue(sub.nextJSON(BusFixture.WAIT).getBoolean("subscribed"));
    assertTrue(BusFixture.call(A + "notifyAccountSyncStatus",
        "{\"accountTag\":\"defaultAppId*example*bob\",\"syncing\":true,\"dataType\":\"CONTACTS\"}").getBoolean("returnValue"));
    JSONObject status = sub.nextJSON(BusFixture.WAIT);
    assertEquals("defaultAppId*example*bob", status.getString("accountTag"));
    assertTrue(status.getBoolean("syncing"));
    assertEquals("CONTACTS", status.getString("dataType"));
    sub.cancel();
  }

  @Test
  public void localAccountTakesTheName() throws Exception {
    // Exactly one local account must exist, and it takes the new name.
    assertTrue(BusFixture.call(A + "setLocalAccountName", "{\"name\":\"Ann Lee\"}").getBoolean("returnValue"));
    List<Account> locals = ActiveRecord.find(Sql.all(Account.class).where("accountDomain = ?", "local"));
    assertEquals(1, locals.size());
    assertEquals("Ann Lee", locals.get(0).name);
  }
}
