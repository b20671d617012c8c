package com.belraria.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.TextIpcClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.til.TilFixture;

/** The rules the telephony jobs rest on: the main thread's queues, its unknown-command answer, the TIL link and reply line. */
public class TelephonyRulesTest {

  @BeforeClass
  public static void launch() throws Exception {
    TilFixture.startTelephony();
  }

  /** Records what the server answers or notifies on it, as "name json". */
  static class Recorder extends ServiceMessage {
    /**
     * Prefixes every recorded entry, so tests can tell which recorder an entry came from.
     */
    final String name;
    final List<String> seen;

    Recorder(String name, List<String> seen) {
      this.name = name;
      this.seen = seen;
      // The time suffix keeps ids apart for recorders sharing a name.
      setId(name + System.nanoTime());
    }

    @Override
    public boolean respond(String json) {
      // Replies arrive on the server's threads. The list's own monitor guards it, and notifyAll
      // wakes await.
      synchronized (seen) {
        seen.add(name + " " + json);
        seen.notifyAll();
      }
      return true;
    }
  }

  private static List<String> await(List<String> seen, int count) throws InterruptedException {
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    synchronized (seen) {
      // Waits for count entries or until WAIT runs out. It returns a copy, which is shorter on
      // timeout.
      while (seen.size() < count && System.currentTimeMillis() < end) {
        seen.wait(100);
      }
      return new ArrayList<String>(seen);
    }
  }

  /**
   * Queued together, a low-priority TIL notification and two bus requests; while the first request
   * is handled a high-priority notification arrives. It is taken before the second request, and
   * the low one waits for both.
   */
  @Test
  public void queuesDrainByPriority() throws Exception {
    final TelephonyServer server = TelephonyServer.getInstance();
    List<String> seen = new ArrayList<String>();
    server.getLbusNotifier().subscribe("signal", new Recorder("signal", seen));
    server.getLbusNotifier().subscribe("power", new Recorder("power", seen));
    Recorder first = new Recorder("first", seen) {
      @Override
      public boolean respond(String json) {
        // The high-priority notification is queued while the first request is being answered.
        server.enqueueTilMessage(new TILMessage("tel.flightmodenotification", "disabled"), false);
        return super.respond(json);
      }
    };
    // the main thread takes messages under the server's lock: all three are queued before it looks
    synchronized (server) {
      server.enqueueTilMessage(new TILMessage("tel.signalstrengthnotification", "3"), false);
      server.enqueueLbusMessage(new LunaBusMessage("versionQuery", first));
      server.enqueueLbusMessage(new LunaBusMessage("versionQuery", new Recorder("second", seen)));
    }
    List<String> order = new ArrayList<String>();
    // One entry per request plus the power and signal events; names are kept in first-seen order.
    for (String s : await(seen, 4)) {
      String name = s.substring(0, s.indexOf(' '));
      if (!order.contains(name)) {
        order.add(name);
      }
    }
    // The high-priority power event comes before the second request, and the low signal event
    // comes after both requests.
    assertEquals("[first, power, second, signal]", order.toString());
  }

  /**
   * A command the main thread cannot resolve gets errorCode 99. Bus methods TelephonyServer lacks
   * never get here (MessageThread answers them), and each of its handlers queues a name the
   * Resolver has; so only a queued command without a Resolver entry takes this path.
   */
  @Test
  public void unresolvedCommandAnswers99() throws Exception {
    List<String> seen = new ArrayList<String>();
    TelephonyServer.getInstance().enqueueLbusMessage(new LunaBusMessage("noSuchCommand", new Recorder("reply", seen)));
    // substring(6) drops the "reply " prefix (5 letters and a space) to leave the JSON.
    JSONObject reply = new JSONObject(await(seen, 1).get(0).substring(6));
    assertEquals(false, reply.getBoolean("returnValue"));
    assertEquals(99, reply.getInt("errorCode"));
    assertEquals("Unknown method", reply.getString("errorText"));
  }

  /** A TIL that is not up yet (its connect throws for the first second) is waited for. */
  @Test
  public void ipcInitWaitsForALateTil() {
    // connect fails for the first second, so ipcInit has to keep retrying for at least that long.
    final long up = System.currentTimeMillis() + 1000;
    // One client serves as both the command and the notification link.
    PalmIPCHandling_DbusIPC ipc = new PalmIPCHandling_DbusIPC(null);
    ipc.ipcCmdSend = ipc.ipcNotification = new TextIpcClient() {
      @Override
      public boolean connectService(String serviceName) throws IOException {
        if (System.currentTimeMillis() < up) {
          throw new IOException("connection refused");
        }
        return true;
      }
    };
    assertTrue(ipc.ipcInit());
  }

  /** A TIL line splits on unescaped spaces; "_" is null and "\"\"" is an empty string. */
  @Test
  public void tilReplyLineTokens() {
    // "\\ " in the source is a backslash and a space, so the space is kept inside the token.
    String[] t = new TextIpcClient().getArgs("tel.gethomenetworkname success a Stand-in\\ Mobile _ \"\"");
    assertArrayEquals(new String[] { "tel.gethomenetworkname", "success", "a", "Stand-in Mobile", null, "" }, t);
  }
}
