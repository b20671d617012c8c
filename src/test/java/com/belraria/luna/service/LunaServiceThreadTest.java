/*
 * Runs a small LunaServiceThread subclass, Ticker, on a bus fixture and checks how the bus behaves
 * around it: error replies, subscriptions that end on cancel or disconnect, server status, replies
 * matched to a receipt token, and signals. launch() starts the memoryStats service and Ticker once
 * for the whole class, and each test then calls Ticker methods by URI through BusFixture. Two
 * static queues are shared between Ticker's thread and the test thread, one for cancelled method
 * names and one for signal payloads. Tests read them with poll and the BusFixture.WAIT timeout.
 */
package com.belraria.luna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.luna.LSException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

public class LunaServiceThreadTest {

  /**
   * Ticker.cancelMessage fills this queue on the service side and the test thread reads it. A
   * blocking queue lets poll wait for that hand-off. Tests clear it first so that an entry left by
   * an earlier test cannot satisfy their poll.
   */
  static final BlockingQueue<String> cancelled = new LinkedBlockingQueue<String>();
  /**
   * Filled by pulsed with every payload routed to it. The reading loop in the signal test skips
   * any payload that lacks "pulse".
   */
  static final BlockingQueue<String> signals = new LinkedBlockingQueue<String>();

  /** A service that holds subscriptions, calls another service and emits a signal. */
  public static class Ticker extends LunaServiceThread {
    /**
     * relay stores the waiting caller and the send receipt here so that relayed, which runs later
     * when the reply arrives, can answer it. A second relay before the first reply would overwrite
     * both fields.
     */
    ServiceMessage relayCall;
    MessageReceipt relayReceipt;

    @Override
    protected void init() {
      super.init();
      // Routes pulse signals in category /com/test/ticker to the method named pulsed, which runs
      // on this service.
      registerForSignal("/com/test/ticker", "pulse", "/", "pulsed");
    }

    public void watch(ServiceMessage m) throws LSException {
      // The test relies on a watch made with subscribe staying in getSubscribedMessages until it
      // is cancelled or its client disconnects.
      m.respondTrue();
    }

    /** Answers every watcher, then the caller with the number of watchers. */
    public void tick(ServiceMessage m) throws LSException {
      // Counts only open watch subscriptions. For example, one open watch gives the caller
      // {"watchers":1} and pushes {"tick":true} onto that watch.
      int n = 0;
      for (ServiceMessage w : getSubscribedMessages()) {
        if (w.getMethod().equals("watch")) {
          w.respond("{\"tick\":true}");
          n++;
        }
      }
      m.respond("{\"watchers\":" + n + "}");
    }

    public void relay(ServiceMessage m) {
      relayCall = m;
      // The reply comes back to the method named relayed. The receipt is kept so that its token
      // can be compared with the reply's token.
      relayReceipt = sendMessage("palm://com.belraria.vmstatus/memoryStats", "{}", "relayed");
    }

    public void relayed(ServiceMessage reply) throws Exception {
      JSONObject stats = reply.getJSONPayload();
      // sameToken is true when the reply's response token matches the token of the receipt that
      // relay stored.
      relayCall.respond(new JSONObject().put("sameToken", reply.getResponseToken() == relayReceipt.getToken())
          .put("hasTotal", stats.has("total")).toString());
    }

    public void emit(ServiceMessage m) throws LSException {
      // One send reaches both the addmatch subscriber and Ticker's own pulsed handler.
      sendSignal("luna://com.test.ticker/com/test/ticker/pulse", "{\"pulse\":1}");
      m.respondTrue();
    }

    public void pulsed(ServiceMessage s) {
      signals.add(s.getPayload());
    }

    @Override
    protected void cancelMessage(ServiceMessage m) {
      // Records the method name before delegating, so the test can see which subscription was
      // dropped.
      cancelled.add(m.getMethod());
      super.cancelMessage(m);
    }
  }

  static final String TICKER = "palm://com.test.ticker/";

  @BeforeClass
  public static void launch() throws Exception {
    // Launched before Ticker because relay calls memoryStats on this service.
    BusFixture.launch("com.belraria.vmstatus", "com.belraria.serviceboot.VMStatusService");
    BusFixture.launch("com.test.ticker", Ticker.class.getName());
  }

