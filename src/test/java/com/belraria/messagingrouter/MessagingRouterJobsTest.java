package com.belraria.messagingrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.til.TilFixture;
import stubs.til.TilStandIn;

public class MessagingRouterJobsTest {
  /**
   * Bus prefix of the router's sms category; method names are appended.
   */
  private static final String R = "luna://com.belraria.messagingrouter/sms/";
  private static TilStandIn til;
  private static HandlerRecorder handlers;

  /**
   * Takes the bus name of the handlers in /etc/messagingrouter (com.belraria.messaging) and records
   * each call the router makes to them.
   */
  public static class HandlerRecorder extends LunaServiceThread {
    /**
     * Written by the recorder's service thread and polled by the test thread; each entry is "sms "
     * or "mms " followed by the raw payload. It is never cleared, so an entry one test leaves
     * unread is what the next poll returns.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    HandlerRecorder() {
      super("com.belraria.messaging");
    }

    @Override
    protected void init() {
      super.init();
      // Both categories map to this object, so the router's handlesmsmessage and handlemmsmessage
      // calls reach the methods of those names.
      registerCategory("/sms", this);
      registerCategory("/mms", this);
    }

    /**
     * Answers true so launch can tell that the recorder now holds the bus name.
     */
    void ping(ServiceMessage m) throws LSException {
      m.respondTrue();
    }

    void handlesmsmessage(ServiceMessage m) throws LSException {
      calls.add("sms " + m.getPayload());
      m.respondTrue();
    }

    void handlemmsmessage(ServiceMessage m) throws LSException {
      calls.add("mms " + m.getPayload());
      m.respondTrue();
    }
  }

