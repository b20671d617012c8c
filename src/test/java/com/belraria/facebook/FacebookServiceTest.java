/*
 * Tests the Facebook service over the bus against a local FacebookStandIn server that checks
 * credentials, signatures and sessions. launch points the REST server URL and secret system
 * properties at that server, starts the pimsync and facebook services, and makes sure the Facebook
 * account type lists its LOGIN and PHOTO_UPLOAD services. Account creation, URL signing, request
 * parameters and credential updates are then checked in one test, and the lookup of a person from
 * a remote contact id in another.
 */
package com.belraria.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.FacebookContact;
import com.belraria.pimsync.data.FacebookAccount;

import java.net.URL;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.facebook.FacebookStandIn;
import stubs.hub.BusFixture;

/**
 * The facebook jobs through the hub, against the Facebook stand-in.
 */
public class FacebookServiceTest {
  /**
   * Bus URI prefix of the Facebook service.
   */
  static final String F = "palm://com.belraria.facebook/";
  /**
   * Shared server for all tests, created once in launch.
   */
  static FacebookStandIn facebook;

  @BeforeClass
  public static void launch() throws Exception {
    // The server accepts only this username and password pair.
    facebook = new FacebookStandIn(0, "user@facebook.example", "secret");
    // The server's actual port is read back with getPort and built into the REST URL that the
    // service calls.
    System.setProperty("facebook.restserver.url", "http://127.0.0.1:" + facebook.getPort() + "/restserver.php");
    System.setProperty("facebook.secret", "belraria-facebook-secret");
    // pimsync is launched before the Facebook service.
    BusFixture.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
    BusFixture.launch("com.belraria.facebook", "com.belraria.facebook.FacebookService");
    facebookServices();
  }

  /** The Facebook type's login and photo upload services, as accounts.xml lists them. */
  public static void facebookServices() throws Exception {
    // The account manager is set up before the Facebook type is looked up.
    AccountManager.setupAccountManager();
    AccountType t = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", "Facebook"));
    for (String[] s : new String[][] { { "LOGIN", "com.belraria.pimsync.services.FacebookLoginService" },
        { "PHOTO_UPLOAD", "com.belraria.photos.FacebookPhotoUploadService" } }) {
      // A service is added only when the type has none of that serviceType, so repeated calls do
      // not add duplicates.
      if (ActiveRecord.findFirst(t.services.sqlAll().where("serviceType = ?", s[0])) == null) {
        AccountTypeService svc = new AccountTypeService();
        svc.setServiceType(s[0]);
        svc.setServiceClass(s[1]);
        t.services.push(svc);
      }
    }
  }

  /**
   * Uses a fresh bus client and waits up to 20000 ms for the reply.
   */
  static JSONObject call(String method, JSONObject payload) throws Exception {
    return BusFixture.client().call(F + method, payload.toString()).nextJSON(20000);
  }

  @Test
  public void accountIsCreatedAndItsSessionSignsCalls() throws Exception {
    // A wrong password is expected to fail with the errorMessage AcctMgr_Bad_Authentication.
    JSONObject refused = call("createAccount", new JSONObject().put("username", "user@facebook.example").put("password", "wrong"));
    assertFalse(refused.toString(), refused.getBoolean("success"));
    assertEquals("AcctMgr_Bad_Authentication", refused.getString("errorMessage"));

    JSONObject created = call("createAccount", new JSONObject().put("username", "user@facebook.example").put("password", "secret"));
    assertTrue(created.toString(), created.getBoolean("success"));
    // The accountId string from the reply is turned into the store's long id.
    FacebookAccount a = ActiveRecord.findById(FacebookAccount.class, ActiveRecord.getIdAsLong(created.getString("accountId")));
    assertEquals("1000", a.getUserId());

    // the signed URL answers at the stand-in (which checks the signature and the session)
    JSONObject url = call("buildFacebookURL", new JSONObject().put("service", "FEED").put("accountTag", created.getString("accountTag"))
        .put("method", "friends.get").put("params", new JSONObject()));
    // Opens the signed URL directly over HTTP, so the reply depends on the server accepting the
    // signature and the session.
    String friends = new String(new URL(url.getString("url")).openStream().readAllBytes(), "UTF-8");
    assertEquals("[2001,2002]", friends);

    JSONObject params = call("getFacebookParams", new JSONObject().put("service", "FEED").put("accountTag", created.getString("accountTag"))
        .put("method", "friends.get").put("useJSON", true));
    // The session_key is expected to equal the auth token stored on the account.
    assertEquals(a.getAuthToken(), params.getString("session_key"));
    assertEquals("JSON", params.getString("format"));

    JSONObject update = call("updateAccountCredentials", new JSONObject().put("accountId", created.getString("accountId")).put("password", "secret"));
    assertTrue(update.toString(), update.getBoolean("success"));
  }

  @Test
  public void personIdIsFoundFromTheRemoteId() throws Exception {
    FacebookContact c = new FacebookContact();
    c.setRemoteContactId("2999");
    c.setFirstName("Eve");
    c.save();
    // Contacts are post-processed to assign a person, and reload then picks up the personId.
    com.belraria.pim.Contact.postProcess(false);
    c = ActiveRecord.reload(c);
    JSONObject r = call("getPersonIdFromRemoteId", new JSONObject().put("remoteContactId", "2999"));
    assertEquals(c.getPersonId(), r.getLong("personId"));
    // A remote id with no contact is expected to give -1.
    assertEquals(-1L, call("getPersonIdFromRemoteId", new JSONObject().put("remoteContactId", "0")).getLong("personId"));
  }
}
