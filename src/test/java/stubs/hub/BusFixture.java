package stubs.hub;

import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.boot.ConfigRoot;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shared by the job tests: one hub stand-in (free loopback port, set as "hub.port") and one VM
 * launcher per test JVM, hosted mode on; services are launched as ServiceBoot does and are ready
 * (on the bus) when launch returns.
 */
public final class BusFixture {

  /** How long a test waits for a reply, in ms. */
  public static final long WAIT = 10000;

  private static Hub hub;
  private static ServiceLauncher launcher;
  private static HubClient client;
  private static final Set<String> launched = new HashSet<String>();

  private BusFixture() {
  }

  public static synchronized void start() throws Exception {
    if (hub == null) {
      // each test JVM starts on a database of its own (the working folder is shared)
      deleteTree(new File("dbdata"));
      ConfigRoot.setHosted(true);
      // Port 0 takes a free port; the actual port is read back for hub.port and the client.
      hub = new Hub(0).start();
      System.setProperty("hub.port", String.valueOf(hub.getPort()));
      launcher = new ServiceLauncher("com.belraria.vm");
      // As a daemon thread, the launcher does not keep the JVM alive after the tests.
      launcher.setDaemon(true);
      launcher.start();
      client = new HubClient(hub.getPort());
    }
  }

  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }

  /** Launches className as busName (once per JVM) and waits until it has joined the bus. */
  public static synchronized void launch(String busName, String className) throws Exception {
    start();
    // Already launched in this JVM: returns at once without waiting again.
    if (!launched.add(busName)) {
      return;
    }
    // Subscribes to the server status before launching, so the connected event cannot be missed.
    HubClient.Call status = client.call("palm://com.belraria.bus/signal/registerServerStatus",
        new JSONObject().put("serviceName", busName).put("subscribe", true).toString());
    launcher.launch(busName, className);
    try {
      // nextJSON returns null when nothing comes within WAIT, which ends the loop as a failure.
      for (JSONObject s = status.nextJSON(WAIT); s != null; s = status.nextJSON(WAIT)) {
        if (s.optBoolean("connected")) {
          return;
        }
      }
      throw new AssertionError(busName + " did not join the bus");
    } finally {
      status.cancel();
    }
  }

  /** The fixture's own connection to the hub. */
  public static HubClient client() throws Exception {
    start();
    return client;
  }

  /** Calls uri and returns the first reply, or null when none came within WAIT. */
  public static JSONObject call(String uri, String json) throws Exception {
    // Opens a new call on the shared client and reads only its first reply.
    return client().call(uri, json).nextJSON(WAIT);
  }
}
