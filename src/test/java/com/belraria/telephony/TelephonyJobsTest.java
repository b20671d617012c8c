/*
 * Integration tests that drive a running telephony service over the bus and check its JSON
 * replies: returnValue, errorCode, the "extended" payload and subscription events. The service is
 * started once for the class, and every test shares it, so tests that change calls, settings, PINs
 * or phonebook entries either clear the state first with hangupAll or put it back before they end.
 * Some tests script TIL answers with tilAnswers, which swaps the server's IPC handler; they must
 * call unsetMockIpcInstance in a finally block, or later tests would keep getting the scripted
 * replies. Subscription tests read events in the order they arrive and cancel the subscription in
 * finally.
 */
package com.belraria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcClient;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.til.TilFixture;
import stubs.til.TilStandIn;

public class TelephonyJobsTest {
  private static final String T = "luna://com.belraria.telephony/";

  @BeforeClass
  public static void launch() throws Exception {
    // Runs once before any test, so the state the service keeps carries from one test to the next.
    TilFixture.startTelephony();
  }

  private static JSONObject call(String method, String json) throws Exception {
    // Sends the JSON payload to the named method and returns the parsed reply object.
    return BusFixture.call(T + method, json);
  }

  /**
   * Until TelephonyServer.unsetMockIpcInstance(), the TIL answers each command named first in a
   * reply line with that line; other commands go to the stand-in.
   */
  private static void tilAnswers(String... lines) {
    // Keyed by command name; if two lines name the same command, HashMap.put keeps only the later
    // line.
    final Map<String, String[]> replies = new HashMap<String, String[]>();
    for (String line : lines) {
      // The first parsed argument is the command the line answers, and the whole parsed array
      // becomes the reply. For example, "tel.getclir failure" is stored under the key reply[0].
      String[] reply = new TextIpcClient().getArgs(line);
      replies.put(reply[0], reply);
    }
    // The real handler is captured before the swap, so the wrapper can pass every unscripted
    // command on to it.
    final PalmIPCHandler real = TelephonyServer.getIpcInstance();
    // The handler is installed while holding the real handler's monitor, so the swap cannot
    // interleave with other code that synchronizes on that same object.
    synchronized (real) {
      TelephonyServer.setMockIpcInstance(new PalmIPCHandler() {
        public boolean ipcInit() {
          return real.ipcInit();
        }

        public String[] sendSync(String cmd, String... strings) {
          // Only synchronous sends can be scripted. sendAsync, call and callCancel below always go
          // to the real handler.
          return replies.containsKey(cmd) ? replies.get(cmd) : real.sendSync(cmd, strings);
        }

        public String[] sendSync(int timeoutMs, String cmd, String... strings) {
          // A scripted reply is returned at once, and timeoutMs is ignored.
          return replies.containsKey(cmd) ? replies.get(cmd) : real.sendSync(timeoutMs, cmd, strings);
        }

        public boolean sendAsync(String cmd, String... strings) {
          return real.sendAsync(cmd, strings);
        }

        public PalmIpcMessage call(String cmd, String... strings) {
          return real.call(cmd, strings);
        }

        public void callCancel(PalmIpcMessage message) {
          real.callCancel(message);
        }
      });
    }
  }

  @Test
  public void statusAndDeviceInfo() throws Exception {
    assertEquals("354000000000017", call("imeiQuery", "{}").getJSONObject("extended").getString("value"));
    assertEquals("gsm", call("platformQuery", "{}").getJSONObject("extended").getString("platformType"));
    assertEquals("65535", call("activationInfoQuery", "{}").getJSONObject("extended").getString("homenid"));
  }

  @Test
  public void dialListAndHangup() throws Exception {
    assertTrue(call("dial", "{\"number\":\"5551234\"}").getBoolean("returnValue"));
    // Gives the service time to record the dialed call before the call list is read.
    Thread.sleep(500);
    assertTrue(call("callsGetAll", "{}").toString().contains("\"number\":\"5551234\""));
    assertTrue(call("hangupAll", "{}").getBoolean("returnValue"));
  }

