package com.belraria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.til.TilFixture;

public class TelephonyJobsTest {
  private static final String T = "luna://com.belraria.telephony/";

  @BeforeClass
  public static void launch() throws Exception {
    TilFixture.startTelephony();
  }

  private static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(T + method, json);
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
    Thread.sleep(500);
    assertTrue(call("callsGetAll", "{}").toString().contains("\"number\":\"5551234\""));
    assertTrue(call("hangupAll", "{}").getBoolean("returnValue"));
  }

  @Test
  public void barringNeedsThePassword() throws Exception {
    JSONObject wrong = call("barringSet", "{\"type\":\"allincoming\",\"enable\":true,\"password\":\"9999\"}");
    assertFalse(wrong.getBoolean("returnValue"));
    assertEquals(2, wrong.getInt("errorCode"));
    assertTrue(call("barringSet", "{\"type\":\"allincoming\",\"enable\":true,\"password\":\"0000\"}").getBoolean("returnValue"));
    assertTrue(call("barringQuery", "{\"type\":\"allincoming\"}").getJSONObject("extended").getBoolean("enabled"));
  }

  @Test
  public void simbookWriteThenRead() throws Exception {
    assertTrue(call("simbookWrite", "{\"type\":\"adn\",\"index\":5,\"name\":\"Bob\",\"number\":\"5550002\"}").getBoolean("returnValue"));
    String entries = call("simbookRead", "{\"type\":\"adn\",\"index\":5,\"indexEnd\":5}").toString();
    assertTrue(entries, entries.contains("\"name\":\"Bob\""));
  }

  @Test
  public void pinCheckedBySim() throws Exception {
    JSONObject wrong = call("pin1Enable", "{\"pin\":\"0000\"}");
    assertEquals(2, wrong.getInt("errorCode"));
    assertTrue(call("pin1Enable", "{\"pin\":\"1234\"}").getBoolean("returnValue"));
    assertTrue(call("pin1Disable", "{\"pin\":\"1234\"}").getBoolean("returnValue"));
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
      assertTrue(call("sendUssd", "{\"code\":\"*100#\"}").getBoolean("returnValue"));
      String answer = events.nextJSON(BusFixture.WAIT).getJSONObject("eventUssd").getString("payload");
      assertTrue(answer, answer.contains("*100#"));
      assertEquals(101, call("testclient_injectussd", "{}").getInt("errorCode"));
      assertTrue(events.nextJSON(BusFixture.WAIT).has("eventUssd"));
    } finally {
      events.cancel();
    }
  }
}