  @BeforeClass
  public static void launch() throws Exception {
    til = TilFixture.start();
    // the radio is on once telephony has started
    TilFixture.startTelephony();
    BusFixture.launch("com.belraria.messagingrouter", "com.belraria.messagingrouter.MessagingRouterService");
    handlers = new HandlerRecorder();
    // A daemon thread, so it does not keep the JVM alive after the tests.
    handlers.setDaemon(true);
    handlers.start();
    // the last service to register a name gets its calls
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    // String.valueOf turns a null answer into text that fails the check, so the loop retries. It
    // fails the setup after WAIT.
    while (!String.valueOf(BusFixture.call("luna://com.belraria.messaging/ping", "{}")).contains("\"returnValue\":true")) {
      assertTrue("the handler recorder did not get its bus name", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    // the router listens to the TIL's notifications once its TIL link is up
    call("getnetworksettings", "{}");
  }

  /** The router's TIL link is built when the hub reports com.palm.phone; retry until then. */
  private static JSONObject call(String method, String json) throws Exception {
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    JSONObject r = BusFixture.call(R + method, json);
    // Retries every 200 ms for up to WAIT; after that the last answer is returned even if it still
    // says Not Connected.
    while (r.optString("errorText").contains("Not Connected") && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      r = BusFixture.call(R + method, json);
    }
    return r;
  }

  @Test
  public void sendSmsReachesTheTil() throws Exception {
    // An ASCII body is expected to come back as "success" with a positive network message id.
    JSONObject r = call("sendsms", "{\"address\":\"5550001\",\"body\":\"hello\",\"callbackNumber\":\"\","
        + "\"deliveryReportOptions\":\"\",\"priority\":\"normal\",\"timeout\":30}");
    assertEquals("success", r.getString("responseText"));
    assertTrue(r.getInt("networkMsgId") > 0);
    // a body beyond ASCII goes as UCS-2 in Base64
    call("sendsms", "{\"address\":\"5550001\",\"body\":\"w\u00f6rld\",\"callbackNumber\":\"\","
        + "\"deliveryReportOptions\":\"\",\"priority\":\"normal\",\"timeout\":30}");
    // Element 2 of the TIL's last sendsms arguments is the encoded body; UTF-16BE gives the
    // two-byte big-endian units compared here.
    assertEquals(Base64.getEncoder().encodeToString("w\u00f6rld".getBytes(StandardCharsets.UTF_16BE)), til.lastArgs("tel.sendsms")[2]);
  }

  @Test
  public void networkSettingsAreTheTils() throws Exception {
    assertTrue(call("setnetworksettings", "{\"smscAddress\":\"+15551112222\"}").getBoolean("returnValue"));
    assertEquals("+15551112222", call("getnetworksettings", "{}").getString("smscAddress"));
  }

  @Test
  public void textPathSmsArgsBecomeTyped() {
    // typedArgs types the string arguments: element 1 "7" becomes a UInt32 of 7, element 6 "[0, 1,
    // 2]" becomes a Vector whose element 1 is the string "1", and element 9 "3" becomes a Byte.
    Object[] typed = TilIpcHandler.typedArgs(new String[] { "tel.newsmsnotification", "7", "5550009", "a", "hi", "",
        "[0, 1, 2]", "0", "2", "3", "12- 1- 2026 10:00:00" });
    assertEquals(7L, ((org.freedesktop.minidbus.types.UInt32) typed[1]).longValue());
    assertEquals("1", ((java.util.Vector<?>) typed[6]).get(1));
    assertEquals(Byte.valueOf((byte) 3), typed[9]);
  }

  /** Segment 2 of 2 is kept in the database; segment 1 completes the message, which goes to the default handler. */
  @Test
  public void incomingSmsIsStoredThenHandedToTheHandler() throws Exception {
    // Segment 2 of 2 of container 77 arrives first, with text "world".
    til.notify("tel.newsmsnotification", "77", "5550007", "a", "world", "", "[0, 0, 0]", "0", "2", "2", "12- 1- 2026 10:00:00");
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (ActiveRecord.find(Sql.all(SmsMessageSegmentContainer.class).where("segMsgContainerId = ?", 77L)).isEmpty()) {
      assertTrue("segment not stored", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    // An incomplete message is not handed on: no call may arrive within 300 ms.
    assertNull(handlers.calls.poll(300, TimeUnit.MILLISECONDS));
    til.notify("tel.newsmsnotification", "77", "5550007", "a", "hello ", "", "[0, 0, 0]", "0", "1", "2", "12- 1- 2026 10:00:01");
    String handed = handlers.calls.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS);
    assertTrue(handed, handed.startsWith("sms "));
    // substring(4) strips the "sms " prefix and leaves the JSON payload.
    JSONObject sms = new JSONObject(handed.substring(4));
    // Segment 1 "hello " goes before segment 2 "world", giving "hello world".
    assertEquals("hello world", sms.getString("body"));
    assertEquals("5550007", sms.getString("address"));
    // After a short pause, the stored segments of container 77 must be gone.
    Thread.sleep(300);
    assertTrue(ActiveRecord.find(Sql.all(SmsMessageSegmentContainer.class).where("segMsgContainerId = ?", 77L)).isEmpty());
  }

  /** A WAP push (an MMS notification for X-Wap-Application-Id 4) is decoded and handed to that id's handler. */
  @Test
  public void wapPushIsDecodedAndHandedOn() throws Exception {
    byte[] udh = { 0x05, 0x04, 0x0b, (byte) 0x84, 0x23, (byte) 0xf0, 0x00, 0x03, 0x21, 0x01, 0x01 };
    // transaction id, push, header length 3: content type mms-message, X-Wap-Application-Id 4; then the body
    byte[] pdu = { 0x01, 0x06, 0x03, (byte) 0xbe, (byte) 0xaf, (byte) 0x84, (byte) 0x8c, (byte) 0x82 };
    til.notify("tel.wapnotification", "0", Base64.getEncoder().encodeToString(udh), Base64.getEncoder().encodeToString(pdu),
        "0", "12- 1- 2026 10:00:02");
    String handed = handlers.calls.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS);
    assertTrue(handed, handed.startsWith("mms "));
    JSONObject wap = new JSONObject(handed.substring(4));
    assertEquals("application/vnd.wap.mms-message", wap.getString("contentMimeType"));
    assertEquals(4, wap.getInt("xWapApplicationId"));
    assertEquals("jII=", wap.getString("payload"));

    // headers of 128 octets or more: their length (a uintvar) takes two octets
    udh[8] = 0x22;
    // The note header is 7 + 120 + 1 = 128 octets. With the 3 header octets before it, the headers
    // total 131, which as a uintvar is 0x81 0x03, that is 1 * 128 + 3.
    String note = "X-Note\0" + "a".repeat(120) + "\0";
    pdu = (new String(new byte[] { 0x02, 0x06, (byte) 0x81, 0x03, (byte) 0xbe, (byte) 0xaf, (byte) 0x84 }, StandardCharsets.ISO_8859_1)
        + note + "\u008c\u0082").getBytes(StandardCharsets.ISO_8859_1);
    til.notify("tel.wapnotification", "0", Base64.getEncoder().encodeToString(udh), Base64.getEncoder().encodeToString(pdu),
        "0", "12- 1- 2026 10:00:03");
    handed = handlers.calls.poll(BusFixture.WAIT, TimeUnit.MILLISECONDS);
    assertTrue(String.valueOf(handed), handed != null && handed.startsWith("mms "));
    assertEquals("jII=", new JSONObject(handed.substring(4)).getString("payload"));
  }

  /**
   * Segments join in segment order, each decoded with its own encoding; a repeated segment is
   * dropped rather than counted.
   */
  @Test
  public void smsSegmentsReassemble() throws Exception {
    String world = Base64.getEncoder().encodeToString("w\u00f6rld".getBytes(StandardCharsets.UTF_16BE));
    // Segment 2 arrives first in the bucs2 encoding, then a repeat of segment 2 in the a encoding,
    // then segment 1.
    String[][] arrivals = { { "bucs2", world, "2" }, { "a", "again", "2" }, { "a", "hello ", "1" } };
    SmsMessageSegmentContainer container = null;
    for (String[] a : arrivals) {
      // The container must stay incomplete until the last arrival, so the repeated segment 2 does
      // not count as segment 1.
      assertTrue(container == null || !container.isMessageComplete());
      SmsMessageFromTil segment = new SmsMessageFromTil(TilIpcHandler.typedArgs(new Object[] { "tel.newsmsnotification", "78",
          "5550008", a[0], a[1], "", "[0, 0, 0]", "0", a[2], "2", "12- 1- 2026 10:00:00" }), true);
      // Each segment is saved before the factory looks up its container.
      segment.save();
      container = (SmsMessageSegmentContainer) MessageContainerFactory.getMessageContainer(segment);
    }
    assertTrue(container.isMessageComplete());
    // "hello " from segment 1 is followed by the decoded segment 2; the repeated "again" is left
    // out.
    assertEquals("hello w\u00f6rld", container.getCompletedBody());
  }

  /** A binary segment that does not decode leaves the message incomplete rather than complete with no body. */
  @Test
  public void binarySegmentThatDoesNotDecodeLeavesTheMessageIncomplete() throws Exception {
    // Segment 1 is valid Base64 of "hello "; segment 2 is text that is not Base64.
    String[][] arrivals = { { Base64.getEncoder().encodeToString("hello ".getBytes(StandardCharsets.US_ASCII)), "1" }, { "not base64", "2" } };
    SmsMessageSegmentContainer container = null;
    for (String[] a : arrivals) {
      SmsMessageFromTil segment = new SmsMessageFromTil(TilIpcHandler.typedArgs(new Object[] { "tel.newsmsnotification", "79",
          "5550009", "bbin", a[0], "", "[0, 0, 0]", "0", a[1], "2", "12- 1- 2026 10:00:00" }), true);
      segment.save();
      container = (SmsMessageSegmentContainer) MessageContainerFactory.getMessageContainer(segment);
    }
    // With segment 2 undecodable, the container stays incomplete.
    assertFalse(container.isMessageComplete());
  }
}