  @Test
  public void hangupMmiEndsTheNthCall() throws Exception {
    // Clears calls left by earlier tests so that only the two calls dialed here exist. hangupMMI
    // with id 1 is expected to end 5551111, the first one dialed, and keep 5552222.
    call("hangupAll", "{}");
    call("dial", "{\"number\":\"5551111\"}");
    call("dial", "{\"number\":\"5552222\"}");
    Thread.sleep(500);
    assertTrue(call("hangupMMI", "{\"id\":1}").getBoolean("returnValue"));
    Thread.sleep(500);
    String calls = call("callsGetAll", "{}").toString();
    assertFalse(calls, calls.contains("5551111"));
    assertTrue(calls, calls.contains("5552222"));
    call("hangupAll", "{}");
  }

  /**
   * While a conference forms, "macrocalls" subscribers get macro event snapshots only: the merge of
   * the first call, before the other one has joined, sends none.
   */
  @Test
  public void conferenceSendsMacroEventSnapshots() throws Exception {
    call("hangupAll", "{}");
    // The subscription opens before dialing so that no event from the conference is missed. The
    // first message only confirms the subscription.
    HubClient.Call events = BusFixture.client().call(T + "callsGetAll", "{\"subscribe\":true}");
    try {
      assertTrue(events.nextJSON(BusFixture.WAIT).getBoolean("subscribed"));
      call("dial", "{\"number\":\"5551111\"}");
      call("dial", "{\"number\":\"5552222\"}");
      Thread.sleep(500);
      assertTrue(call("conference", "{}").getBoolean("returnValue"));
      JSONObject macro;
      // Skips every snapshot until the one whose event is "merged".
      do {
        macro = events.nextJSON(BusFixture.WAIT).getJSONObject("macroEventCalls");
      } while (!"merged".equals(macro.getString("event")));
      // Size 2 means both dialed calls are in the active conference.
      assertEquals(2, macro.getJSONObject("conferenceActive").getInt("size"));
    } finally {
      // Cancels the subscription and ends the calls even if an assertion failed, so later tests
      // start with no calls.
      events.cancel();
      call("hangupAll", "{}");
    }
  }

  @Test
  public void modemKeepsNetworkSettings() throws Exception {
    // Tethering is expected to be off in the shared service.
    assertFalse(call("tetheredQuery", "{}").getJSONObject("extended").getBoolean("enabled"));
    assertTrue(call("ratSet", "{\"mode\":\"umts\"}").getBoolean("returnValue"));
    assertEquals("umts", call("ratQuery", "{}").getJSONObject("extended").getString("mode"));
    assertTrue(call("roamModeSet", "{\"mode\":\"homeonly\"}").getBoolean("returnValue"));
    assertEquals("homeonly", call("roamModeQuery", "{}").getJSONObject("extended").getString("mode"));
  }

  /** A failed roam mode query is answered as a carrier failure, even when the band query succeeds. */
  @Test
  public void roamModeQueryFailsWithItsTilQuery() throws Exception {
    // Only the roaming mode command is scripted to fail; the band command succeeds. The reply must
    // still carry carrier failure 102.
    tilAnswers("tel.getroamingmode failure", "tel.getnetworkband success automatic");
    try {
      JSONObject reply = call("roamModeQuery", "{}");
      assertFalse(reply.toString(), reply.getBoolean("returnValue"));
      assertEquals(102, reply.getInt("errorCode"));
    } finally {
      // Restores the real handler even if an assertion above failed.
      TelephonyServer.unsetMockIpcInstance();
    }
  }

  /** When the CLIR status query fails or is FDN restricted, clirSet answers that error and stores nothing. */
  @Test
  public void clirSetFailsWithItsStatusQuery() throws Exception {
    // Sets restrict to false first, so the final clirQuery can show that no failed clirSet stored
    // true.
    assertTrue(call("clirSet", "{\"restrict\":false}").getBoolean("returnValue"));
    // Each pair holds a scripted tel.getclir reply and the errorCode clirSet must then return:
    // failure gives 102 and fdnrestricted gives 108.
    for (String[] c : new String[][] { { "tel.getclir failure", "102" }, { "tel.getclir fdnrestricted", "108" } }) {
      tilAnswers(c[0]);
      JSONObject reply;
      try {
        reply = call("clirSet", "{\"restrict\":true}");
      } finally {
        // The handler is restored before the asserts, so a failing assertion cannot leave the mock
        // in place.
        TelephonyServer.unsetMockIpcInstance();
      }
      assertFalse(reply.toString(), reply.getBoolean("returnValue"));
      assertEquals(Integer.parseInt(c[1]), reply.getInt("errorCode"));
    }
    // Still false after both attempts, so neither failed clirSet stored restrict true.
    assertFalse(call("clirQuery", "{}").getJSONObject("extended").getBoolean("restricted"));
  }

