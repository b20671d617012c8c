/*
 * Before any test runs, this starts the account server and the backup server in process, points
 * the JVM trust store and the backup URL at them, launches the five services a wipe touches, and
 * creates an account. Tests run in name order because each wipe adds to a count that is never
 * reset: a leaves it at 0, b raises it to 1 and c to 2. message builds each push from the live
 * account token, and awaitWipes polls the count.
 */
package com.belraria.devicewipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.accountserver.AccountServer;
import stubs.backup.BackupServer;
import stubs.hub.BusFixture;
import stubs.hub.Hub;
import stubs.hub.StorageStandIn;

/**
 * Remote wipe through the hub: the wipe message is checked against the device id and the account
 * token, verified with the account server stand-in, and ends in storage erase/Wipe (recorded by
 * the hub's storage stand-in); with "BK" the backup runs first (backup server stand-in).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceWipeServiceTest {

  static final String W = "palm://com.belraria.devicewipe/";
  static final String A = "palm://com.belraria.accountservices/";
  static final String EMAIL = "wes@example.com";
  static final String DEVICE_ID = "IMEI:356938035643809";
  static BackupServer backup;

  @BeforeClass
  public static void launch() throws Exception {
    // The account server is given a keystore in a fresh temporary folder, and that same file then
    // becomes the JVM trust store.
    File keystore = new File(Files.createTempDirectory("accountserver").toFile(), "accountserver.p12");
    new AccountServer(AccountServer.DEFAULT_PORT, keystore).start();
    System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", AccountServer.PASSWORD);
    // Port 0 lets the backup server take a free port, which getPort reads back for the URL.
    backup = new BackupServer(0).start();
    System.setProperty("backupserver.url", "http://127.0.0.1:" + backup.getPort() + "/");
    BusFixture.launch("com.belraria.deviceprofile", "com.belraria.deviceprofile.DeviceProfileService");
    BusFixture.launch("com.belraria.accountservices", "com.belraria.accountservices.NovaAccountService");
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
    BusFixture.launch("com.belraria.backup", "com.belraria.backup.BackupService");
    BusFixture.launch("com.belraria.devicewipe", "com.belraria.devicewipe.DeviceWipeService");
    // The account is created after the email check, and it must succeed because every message
    // needs this account's token.
    BusFixture.call(A + "isEmailAvailable", new JSONObject().put("email", EMAIL).toString());
    JSONObject r = BusFixture.call(A + "createNovaAccount", new JSONObject().put("email", EMAIL).put("firstName", "Wes")
        .put("lastName", "Ray").put("language", "en").put("country", "us").put("password", "secret").toString());
    assertTrue(r.toString(), r.getBoolean("returnValue"));
  }

  static int wipes() {
    // Counts the wipes recorded so far by the storage entry in Hub.STAND_INS.
    return ((StorageStandIn) Hub.STAND_INS.get("com.belraria.storage")).wipes().size();
  }

  /** The wipe message as the server pushes it: Base64 of "x|DW|<token>|<device id>|<extended>". */
  static String message(String deviceId, String extended) throws Exception {
    String token = BusFixture.call(A + "getAccountToken", "{}").getString("token");
    // The first field is 1 and the command is DW. extended is NO for a plain wipe or BK for a
    // backup first. The UTF-8 bytes are Base64-encoded as one string.
    return Base64.getEncoder().encodeToString(("1|DW|" + token + "|" + deviceId + "|" + extended).getBytes("UTF-8"));
  }

  /** Waits until the number of wipes reaches n. */
  static void awaitWipes(int n) throws Exception {
    // Polls up to 100 times at 200 ms, about 20 seconds, stopping early once n is reached. The
    // final assertEquals also fails if the count goes past n.
    for (int i = 0; i < 100 && wipes() < n; i++) {
      Thread.sleep(200);
    }
    assertEquals(n, wipes());
  }

  @Test
  public void a_anotherDevicesMessageDoesNotWipe() throws Exception {
    // A message for another device id still returns success, so the only sign that it was ignored
    // is the count staying at 0 after three seconds.
    JSONObject payload = new JSONObject().put("payload", message("IMEI:111111111111111", "NO"));
    assertTrue(BusFixture.call(W + "handleWapMessage", payload.toString()).getBoolean("returnValue"));
    Thread.sleep(3000);
    assertEquals(0, wipes());
  }

  @Test
  public void b_aPushedMessageForThisDeviceIsVerifiedAndWipes() throws Exception {
    // The pubsub call is sent without waiting for its reply, and the outcome is judged only by the
    // wipe count.
    BusFixture.client().call(W + "handlePubsubMessage", new JSONObject().put("item", message(DEVICE_ID, "NO")).toString());
    awaitWipes(1);
  }

  @Test
  public void c_withBKTheBackupRunsBeforeTheWipe() throws Exception {
    JSONObject payload = new JSONObject().put("payload", message(DEVICE_ID, "BK"));
    assertTrue(BusFixture.call(W + "handleWapMessage", payload.toString()).getBoolean("returnValue"));
    awaitWipes(2);
    // BK must have left backup files for the account on the backup server by the time the second
    // wipe is seen.
    assertTrue(backup.fileKeys(EMAIL).size() > 0);
  }
}
