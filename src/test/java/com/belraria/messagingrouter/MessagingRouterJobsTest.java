package com.belraria.messagingrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.til.TilFixture;

public class MessagingRouterJobsTest {
  private static final String R = "luna://com.belraria.messagingrouter/sms/";

  @BeforeClass
  public static void launch() throws Exception {
    TilFixture.start();
    BusFixture.launch("com.belraria.messagingrouter", "com.belraria.messagingrouter.MessagingRouterService");
  }

  /** The router's TIL link is built when the hub reports com.palm.phone; retry until then. */
  private static JSONObject call(String method, String json) throws Exception {
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    JSONObject r = BusFixture.call(R + method, json);
    while (r.optString("errorText").contains("Not Connected") && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      r = BusFixture.call(R + method, json);
    }
    return r;
  }

  @Test
  public void sendSmsReachesTheTil() throws Exception {
    JSONObject r = call("sendsms", "{\"address\":\"5550001\",\"body\":\"hello\",\"callbackNumber\":\"\","
        + "\"deliveryReportOptions\":\"\",\"priority\":\"normal\",\"timeout\":30}");
    assertEquals("success", r.getString("responseText"));
    assertTrue(r.getInt("networkMsgId") > 0);
  }

  @Test
  public void networkSettingsAreTheTils() throws Exception {
    assertTrue(call("setnetworksettings", "{\"smscAddress\":\"+15551112222\"}").getBoolean("returnValue"));
    assertEquals("+15551112222", call("getnetworksettings", "{}").getString("smscAddress"));
  }

  @Test
  public void textPathSmsArgsBecomeTyped() {
    Object[] typed = TilIpcHandler.typedArgs(new String[] { "tel.newsmsnotification", "7", "5550009", "a", "hi", "",
        "[0, 1, 2]", "0", "2", "3", "12- 1- 2026 10:00:00" });
    assertEquals(7L, ((org.freedesktop.minidbus.types.UInt32) typed[1]).longValue());
    assertEquals("1", ((java.util.Vector<?>) typed[6]).get(1));
    assertEquals(Byte.valueOf((byte) 3), typed[9]);
  }
}