  @Test
  public void pin2ResetNeedsPuk2AndSetsPin2() throws Exception {
    // A wrong PUK2 returns errorCode 2. The correct PUK2 then sets PIN2 to 4321, which pin2Verify
    // must accept.
    assertEquals(2, call("pin2Reset", "{\"puk2\":\"11112222\",\"newPin2\":\"4321\"}").getInt("errorCode"));
    assertTrue(call("pin2Reset", "{\"puk2\":\"87654321\",\"newPin2\":\"4321\"}").getBoolean("returnValue"));
    assertTrue(call("pin2Verify", "{\"pin2\":\"4321\"}").getBoolean("returnValue"));
  }

  @Test
  public void barringNeedsThePassword() throws Exception {
    // A wrong barring password returns errorCode 2. Only "0000" enables barring, which
    // barringQuery then reports.
    JSONObject wrong = call("barringSet", "{\"type\":\"allincoming\",\"enable\":true,\"password\":\"9999\"}");
    assertFalse(wrong.getBoolean("returnValue"));
    assertEquals(2, wrong.getInt("errorCode"));
    assertTrue(call("barringSet", "{\"type\":\"allincoming\",\"enable\":true,\"password\":\"0000\"}").getBoolean("returnValue"));
    assertTrue(call("barringQuery", "{\"type\":\"allincoming\"}").getJSONObject("extended").getBoolean("enabled"));
  }

  @Test
  public void simbookWriteThenRead() throws Exception {
    // Writes slot 5 and reads the range 5 to 5, so the read returns just that entry.
    assertTrue(call("simbookWrite", "{\"type\":\"adn\",\"index\":5,\"name\":\"Bob\",\"number\":\"5550002\"}").getBoolean("returnValue"));
    String entries = call("simbookRead", "{\"type\":\"adn\",\"index\":5,\"indexEnd\":5}").toString();
    assertTrue(entries, entries.contains("\"name\":\"Bob\""));
  }

  @Test
  public void simbookFirstFreeSlotAndUsedCount() throws Exception {
    // The used count is read first because earlier tests may already have filled slots.
    int used = call("simbookCapacityQuery", "{\"type\":\"adn\"}").getJSONObject("extended").getInt("used");
    // With no index given, the service picks a free slot and reports it as newIndex; the test
    // deletes that slot later.
    int slot = call("simbookWrite", "{\"type\":\"adn\",\"name\":\"Ann\",\"number\":\"5553333\"}").getInt("newIndex");
    assertTrue(call("simbookWrite", "{\"type\":\"adn\",\"index\":20,\"name\":\"Cy\",\"number\":\"5554444\"}").getBoolean("returnValue"));
    // Writing to the slot that index 20 already holds replaces the entry and gives no newIndex, so
    // the count rises by 2, not 3.
    assertFalse(call("simbookWrite", "{\"type\":\"adn\",\"index\":20,\"name\":\"Cy B\",\"number\":\"5554444\"}").has("newIndex"));
    assertEquals(used + 2, call("simbookCapacityQuery", "{\"type\":\"adn\"}").getJSONObject("extended").getInt("used"));
    assertTrue(call("simbookDelete", "{\"type\":\"adn\",\"index\":20}").getBoolean("returnValue"));
    assertTrue(call("simbookDelete", "{\"type\":\"adn\",\"index\":" + slot + "}").getBoolean("returnValue"));
    // Deleting both entries brings the count back to its starting value.
    assertEquals(used, call("simbookCapacityQuery", "{\"type\":\"adn\"}").getJSONObject("extended").getInt("used"));
  }

