package com.belraria.accountservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.data.carriernetworksettings.CarrierFixture;

import stubs.accountserver.AccountServer;
import stubs.hub.BusFixture;
import stubs.hub.Hub;
import stubs.hub.PubsubStandIn;

/**
 * The account services' jobs against the account server stand-in (HTTPS on port 7490, as the
 * shipped accountservices.properties names it), with the device profile service launched.
 */
public class NovaAccountServiceTest {

  static final String S = "palm://com.belraria.accountservices/";
  /**
   * The server treats this id as the signed-up device: isDeviceInUse answers false for it and true
   * for any other id such as "IMEI:1".
   */
  static final String DEVICE_ID = "IMEI:356938035643809";
  /**
   * Kept in a static field so that tests can poll server.record for what the server was sent.
   */
  static AccountServer server;

  @BeforeClass
  public static void launch() throws Exception {
    File keystore = new File(Files.createTempDirectory("accountserver").toFile(), "accountserver.p12");
    server = new AccountServer(AccountServer.DEFAULT_PORT, keystore).start();
    System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", AccountServer.PASSWORD);
    // the device profile is read once the carrier settings are there (else it is read anew, NDU id too, each time)
    CarrierFixture.start();
    BusFixture.launch("com.belraria.deviceprofile", "com.belraria.deviceprofile.DeviceProfileService");
    BusFixture.launch("com.belraria.accountservices", "com.belraria.accountservices.NovaAccountService");
  }

  static JSONObject call(String method, JSONObject payload) throws Exception {
    return BusFixture.call(S + method, payload.toString());
  }

  /** First use: the location server says the email is free, then the account is made. */
  static void signUp(String email, String password) throws Exception {
    assertTrue(call("isEmailAvailable", new JSONObject().put("email", email)).getBoolean("isEmailAvailable"));
    JSONObject r = call("createNovaAccount", new JSONObject().put("email", email).put("firstName", "Ann").put("lastName", "Lee")
        .put("language", "en").put("country", "us").put("password", password).put("questionId", "2").put("response", "Lisbon"));
    assertTrue(r.toString(), r.getBoolean("returnValue"));
    // The token's alias equals the new email, which shows that the service now holds this
    // account's token.
    assertEquals(email, call("getAccountToken", new JSONObject()).getString("accountAlias"));
  }

  /** Waits until an entry of the list holds part. */
  static boolean seen(Callable<List<String>> list, String part) throws Exception {
    // Re-reads the list every 100 ms until WAIT milliseconds have passed, returning true on the
    // first entry that contains part and false on timeout.
    for (long end = System.currentTimeMillis() + BusFixture.WAIT; System.currentTimeMillis() < end; Thread.sleep(100)) {
      for (String s : list.call()) {
        if (s.contains(part)) {
          return true;
        }
      }
    }
    return false;
  }

  /** A push from the server: {item:"{message:'<message>'}"}; it answers nothing. */
  static void push(JSONObject message) throws Exception {
    // The message is carried as a JSON string inside item, which is itself sent as a string. A
    // statusUpdate push thus becomes {"item":"{\"message\":\"{\\\"action\\\":...}\"}"}.
    String item = new JSONObject().put("message", message.toString()).toString();
    // A push answers nothing, so the call is made without waiting for a reply.
    BusFixture.client().call(S + "processMessage", new JSONObject().put("item", item).toString());
  }

  static String nduId() throws Exception {
    return BusFixture.call("palm://com.belraria.deviceprofile/getNduId", "{}").getString("nduId");
  }

  @Test
  public void serverUrlAndPreferencesComeFromTheLocationAndAccountServers() throws Exception {
    signUp("ann@example.com", "secret1");
    assertEquals("https://127.0.0.1:7490/palmcsext/services/deviceJ/",
        call("getServerUrl", new JSONObject()).getString("serverUrl"));
    JSONArray prefs = call("getPreferences", new JSONObject().put("appName", "ACCT_SRV")).getJSONArray("parameterInfos");
    // Index 1 is read because VPHONE is expected as the second entry of the ACCT_SRV preferences.
    assertEquals("VPHONE", prefs.getJSONObject(1).getString("key"));
  }

