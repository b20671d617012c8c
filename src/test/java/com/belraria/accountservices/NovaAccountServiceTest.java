package com.belraria.accountservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.accountserver.AccountServer;
import stubs.hub.BusFixture;

/**
 * The account services' jobs against the account server stand-in (HTTPS on port 7490, as the
 * shipped accountservices.properties names it), with the device profile service launched.
 */
public class NovaAccountServiceTest {

  static final String S = "palm://com.belraria.accountservices/";
  static final String DEVICE_ID = "IMEI:356938035643809";

  @BeforeClass
  public static void launch() throws Exception {
    File keystore = new File(Files.createTempDirectory("accountserver").toFile(), "accountserver.p12");
    new AccountServer(AccountServer.DEFAULT_PORT, keystore).start();
    System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", AccountServer.PASSWORD);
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
        .put("language", "en").put("country", "us").put("password", password));
    assertTrue(r.toString(), r.getBoolean("returnValue"));
    assertEquals(email, call("getAccountToken", new JSONObject()).getString("accountAlias"));
  }

  @Test
  public void serverUrlAndPreferencesComeFromTheLocationAndAccountServers() throws Exception {
    signUp("ann@example.com", "secret1");
    assertEquals("https://127.0.0.1:7490/palmcsext/services/deviceJ/",
        call("getServerUrl", new JSONObject()).getString("serverUrl"));
    JSONArray prefs = call("getPreferences", new JSONObject().put("appName", "ACCT_SRV")).getJSONArray("parameterInfos");
    assertEquals("VPHONE", prefs.getJSONObject(1).getString("key"));
  }

  @Test
  public void signInChecksThePasswordAndTheDevice() throws Exception {
    signUp("bob@example.com", "secret2");
    String first = call("getAccountToken", new JSONObject()).getString("token");
    JSONObject user = new JSONObject().put("email", "bob@example.com").put("deviceId", DEVICE_ID);
    assertTrue(call("isUserValid", user.put("password", "secret2")).getBoolean("isValid"));
    assertFalse(call("isUserValid", user.put("password", "wrong")).getBoolean("isValid"));
    JSONObject device = new JSONObject().put("email", "bob@example.com").put("deviceModel", "castle");
    assertFalse(call("isDeviceInUse", device.put("deviceId", DEVICE_ID)).getBoolean("isDeviceInUse"));
    assertTrue(call("isDeviceInUse", device.put("deviceId", "IMEI:1")).getBoolean("isDeviceInUse"));

    JSONObject login = new JSONObject().put("email", "bob@example.com").put("application", "firstuse");
    assertEquals("PAMS1001", call("authenticateAccount", login.put("password", "wrong")).getString("errorCode"));
    assertTrue(call("authenticateAccount", login.put("password", "secret2")).getBoolean("returnValue"));
    JSONObject token = call("getAccountToken", new JSONObject());
    assertEquals("Active", token.getString("accountState"));
    assertFalse(first.equals(token.getString("token")));
  }

  @Test
  public void accountInfoAndPasswordAreChangedOnTheServer() throws Exception {
    signUp("cat@example.com", "secret3");
    assertEquals("Lee", call("getAccountInfo", new JSONObject()).getString("lastName"));
    JSONObject update = new JSONObject().put("firstName", "Cat").put("lastName", "Ray").put("email", "cat@example.com")
        .put("languageCode", "en").put("countryCode", "us").put("password", "secret3");
    call("updateAccountInfo", update);
    assertEquals("Ray", call("getAccountInfo", new JSONObject()).getString("lastName"));

    JSONObject change = new JSONObject().put("newPassword", "secret4");
    assertEquals("PAMS1001", call("changeAccountPassword", change.put("oldPassword", "wrong")).getString("errorCode"));
    assertTrue(call("changeAccountPassword", change.put("oldPassword", "secret3")).getBoolean("returnValue"));
    assertTrue(call("isUserValid", new JSONObject().put("email", "cat@example.com").put("password", "secret4")
        .put("deviceId", DEVICE_ID)).getBoolean("isValid"));
  }

  @Test
  public void pushedStatusUpdateReachesTheToken() throws Exception {
    signUp("dan@example.com", "secret5");
    String message = new JSONObject().put("action", "statusUpdate").put("status", "Suspended").toString();
    String item = new JSONObject().put("message", message).toString();
    // a push answers nothing: the next call is handled after it
    BusFixture.client().call(S + "processMessage", new JSONObject().put("item", item).toString());
    assertEquals("Suspended", call("getAccountToken", new JSONObject()).getString("accountState"));
  }
}