  @Test
  public void pinCheckedBySim() throws Exception {
    // The SIM rejects PIN 0000 with errorCode 2; 1234 is accepted for both enable and disable.
    JSONObject wrong = call("pin1Enable", "{\"pin\":\"0000\"}");
    assertEquals(2, wrong.getInt("errorCode"));
    assertTrue(call("pin1Enable", "{\"pin\":\"1234\"}").getBoolean("returnValue"));
    assertTrue(call("pin1Disable", "{\"pin\":\"1234\"}").getBoolean("returnValue"));
  }

  /**
   * Each SIM notification counts on its own: an unknown type after a known one, and a pin1disabled
   * after a security one, send no security event; a lock notification without its type is turned
   * down and the notifications after it are still handled. simready puts the SIM status back.
   */
  @Test
  public void simNotificationsSendOnlyTheirOwnSecurityEvent() throws Exception {
    TilStandIn til = TilFixture.start();
    HubClient.Call events = BusFixture.client().call(T + "subscribe", "{\"events\":\"security\",\"subscribe\":true}");
    try {
      assertTrue(events.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
      for (String n : new String[] { "simnotification pin2required", "simnotification nosuchtype", "simnotification pin1disabled",
          "simlocknotification", "simnotification networklocked", "simnotification simready" }) {
        // Each notification is pushed as "notify tel.<notification>" in the order listed.
        til.control("notify tel." + n);
      }
      // Events are read in arrival order. The first must come from pin2required, and the next from
      // networklocked, so any event from the notifications between them would break these asserts.
      assertTrue(events.nextJSON(BusFixture.WAIT).getJSONObject("eventSecurity").has("pin2"));
      assertTrue(events.nextJSON(BusFixture.WAIT).getJSONObject("eventSecurity").has("networklock"));
    } finally {
      events.cancel();
    }
  }

  /**
   * A USSD code goes to the network; its answer, like an injected one, reaches the "ussd"
   * subscribers. The injection answers its own caller with the generic error 101: its handler
   * sends no reply and returns the error result.
   */
  @Test
  public void ussdAnswersReachSubscribers() throws Exception {
    HubClient.Call events = BusFixture.client().call(T + "subscribe", "{\"events\":\"ussd\",\"subscribe\":true}");
    try {
      assertTrue(events.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
      // The code is sent to the network, and the payload that reaches the subscriber must contain
      // the code sent.
      assertTrue(call("sendUssd", "{\"code\":\"*100#\"}").getBoolean("returnValue"));
      String answer = events.nextJSON(BusFixture.WAIT).getJSONObject("eventUssd").getString("payload");
      assertTrue(answer, answer.contains("*100#"));
      assertEquals(101, call("testclient_injectussd", "{}").getInt("errorCode"));
      // The injected answer is still delivered to the ussd subscriber even though its caller got
      // an error.
      assertTrue(events.nextJSON(BusFixture.WAIT).has("eventUssd"));
    } finally {
      events.cancel();
    }
  }

  /** Toggled twice before any check, leaving telephony.properties as it was. */
  @Test
  public void startUnconnectedToggleAnswers() throws Exception {
    // Both toggles run before any assert, so a failed first check cannot leave the setting
    // flipped.
    JSONObject first = call("startUnconnectedToggle", "{}");
    JSONObject second = call("startUnconnectedToggle", "{}");
    assertTrue(first.getBoolean("returnValue"));
    assertTrue(second.getBoolean("returnValue"));
  }

  @Test
  public void radioDebugSubscriptionStaysInItsReply() throws Exception {
    // Only the radioDebugSet reply may carry the subscribed flag; the museSet call after it must
    // not.
    assertTrue(call("radioDebugSet", "{\"enable\":true,\"subscribe\":true}").getBoolean("subscribed"));
    assertFalse(call("museSet", "{\"enable\":true}").has("subscribed"));
  }

  /** romQuery reads the build information file that stubs/start.sh lays out. */
  @Test
  public void romQueryGivesTheBuild() throws Exception {
    // Uses the basedir system property and falls back to the working directory.
    File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
    // Overwrites /etc/palm-build-info, so the test needs write access to /etc.
    Files.copy(new File(base, "034_telephony/conf/palm-build-info").toPath(), new File("/etc/palm-build-info").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    // "Hosted-1" is the build value expected from the copied file.
    assertEquals("Hosted-1", call("romQuery", "{}").getJSONObject("extended").getString("value"));
  }
}
