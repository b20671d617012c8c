/*
 * Exercises the carrier network settings service over the bus after CarrierFixture has loaded the
 * database and reported the SIM as 310/260. It covers identity lookups, APN and other settings
 * queries, the override record's merge into the live settings, and how radio change notices reach
 * subscribers. Plain requests go through the call helper, which prefixes the service address C to
 * the method name. The subscription tests keep a HubClient.Call open across several requests and
 * cancel it in finally, so a failed assertion does not leave a subscriber behind.
 */
package com.belraria.data.carriernetworksettings;

import static com.belraria.data.carriernetworksettings.CarrierFixture.C;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

public class CarNetSetsServiceTest {

  /**
   * This runs once per class. CarrierFixture.start guards itself with a static flag, so other test
   * classes that also call it share the one database and launched service.
   */
  @BeforeClass
  public static void launch() throws Exception {
    CarrierFixture.start();
  }

  private static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(C + method, json);
  }

  @Test
  public void radioAndSimIdentity() throws Exception {
    // The identity comes from the simCardChanged call made by CarrierFixture, so these values must
    // match the fixture's 310/260 and phone number.
    JSONObject id = call("getCurrentCarrierIdentification", "{}");
    assertEquals(310, id.getInt("mcc"));
    assertEquals(260, id.getInt("mnc"));
    assertEquals("5550001234", call("getPhoneNumber", "{}").getString("phoneNumber"));
  }

  @Test
  public void settingsQueries() throws Exception {
    // An internet query returns the primary entry, with a further internet entry nested under
    // secondary.
    JSONObject internet = call("getApn", "{\"apnType\":\"internet\"}");
    assertEquals("internet.standin", internet.getString("apnLabel"));
    assertEquals("internet2.standin", internet.getJSONObject("secondary").getString("apnLabel"));
    JSONObject mms = call("getApn", "{\"apnType\":\"mms\"}");
    assertEquals("mms.standin", mms.getString("apnLabel"));
    // domains holds the MMSC host and path at index 0 and a loopback address at index 1.
    assertEquals("mms.standin.example/mms", mms.getJSONArray("domains").getString(0));
    assertEquals("127.0.0.1", mms.getJSONArray("domains").getString(1));
    assertEquals("tether.standin", call("getAllApns", "{}").getJSONObject("tethered").getString("apnLabel"));
    assertEquals("Stand-in", call("getCarrierName", "{}").getString("shortName"));
    JSONObject gps = call("getGpsSettings", "{}");
    assertFalse(gps.getBoolean("isCdma"));
    assertEquals(1, gps.getInt("msAssistedAllowed"));
    assertTrue(call("getMmsSendLowResVideo", "{}").getBoolean("mmsSendLowResVideo"));
    assertEquals(600, call("getPhoneConnectionSettings", "{}").getInt("msit"));
  }

  /** The override record replaces the carrier's APN while in use; subscribers get the change. */
  @Test
  public void overrideMerge() throws Exception {
    // The subscription is made before anything changes. Its first reply is the current state and
    // each later nextJSON is a change notice, so the order of these reads matters.
    HubClient.Call settings = BusFixture.client().call(C + "getCurrentSettings",
        "{\"subscribe\":true,\"settings\":[\"smsEncoding\",\"mmscUrl\"]}");
    try {
      assertEquals("http://mms.standin.example/mms", settings.nextJSON(BusFixture.WAIT).getString("mmscUrl"));
      // The override holds one APN whose apnType 1 is what getApn later reports as internet, plus
      // an MMS setting. The next notice shows the new mmscUrl, while smsEncoding, which is absent
      // from the override, keeps the carrier's value.
      assertTrue(call("setOverideRecordSettings", "{\"apns\":[{\"apn\":\"my.apn\",\"username\":\"me\",\"password\":\"pw\",\"apnType\":1}],"
          + "\"mmsSettings\":{\"mmscUrl\":\"http://my.mmsc/\"}}").getBoolean("returnValue"));
      JSONObject changed = settings.nextJSON(BusFixture.WAIT);
      assertEquals("http://my.mmsc/", changed.getString("mmscUrl"));
      assertEquals("gsm", changed.getString("smsEncoding"));
      JSONObject internet = call("getApn", "{\"apnType\":\"internet\"}");
      assertEquals("my.apn", internet.getString("apnLabel"));
      assertEquals("me", internet.getString("cshnUserName"));

      // Turning use off brings back the carrier APN without deleting the record, as turning it on
      // again shows.
      assertTrue(call("setOverideRecordUse", "{\"useOverride\":false}").getBoolean("returnValue"));
      assertEquals("internet.standin", call("getApn", "{\"apnType\":\"internet\"}").getString("apnLabel"));
      assertTrue(call("setOverideRecordUse", "{\"useOverride\":true}").getBoolean("returnValue"));
      assertEquals("my.apn", call("getApn", "{\"apnType\":\"internet\"}").getString("apnLabel"));

      // Deleting the record, and then resetting the database with no override present, both leave
      // the carrier's own APN in place.
      assertTrue(call("deleteOverideRecord", "{}").getBoolean("returnValue"));
      assertEquals("internet.standin", call("getApn", "{\"apnType\":\"internet\"}").getString("apnLabel"));
      assertTrue(call("resetCarrierDb", "{}").getBoolean("returnValue"));
      assertEquals("internet.standin", call("getApn", "{\"apnType\":\"internet\"}").getString("apnLabel"));
    } finally {
      settings.cancel();
    }
  }

  /** A radio change answers each subscriber once. */
  @Test
  public void radioChangesAnswerSubscribersOnce() throws Exception {
    // One subscriber on GPS settings. Its first reply is the initial state and is consumed before
    // any change is made.
    HubClient.Call gps = BusFixture.client().call(C + "getGpsSettings", "{\"subscribe\":true}");
    try {
      assertNotNull(gps.nextJSON(BusFixture.WAIT));
      for (String name : new String[] { "One", "Two" }) {
        assertTrue(call("radioSettingsChanged", "{\"mcc\":310,\"mnc\":260,\"shortName\":\"" + name + "\"}").getBoolean("returnValue"));
        assertNotNull(gps.nextJSON(BusFixture.WAIT));
        // next(500) returning null shows that no second notice arrived within half a second, so
        // each change produced exactly one reply for this subscriber.
        assertNull(gps.next(500));
      }
    } finally {
      gps.cancel();
      // Reports the fixture's carrier and phone number again so that the identity other tests see
      // matches CarrierFixture. Its result is not checked.
      call("radioSettingsChanged", "{\"mcc\":310,\"mnc\":260,\"phoneNumber\":\"5550001234\"}");
    }
  }
}