  @Test
  public void signInChecksThePasswordAndTheDevice() throws Exception {
    signUp("bob@example.com", "secret2");
    // The token issued at sign-up is kept, so that signing in again can be shown to replace it.
    String first = call("getAccountToken", new JSONObject()).getString("token");
    JSONObject user = new JSONObject().put("email", "bob@example.com").put("deviceId", DEVICE_ID);
    // put overwrites password in the same object, so the same email and device are checked with
    // the right and then a wrong password.
    assertTrue(call("isUserValid", user.put("password", "secret2")).getBoolean("isValid"));
    assertFalse(call("isUserValid", user.put("password", "wrong")).getBoolean("isValid"));
    JSONObject device = new JSONObject().put("email", "bob@example.com").put("deviceModel", "castle");
    assertFalse(call("isDeviceInUse", device.put("deviceId", DEVICE_ID)).getBoolean("isDeviceInUse"));
    assertTrue(call("isDeviceInUse", device.put("deviceId", "IMEI:1")).getBoolean("isDeviceInUse"));

    JSONObject login = new JSONObject().put("email", "bob@example.com").put("application", "firstuse");
    // A wrong password gives errorCode PAMS1001; this code is used for every rejected credential
    // in these tests.
    assertEquals("PAMS1001", call("authenticateAccount", login.put("password", "wrong")).getString("errorCode"));
    assertTrue(call("authenticateAccount", login.put("password", "secret2")).getBoolean("returnValue"));
    JSONObject token = call("getAccountToken", new JSONObject());
    assertEquals("Active", token.getString("accountState"));
    // After a successful sign-in the token is Active and differs from the one issued at sign-up.
    assertFalse(first.equals(token.getString("token")));
  }

  @Test
  public void accountInfoAndPasswordAreChangedOnTheServer() throws Exception {
    signUp("cat@example.com", "secret3");
    assertEquals("Lee", call("getAccountInfo", new JSONObject()).getString("lastName"));
    JSONObject update = new JSONObject().put("firstName", "Cat").put("lastName", "Ray").put("email", "cat@example.com")
        .put("languageCode", "en").put("countryCode", "us").put("password", "secret3");
    // The update's reply is not checked; the following getAccountInfo shows whether the new last
    // name reached the server.
    call("updateAccountInfo", update);
    assertEquals("Ray", call("getAccountInfo", new JSONObject()).getString("lastName"));

    JSONObject change = new JSONObject().put("newPassword", "secret4");
    // oldPassword is overwritten in the same object, so the wrong old password is tried first and
    // then the right one.
    assertEquals("PAMS1001", call("changeAccountPassword", change.put("oldPassword", "wrong")).getString("errorCode"));
    assertTrue(call("changeAccountPassword", change.put("oldPassword", "secret3")).getBoolean("returnValue"));
    assertTrue(call("isUserValid", new JSONObject().put("email", "cat@example.com").put("password", "secret4")
        .put("deviceId", DEVICE_ID)).getBoolean("isValid"));
  }

  @Test
  public void pushedStatusUpdateReachesTheToken() throws Exception {
    signUp("dan@example.com", "secret5");
    // a push answers nothing: the next call is handled after it
    push(new JSONObject().put("action", "statusUpdate").put("status", "Suspended"));
    assertEquals("Suspended", call("getAccountToken", new JSONObject()).getString("accountState"));
  }

  @Test
  public void emailChangeMovesTheSignInAndMailsGoToTheAccount() throws Exception {
    signUp("eve@example.com", "secret6");
    // After the email change, both signing in and a password reset with the old email fail with
    // PAMS1001, while the new email works for both.
    assertTrue(call("changeEmail", new JSONObject().put("email", "eve.stone@example.com")).getBoolean("returnValue"));
    JSONObject login = new JSONObject().put("email", "eve@example.com").put("password", "secret6").put("application", "firstuse");
    assertEquals("PAMS1001", call("authenticateAccount", login).getString("errorCode"));
    assertTrue(call("authenticateAccount", login.put("email", "eve.stone@example.com")).getBoolean("returnValue"));
    JSONObject reset = new JSONObject().put("email", "eve@example.com");
    assertEquals("PAMS1001", call("requestPasswordResetEmail", reset).getString("errorCode"));
    assertTrue(call("requestPasswordResetEmail", reset.put("email", "eve.stone@example.com")).getBoolean("returnValue"));
    // Resending the verification mail needs no email in the payload; it acts on the current
    // account.
    assertTrue(call("requestResendVerificationEmail", new JSONObject()).getBoolean("returnValue"));
  }

