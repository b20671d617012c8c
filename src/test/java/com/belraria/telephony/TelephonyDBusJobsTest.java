package com.belraria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.freedesktop.minidbus.DBusDaemonFixture;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.til.TilStandIn;

/**
 * Telephony on TextIpcClient's D-Bus path (the switch /etc/.pmipc-dbus, made only while telephony
 * starts, since the clients read it when built): a private dbus-daemon and a TIL stand-in that
 * serves D-Bus only, so no reply can come by the socket path. Needs a JVM of its own (telephony is
 * launched once per JVM).
 */
public class TelephonyDBusJobsTest {
  private static final String T = "luna://com.belraria.telephony/";
  private static final File SWITCH = new File("/etc/.pmipc-dbus");
  private static TilStandIn til;

  @BeforeClass
  public static void launch() throws Exception {
    DBusDaemonFixture.start();
    BusFixture.start();
    // Paths are resolved from basedir when it is set, otherwise from the working folder.
    File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
    File props = new File(base, "034_telephony/conf/telephony.properties");
    // The properties file is copied only when the project holds one; otherwise the copy already in
    // place is used.
    if (props.exists()) {
      Files.copy(props.toPath(), new File("/tmp/telephony.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    til = new TilStandIn();
    til.startDBus();
    // made is false when the switch already existed; the file is then left in place afterwards.
    boolean made = SWITCH.createNewFile();
    try {
      BusFixture.launch("com.belraria.telephony", "com.belraria.telephony.TelephonyServer");
      // Network registration shows that telephony's requests reach the TIL over D-Bus.
      waitRegistered(true);
    } finally {
      // Only clients built while telephony starts read the switch, so it is removed once launch
      // returns.
      if (made) {
        SWITCH.delete();
      }
    }
  }

  private static void waitRegistered(boolean registered) throws Exception {
    // Polls every 200 ms until WAIT runs out; a null reply (none within WAIT) counts as not
    // reached.
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (System.currentTimeMillis() < end) {
      JSONObject ready = call("isTelephonyReady", "{}");
      if (ready != null && ready.getJSONObject("extended").optBoolean("networkRegistered") == registered) {
        return;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("telephony did not get networkRegistered " + registered + " over D-Bus");
  }

  /** The TIL leaving the bus is a Disconnect for telephony, its return a Connect that re-inits. */
  @Test
  public void tilRestartOverDBus() throws Exception {
    // Registration must drop to false while the TIL is off the bus and come back once it returns.
    til.stopDBus();
    waitRegistered(false);
    til.startDBus();
    waitRegistered(true);
  }

  private static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(T + method, json);
  }

  @Test
  public void dialOverDBus() throws Exception {
    assertTrue(call("dial", "{\"number\":\"5554321\"}").getBoolean("returnValue"));
    // Gives the dialled call time to appear in the call list.
    Thread.sleep(500);
    assertTrue(call("callsGetAll", "{}").toString().contains("\"number\":\"5554321\""));
    assertTrue(call("hangupAll", "{}").getBoolean("returnValue"));
  }

  /** A forwarding entry without a number comes over D-Bus as the null token "_": no number. */
  @Test
  public void forwardingWithoutNumberOverDBus() throws Exception {
    JSONObject entry = call("forwardQuery", "{\"condition\":\"busy\",\"bearer\":\"voice\"}")
        .getJSONObject("extended").getJSONArray("status").getJSONObject(0);
    assertEquals("", entry.getString("number"));
  }

  @Test
  public void simbookReadOverDBus() throws Exception {
    // the SIM phonebook is ready some time after the network
    String write = "{\"type\":\"adn\",\"index\":7,\"name\":\"Carol\",\"number\":\"5550007\"}";
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    // Retries the write until it succeeds or WAIT runs out; if the write never succeeds, the read
    // below fails.
    while (!call("simbookWrite", write).getBoolean("returnValue") && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    String entries = call("simbookRead", "{\"type\":\"adn\",\"index\":7,\"indexEnd\":7}").toString();
    assertTrue(entries, entries.contains("\"name\":\"Carol\""));
  }
}
