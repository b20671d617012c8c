package stubs.til;

import com.belraria.luna.textipc.TextIpcConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

import stubs.hub.BusFixture;

/**
 * Shared by the telephony and messaging router job tests: one TIL stand-in per test JVM on the
 * ports of palmipcinterfaces.conf (which the working folder must hold, as in the README's run
 * folder), registered on the hub as com.palm.phone; telephony.properties put in place first.
 */
public final class TilFixture {
  private static TilStandIn til;

  private TilFixture() {
  }

  public static synchronized TilStandIn start() throws Exception {
    if (til == null) {
      BusFixture.start();
      File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
      File props = new File(base, "034_telephony/conf/telephony.properties");
      if (props.exists()) {
        Files.copy(props.toPath(), new File("/tmp/telephony.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      til = new TilStandIn();
      til.start(port("phone"), port("phoneN"), 0);
      til.registerOnHub(Integer.getInteger("hub.port"));
    }
    return til;
  }

  private static int port(String group) {
    return Integer.parseInt(TextIpcConfig.getInstance().getIpcInterfacesGroup(group).get("Port"));
  }

  /**
   * Launches telephony on the stand-in, as ServiceBoot does, and waits until it has turned the
   * radio on and registered on the stand-in's network.
   */
  public static synchronized void startTelephony() throws Exception {
    start();
    String t = "luna://com.belraria.telephony/";
    BusFixture.launch("com.belraria.telephony", "com.belraria.telephony.TelephonyServer");
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (System.currentTimeMillis() < end) {
      JSONObject ready = BusFixture.call(t + "isTelephonyReady", "{}");
      if (ready != null && ready.getJSONObject("extended").optBoolean("networkRegistered")) {
        return;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("telephony did not register on the stand-in network");
  }
}