  @Test
  public void theRightChallengeAnswerSignsInToSetANewPassword() throws Exception {
    signUp("fay@example.com", "secret7");
    JSONArray all = call("getAllSecurityQuestions", new JSONObject().put("locale", "en_US")).getJSONArray("challengeQuestions");
    JSONObject mine = call("getAccountSecurityQuestion", new JSONObject().put("email", "fay@example.com").put("locale", "en_US"));
    // signUp chose questionId "2", and the account's question must equal entry 1 of the full en_US
    // list.
    assertEquals(all.getJSONObject(1).getString("question"), mine.getString("question"));
    JSONObject answer = new JSONObject().put("email", "fay@example.com").put("questionId", mine.getString("id"));
    assertEquals("PAMS1001", call("authenticateAccountFromSecurityQuestion", answer.put("response", "Porto")).getString("errorCode"));
    // Only the answer given at signUp ("Lisbon") yields an idToken. With isResetPassword, that
    // token lets changePassword set secret8 without the old password.
    String idToken = call("authenticateAccountFromSecurityQuestion", answer.put("response", "Lisbon")).getString("idToken");
    JSONObject change = new JSONObject().put("idToken", idToken).put("newPassword", "secret8").put("isResetPassword", true);
    assertTrue(call("changePassword", change).getBoolean("returnValue"));
    assertTrue(call("isUserValid", new JSONObject().put("email", "fay@example.com").put("password", "secret8")
        .put("deviceId", DEVICE_ID)).getBoolean("isValid"));
  }

  @Test
  public void xmppMessageGoesThroughTheServer() throws Exception {
    signUp("gus@example.com", "secret9");
    // The method name is spelled "sendXmppMesage", and the call must be sent under exactly that
    // name.
    assertTrue(call("sendXmppMesage", new JSONObject().put("message", "hello").put("target", "gus.example.com")
        .put("consumer", "com.belraria.app.test")).getBoolean("returnValue"));
  }

  @Test
  public void appDeletionsAndDownloadsAreReportedToTheServer() throws Exception {
    signUp("hal@example.com", "secret10");
    // These notifications are not awaited; the test polls the server's record for "appDeleted by"
    // and "processDownload by" followed by the signed-up email.
    BusFixture.client().call(S + "_applicationChange", new JSONObject().put("statusChange", "REMOVED").put("cause", "USER")
        .put("appId", "com.example.notes").put("version", "1.0").toString());
    BusFixture.client().call(S + "_applicationChange", new JSONObject().put("details",
        new JSONObject().put("state", "IPK DOWNLOAD COMPLETE").put("catalogId", 4711)).toString());
    assertTrue(seen(server::record, "appDeleted by hal@example.com"));
    assertTrue(seen(server::record, "processDownload by hal@example.com"));
  }

  @Test
  public void deactivatePushForThisDeviceEndsTheToken() throws Exception {
    signUp("ida@example.com", "secret11");
    String token = call("getAccountToken", new JSONObject()).getString("token");
    // The push carries this device's NDU id and the current token. It is not awaited, so the token
    // state is polled until it reads Invalid.
    push(new JSONObject().put("action", "deactivate").put("nduId", nduId()).put("token", token));
    // The single state is wrapped in a one-entry list on each poll so that seen can re-read it.
    assertTrue(seen(() -> List.of(call("getAccountToken", new JSONObject()).getString("accountState")), "Invalid"));
  }

  @Test
  public void accountDeviceAndWipeNodesAreRegisteredForPushes() throws Exception {
    signUp("jo@example.com", "secret12");
    PubsubStandIn pubsub = (PubsubStandIn) Hub.STAND_INS.get("com.belraria.pubsubservice");
    assertTrue(seen(pubsub::registrations, "/jo.example.com/" + nduId() + "/com/belraria/device"));
    // The device wipe service is launched only here, and its node is expected to be registered
    // after it starts.
    BusFixture.launch("com.belraria.devicewipe", "com.belraria.devicewipe.DeviceWipeService");
    assertTrue(seen(pubsub::registrations, "/jo.example.com/" + nduId() + "/com/belraria/devicewipe"));
  }
}