  @Test
  public void errorReplies() throws Exception {
    JSONObject unknown = BusFixture.call(TICKER + "nosuch", "{}");
    assertFalse(unknown.getBoolean("returnValue"));
    assertEquals("ErrorGenericUnknownMethod", unknown.getString("errorCode"));
    // The call to an unknown method fails with ErrorGenericUnknownMethod, and a call to an absent
    // service fails with ErrorGenericServiceNotFound.
    assertEquals("ErrorGenericServiceNotFound", BusFixture.call("palm://com.test.absent/x", "{}").getString("errorCode"));
    // a call from the public side reaches @PublicMethod handlers only
    JSONObject denied = BusFixture.client().call("palm://com.belraria.vmstatus/memoryStats", "{}", "com.test.app", true).nextJSON(BusFixture.WAIT);
    assertEquals("ErrorGenericOperationNotPermitted", denied.getString("errorCode"));
  }

  @Test
  public void subscriptionRepliesUntilCancelled() throws Exception {
    cancelled.clear();
    HubClient.Call watch = BusFixture.client().call(TICKER + "watch", "{\"subscribe\":\"true\"}");
    assertTrue(watch.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    // The tick both returns the count and pushes a reply onto the open watch, which the next line
    // reads.
    assertEquals(1, BusFixture.call(TICKER + "tick", "{}").getInt("watchers"));
    assertTrue(watch.nextJSON(BusFixture.WAIT).getBoolean("tick"));

    // After the cancel, cancelMessage reports "watch" and a later tick counts 0, which shows the
    // subscription left the list.
    watch.cancel();
    assertEquals("watch", cancelled.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS));
    assertEquals(0, BusFixture.call(TICKER + "tick", "{}").getInt("watchers"));
  }

  @Test
  public void disconnectCancelsTheCallersSubscriptions() throws Exception {
    cancelled.clear();
    // A second connection to the same hub port, so closing it ends only the subscriptions made
    // through it.
    HubClient other = new HubClient(Integer.getInteger("hub.port"));
    // Waits for the first reply so that the subscription exists before the connection closes.
    other.call(TICKER + "watch", "{\"subscribe\":true}").next(BusFixture.WAIT);
    other.close();
    assertEquals("watch", cancelled.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS));
  }

  @Test
  public void serverStatusTellsWhenAServiceJoins() throws Exception {
    HubClient.Call status = BusFixture.client().call("palm://com.belraria.lunabus/signal/registerServerStatus",
        "{\"serviceName\":\"com.test.late\",\"subscribe\":true}");
    // The first reply reports the current state, not connected. Launching the service then
    // produces a second reply with connected true.
    JSONObject now = status.nextJSON(BusFixture.WAIT);
    assertEquals("com.test.late", now.getString("serviceName"));
    assertFalse(now.getBoolean("connected"));
    BusFixture.launch("com.test.late", Ticker.class.getName());
    assertTrue(status.nextJSON(BusFixture.WAIT).getBoolean("connected"));
    status.cancel();
  }

  @Test
  public void replyToAServiceCallCarriesTheReceiptToken() throws Exception {
    JSONObject r = BusFixture.call(TICKER + "relay", "{}");
    // Both flags come from relayed, after the memoryStats reply has travelled back through Ticker.
    assertTrue(r.getBoolean("sameToken"));
    assertTrue(r.getBoolean("hasTotal"));
  }

  @Test
  public void signalsReachAddmatchAndRegisterForSignal() throws Exception {
    HubClient.Call match = BusFixture.client().call("palm://com.belraria.bus/signal/addmatch",
        "{\"category\":\"/com/test/ticker\",\"method\":\"pulse\",\"subscribe\":true}");
    assertTrue(match.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    assertTrue(BusFixture.call(TICKER + "emit", "{}").getBoolean("returnValue"));
    assertEquals(1, match.nextJSON(BusFixture.WAIT).getInt("pulse"));
    String s;
    // The loop drops payloads without "pulse". If poll times out, s is null, the loop ends, and
    // the parse and assertion below cannot pass.
    do {
      s = signals.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS);
    } while (s != null && !s.contains("pulse"));
    assertEquals(1, new JSONObject(s).getInt("pulse"));
    match.cancel();
  }
}
