/*
 * Drives the photos service over the hub bus against a local web server that answers the social
 * REST calls and records uploads. launch starts that server, points system properties at its port,
 * launches the pimsync and photos services, and sets up the social services through
 * FacebookServiceTest. call() sends one method with a JSON payload to the photos service address
 * and returns the next JSON reply. The first test runs login, authentication, credential updates
 * and an upload in order, since each later call needs the account that the successful login
 * stores; the second checks the error codes for an account without an upload service and for an
 * unknown account id.
 */
package com.belraria.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountType;
import com.belraria.facebook.FacebookServiceTest;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.facebook.FacebookStandIn;
import stubs.hub.BusFixture;

/**
 * The photos jobs through the hub: a Facebook account for photo upload, and an upload to the stand-in.
 */
public class PhotoServiceTest {
  /**
   * Prefix of the photos service address; call() appends the method name.
   */
  static final String P = "palm://com.belraria.photos/";
  static FacebookStandIn facebook;

  @BeforeClass
  public static void launch() throws Exception {
    // The constructor is given port 0, and the port actually used is read back with getPort to
    // build the URL.
    facebook = new FacebookStandIn(0, "photos@facebook.example", "secret");
    System.setProperty("facebook.restserver.url", "http://127.0.0.1:" + facebook.getPort() + "/restserver.php");
    System.setProperty("facebook.secret", "belraria-facebook-secret");
    BusFixture.launch("com.belraria.pimsync", "com.belraria.pimsync.PIMSyncService");
    BusFixture.launch("com.belraria.photos", "com.belraria.photos.PhotoService");
    FacebookServiceTest.facebookServices();
  }

  static JSONObject call(String method, JSONObject payload) throws Exception {
    // Takes the next JSON reply, with 20000 as its wait limit.
    return BusFixture.client().call(P + method, payload.toString()).nextJSON(20000);
  }

  @Test
  public void loginThenUploadThroughTheFacebookUploadClass() throws Exception {
    // The type id is read from the stored AccountType row that has this name.
    long typeId = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", "Facebook")).getId();
    JSONObject refused = call("login", new JSONObject().put("accountTypeId", typeId).put("username", "nobody@facebook.example")
        .put("password", "secret"));
    // An unknown username is refused at top level with returnValue false.
    assertFalse(refused.toString(), refused.getBoolean("returnValue"));
    assertEquals("AcctMgr_Bad_Authentication", refused.getString("errorCode"));
    JSONObject ok = call("login", new JSONObject().put("accountTypeId", typeId).put("username", "photos@facebook.example")
        .put("password", "secret"));
    assertTrue(ok.toString(), ok.getBoolean("returnValue"));

    // The account comes from the successful login above; found by its username.
    Account a = ActiveRecord.findFirst(Sql.all(Account.class).where("username = ?", "photos@facebook.example"));
    JSONObject bad = call("authenticateAccount", new JSONObject().put("account", a.getIdAsString()).put("password", "wrong"));
    // authenticateAccount puts its result in a nested "incoming" object, not at the top level as
    // login does.
    assertEquals("AcctMgr_Bad_Authentication", bad.getJSONObject("incoming").getString("errorCode"));
    JSONObject auth = call("authenticateAccount", new JSONObject().put("account", a.getIdAsString()).put("password", "secret"));
    assertEquals("successful", auth.getJSONObject("incoming").getString("status"));
    JSONObject wrong = call("updateAccountCredentials", new JSONObject().put("accountId", a.getIdAsString())
        .put("username", "photos@facebook.example").put("password", "wrong"));
    // optString returns a value even when errorCode is missing, so the assert shows the whole
    // reply instead of throwing.
    assertEquals(wrong.toString(), "AcctMgr_Bad_Authentication", wrong.optString("errorCode"));
    JSONObject update = call("updateAccountCredentials", new JSONObject().put("accountId", a.getIdAsString())
        .put("username", "photos@facebook.example").put("password", "secret"));
    assertTrue(update.toString(), update.getBoolean("returnValue"));

    File photo = File.createTempFile("photo", ".jpg");
    // A few arbitrary bytes are enough, since the test compares them byte for byte and never reads
    // them as an image.
    byte[] data = new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
    Files.write(photo.toPath(), data);
    JSONObject upload = call("upload", new JSONObject().put("accountId", a.getIdAsString()).put("path", photo.getPath()));
    assertTrue(upload.toString(), upload.getBoolean("returnValue"));
    // The server has to have received exactly the bytes of the file, as its first upload.
    assertArrayEquals(data, facebook.uploads().get(0));

    // Points at a path that was never written, so the upload must report false.
    JSONObject missing = call("upload", new JSONObject().put("accountId", a.getIdAsString()).put("path", photo.getPath() + ".gone"));
    assertFalse(missing.getBoolean("returnValue"));
  }

  /** An account without a photo upload service, or no account at all, is answered with an error. */
  @Test
  public void uploadAndCredentialsWithoutServiceOrAccountAnswer() throws Exception {
    Account a = new Account();
    // Only app, domain and name are set, which leaves an account with no photo upload service.
    a.setFromJSONObject(new JSONObject("{\"appID\":\"com.example.photos\",\"accountDomain\":\"example\",\"name\":\"Example\"}"));
    a.save();
    JSONObject upload = call("upload", new JSONObject().put("accountId", a.getIdAsString()).put("path", "/tmp/none.jpg"));
    assertEquals("AcctMgr_No_Setup_Service", upload.getString("errorCode"));
    // An id 1000 past the saved one is meant to match no stored account.
    JSONObject update = call("updateAccountCredentials", new JSONObject().put("accountId", String.valueOf(a.getId() + 1000))
        .put("username", "u").put("password", "p"));
    assertEquals(update.toString(), "AcctMgr_Account_Not_Found", update.getString("errorCode"));
  }
}
