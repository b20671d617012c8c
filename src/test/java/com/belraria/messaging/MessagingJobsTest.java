package com.belraria.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Folder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.til.TilFixture;
import stubs.til.TilStandIn;

/** The messaging jobs through the hub, the launched services and the TIL stand-in. */
public class MessagingJobsTest {
  private static final String M = "luna://com.belraria.messaging/";
  private static TilStandIn til;

  @BeforeClass
  public static void launch() throws Exception {
    til = TilFixture.start();
    BusFixture.launch("com.belraria.telephony", "com.belraria.telephony.TelephonyServer");
    BusFixture.launch("com.belraria.messagingrouter", "com.belraria.messagingrouter.MessagingRouterService");
    BusFixture.launch("com.belraria.messaging", "com.belraria.messaging.services.MessagingService");
  }

  /** Polls for the message with this text in the given folder. */
  private static RichMessage waitForMessage(String text, String folderName) throws Exception {
    long end = System.currentTimeMillis() + 3 * BusFixture.WAIT;
    while (System.currentTimeMillis() < end) {
      RichMessage m = ActiveRecord.findFirst(Sql.all(RichMessage.class).where("messageText = ?", text));
      Folder f = m == null ? null : m.getFolder();
      if (f != null && folderName.equals(f.getName())) {
        return m;
      }
      Thread.sleep(200);
    }
    return null;
  }

  @Test
  public void smsFromComposeGoesOutThroughTheRouterAndTheTil() throws Exception {
    JSONObject r = BusFixture.call(M + "sendMessageFromCompose",
        "{\"recipientJSONArray\":[{\"value\":\"4085550101\"}],\"messageText\":\"hello til\"}");
    assertFalse(r.getBoolean("isMultiple"));
    // only a "success" answer of the TIL, passed on by the router, moves the message to Sent
    assertNotNull(waitForMessage("hello til", "Messaging Sent"));
  }

  @Test
  public void incomingSmsReachesAChatThreadAndTheSubscribers() throws Exception {
    HubClient.Call sub = BusFixture.client().call(M + "registerForIncomingMessages", "{\"subscribe\":true}");
    try {
      assertTrue(sub.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
      assertEquals("ok", til.control("sms 4085550202 incoming words"));
      JSONObject incoming = sub.nextJSON(3 * BusFixture.WAIT);
      assertEquals("incoming words", incoming.getString("messageText"));
      assertTrue(BusFixture.call(M + "getConversationList", "{}").toString().contains("\"summary\":\"incoming words\""));
    } finally {
      sub.cancel();
    }
  }

  @Test
  public void composeDraftIsSavedAndRestored() throws Exception {
    assertTrue(BusFixture.call(M + "saveComposeAsDraft",
        "{\"recipientJSONArray\":[{\"value\":\"4085550303\"}],\"messageText\":\"half written\"}").getBoolean("returnValue"));
    JSONObject r = BusFixture.call(M + "restoreComposeFromDraft", "{}");
    assertEquals("half written", r.getString("messageText"));
    assertEquals("4085550303", r.getJSONArray("recipientJSONArray").getJSONObject(0).getString("value"));
  }

  @Test
  public void notificationPreferenceIsKept() throws Exception {
    assertTrue(BusFixture.call(M + "setNotificationPreferences", "{\"isEnabledNotification\":false}").getBoolean("returnValue"));
    JSONObject prefs = BusFixture.call(M + "getAllMessagingPreferences", "{}");
    assertFalse(prefs.getJSONObject("messagingPrefs").getBoolean("enableNotification"));
    assertTrue(prefs.getJSONObject("carrierSettings").has("mmscMessageSizeLimit"));
  }
}
