/*
 * Runs the location service over the bus, with the TIL fixture, the telephony server and the
 * carrier settings started first. It checks fixes, tracking, reverse geocoding, permission
 * prompts, how preferences reach the modem, and background uploads. til records the modem commands
 * the service sends, read back through lastArgs, and the location adapter entry in Hub.STAND_INS
 * records network calls. Service state such as terms acceptance and preferences carries over
 * between tests, so most tests call acceptTermsOfUse and prefs first. gpsModeChoice bypasses the
 * bus and drives the GPSDataEngine and LocationService singletons directly, restoring them in
 * finally.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belraria.data.carriernetworksettings.CarrierFixture;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.Hub;
import stubs.hub.HubClient;
import stubs.hub.LocationAdapterStandIn;
import stubs.til.TilFixture;
import stubs.til.TilStandIn;

public class LocationServiceJobsTest {
  static final String L = "luna://com.belraria.location/";
  static TilStandIn til;

  @BeforeClass
  public static void launch() throws Exception {
    // Started first. The returned object is kept for lastArgs and notify in the tests.
    til = TilFixture.start();
    // the telephony service reports the radio on and registered (GPS then may use the network)
    BusFixture.launch("com.belraria.telephony", "com.belraria.telephony.TelephonyServer");
    // Polls isTelephonyReady every 200 ms until extended.networkRegistered is true or
    // BusFixture.WAIT has passed. On timeout it carries on without failing.
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (System.currentTimeMillis() < end) {
      JSONObject ready = BusFixture.call("luna://com.belraria.telephony/isTelephonyReady", "{}");
      if (ready != null && ready.getJSONObject("extended").optBoolean("networkRegistered")) {
        break;
      }
      Thread.sleep(200);
    }
    // Carrier settings are up before the location service launches. The upload test later expects
    // the carrier's short name in what the service sends.
    CarrierFixture.start();
    BusFixture.launch("com.belraria.location", "com.belraria.location.LocationService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(L + method, json);
  }

  static JSONObject callAs(String appId, String method, String json) throws Exception {
    // Sends the request under the given app id so that per-app permission applies, and returns the
    // first reply.
    return BusFixture.client().call(L + method, json, appId, false).nextJSON(BusFixture.WAIT);
  }

  static void prefs(boolean autoLocate, boolean useGps, boolean useGoogle) throws Exception {
    // Background collection and geotagging are always off here. Tests that need them switch them
    // on with their own calls.
    assertTrue(call("setLocationServicePrefs", new JSONObject().put("autoLocate", autoLocate).put("useGps", useGps)
        .put("useBackgroundDataCollection", false).put("geotagPhotos", false).put("useGoogle", useGoogle).toString())
        .getBoolean("returnValue"));
  }

  @Test
  public void positionFixesAfterTheTerms() throws Exception {
    // With the terms rejected, a fix gives error 5 and reverse geocoding gives error 6, even
    // though autoLocate is on.
    call("rejectTermsOfUse", "{}");
    prefs(true, false, false);
    assertEquals(5, call("getCurrentPosition", "{\"accuracy\":1}").getInt("errorCode"));
    assertEquals(6, call("getReverseLocation", "{\"latitude\":37.39,\"longitude\":-122.04}").getInt("errorCode"));
    // After acceptance both useGoogle and useGps read true, although prefs set both false just
    // before.
    assertTrue(call("acceptTermsOfUse", "{}").getBoolean("returnValue"));
    JSONObject p = call("getLocationServicePrefs", "{}");
    assertTrue(p.getBoolean("isTermsOfUseAccepted") && p.getBoolean("useGoogle") && p.getBoolean("useGps"));

    // fine: the GPS fix from the TIL; coarse: the network position of the location adapter
    JSONObject fine = call("getCurrentPosition", "{\"accuracy\":1,\"responseTime\":1}");
    assertEquals(0, fine.getInt("errorCode"));
    assertEquals(37.3930943, fine.getDouble("latitude"), 1e-7);
    // Zero tolerance: 8 for the GPS fix, and 150 for the network fix below.
    assertEquals(8, fine.getDouble("horizAccuracy"), 0);
    // Accuracy 2 only has to succeed; its source is not checked.
    JSONObject medium = call("getCurrentPosition", "{\"accuracy\":2}");
    assertEquals(0, medium.getInt("errorCode"));
    JSONObject coarse = call("getCurrentPosition", "{\"accuracy\":3,\"responseTime\":1}");
    assertEquals(0, coarse.getInt("errorCode"));
    assertEquals(37.392, coarse.getDouble("latitude"), 1e-7);
    assertEquals(150, coarse.getDouble("horizAccuracy"), 0);
  }

  @Test
  public void trackingAndRawData() throws Exception {
    call("acceptTermsOfUse", "{}");
    prefs(true, true, true);
    HubClient.Call raw = BusFixture.client().call(L + "getRawData", "{\"subscribe\":true}");
    HubClient.Call track = BusFixture.client().call(L + "startTracking", "{\"subscribe\":true}");
    try {
      // the first fix may be the network one; GPS fixes then follow each second
      JSONObject fix = null;
      // Three fixes are read so that the last one is a GPS fix whatever source the first came
      // from. The exact longitude then confirms it.
      for (int i = 0; i < 3; i++) {
        fix = track.nextJSON(BusFixture.WAIT);
        assertNotNull("tracking fix " + i, fix);
        assertEquals(0, fix.getInt("errorCode"));
      }
      assertEquals(-122.0426077, fix.getDouble("longitude"), 1e-7);
      JSONObject r = raw.nextJSON(BusFixture.WAIT);
      assertEquals(2, r.getJSONArray("cellinfo").length());
      assertEquals(10001, r.getJSONArray("cellinfo").getJSONObject(0).getInt("cellId"));
      assertEquals("StandInNet", r.getJSONArray("wifiinfo").getJSONObject(0).getString("ssid"));
    } finally {
      track.cancel();
      raw.cancel();
    }
  }

  @Test
  public void reverseGeocoding() throws Exception {
    call("acceptTermsOfUse", "{}");
    JSONObject a = call("getReverseLocation", "{\"latitude\":37.39,\"longitude\":-122.04}");
    assertEquals(0, a.getInt("errorCode"));
    assertEquals("Sunnyvale", a.getString("city"));
    assertEquals("94085", a.getString("zipcode"));
    assertEquals("Paris", call("getReverseLocation", "{\"latitude\":48.8584,\"longitude\":2.2945}").getString("city"));
    assertEquals("Japan", call("getReverseLocation", "{\"latitude\":35.6586,\"longitude\":139.7454}").getString("country"));
    LocationAdapterStandIn adapter = (LocationAdapterStandIn) Hub.STAND_INS.get("location.locationadapter.palm");
    List<JSONObject> asked = adapter.calls("reverselocation");
    // The last reverselocation request sent to the adapter must carry radioType 3.
    assertEquals(3, asked.get(asked.size() - 1).getInt("radioType"));
  }

  /** The white list (accepted for an hour) and the blacklist (rejected for an hour). */
  @Test
  public void permissionPolicy() throws Exception {
    call("acceptTermsOfUse", "{}");
    // With autoLocate off, an app's request waits on a prompt, which reaches the notification
    // subscriber.
    prefs(false, true, true);
    HubClient.Call prompts = BusFixture.client().call(L + "registerForLocationServiceNotifications", "{\"subscribe\":true}");
    try {
      assertTrue(prompts.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
      // The request from this app stays pending. A second request while the prompt is open returns
      // 7 at once, and after the rejection both the pending request and a new one return 8.
      HubClient.Call first = BusFixture.client().call(L + "getCurrentPosition", "{\"accuracy\":1}", "com.example.app.nosy", false);
      assertEquals("com.example.app.nosy", prompts.nextJSON(BusFixture.WAIT).getString("appId"));
      assertEquals(7, callAs("com.example.app.nosy", "getCurrentPosition", "{\"accuracy\":1}").getInt("errorCode"));
      assertTrue(call("rejectLocationRequest", "{\"appId\":\"com.example.app.nosy\"}").getBoolean("returnValue"));
      assertEquals(8, first.nextJSON(BusFixture.WAIT).getInt("errorCode"));
      assertEquals(8, callAs("com.example.app.nosy", "getCurrentPosition", "{\"accuracy\":1}").getInt("errorCode"));

      HubClient.Call pending = BusFixture.client().call(L + "getCurrentPosition", "{\"accuracy\":1}", "com.example.app.maps", false);
      assertEquals("com.example.app.maps", prompts.nextJSON(BusFixture.WAIT).getString("appId"));
      // Accepting the app answers its pending request with a fix, and a new request from it also
      // succeeds.
      assertTrue(call("acceptLocationRequest", "{\"appId\":\"com.example.app.maps\"}").getBoolean("returnValue"));
      assertEquals(0, pending.nextJSON(BusFixture.WAIT).getInt("errorCode"));
      assertEquals(0, callAs("com.example.app.maps", "getCurrentPosition", "{\"accuracy\":1}").getInt("errorCode"));
    } finally {
      prompts.cancel();
    }
  }

  @Test
  public void preferencesReachTheModem() throws Exception {
    call("acceptTermsOfUse", "{}");
    prefs(true, true, true);
    // Turning GPS off sends emergencyonly as the modem's location privacy, and turning it back on
    // sends none.
    assertTrue(call("setUseGps", "{\"useGps\":false}").getBoolean("returnValue"));
    assertEquals("emergencyonly", til.lastArgs("tel.setlocationprivacy")[0]);
    assertTrue(!call("getUseGps", "{}").getBoolean("useGps"));
    assertTrue(call("setUseGps", "{\"useGps\":true}").getBoolean("returnValue"));
    assertEquals("none", til.lastArgs("tel.setlocationprivacy")[0]);
    assertTrue(call("setGeotagPhotos", "{\"geotagPhotos\":true}").getBoolean("returnValue"));
    JSONObject p = call("getLocationServicePrefs", "{}");
    assertTrue(p.getBoolean("autoLocate") && p.getBoolean("useGps") && p.getBoolean("geotagPhotos"));
  }

  @Test
  public void modemGpsControl() throws Exception {
    HubClient.Call mt = BusFixture.client().call(L + "mtfixNotification", "{\"subscribe\":true}");
    try {
      // A short pause gives the subscription time to register before the notification is pushed.
      Thread.sleep(300);
      // Pushes a gpsmtfixrequestnotification whose type and client name must arrive on the
      // subscription.
      til.notify("tel.gpsmtfixrequestnotification", "notifyverify", "a", "Emergency Centre", "name");
      JSONObject n = mt.nextJSON(BusFixture.WAIT);
      assertEquals("Emergency Centre", n.getString("clientname"));
      assertEquals("notifyverify", n.getString("type"));
    } finally {
      mt.cancel();
    }
    // clearGpsData is sent without reading its reply. The loop then waits up to BusFixture.WAIT
    // for the modem command to be recorded.
    BusFixture.client().call(L + "clearGpsData", "{}");
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (til.lastArgs("tel.gpsclearassistancedata") == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals("all", til.lastArgs("tel.gpsclearassistancedata")[0]);
  }

  @Test
  public void backgroundCollectionUpload() throws Exception {
    call("acceptTermsOfUse", "{}");
    prefs(true, true, true);
    LocationAdapterStandIn adapter = (LocationAdapterStandIn) Hub.STAND_INS.get("location.locationadapter.palm");
    // Uploads are counted before collection is switched on, so only an upload after the switch
    // ends the wait.
    int before = adapter.calls("upload").size();
    assertTrue(call("setUseBackgroundDataCollection", "{\"useBackgroundDataCollection\":true}").getBoolean("returnValue"));
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (adapter.calls("upload").size() == before && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    List<JSONObject> uploads = adapter.calls("upload");
    JSONObject up = uploads.get(uploads.size() - 1);
    assertEquals(2, up.getJSONArray("cellinfo").length());
    assertEquals("Stand-in", up.getString("carrierName"));
    // Collection is switched off again at the end, and the reply is not checked.
    call("setUseBackgroundDataCollection", "{\"useBackgroundDataCollection\":false}");
  }

  /** The GPS mode of a single fix: from the phone state, the connection and the carrier policy. */
  @Test
  public void gpsModeChoice() throws Exception {
    GPSDataEngine gps = GPSDataEngine.getInstance();
    LocationService service = LocationService.getInstance();
    try {
      // In these rows, policy 1 with the phone on gives msassisted in state 3 and msbased in state
      // 2, and policy 0 gives msbased. Under policy 2, app com.example.a, which is absent from the
      // colon-separated list, gets standalone, while listed com.example.b gets msassisted even in
      // state 1. Phone status 0 gives standalone.
      String[][] cases = { // msAssistedAllowed, privileged apps, connection state, phone on, app, mode
          { "1", "", "3", "1", "com.example.a", "msassisted" },
          { "1", "", "2", "1", "com.example.a", "msbased" },
          { "0", "", "3", "1", "com.example.a", "msbased" },
          { "2", "com.example.priv:com.example.b", "3", "1", "com.example.a", "standalone" },
          { "2", "com.example.priv:com.example.b", "1", "1", "com.example.b", "msassisted" },
          { "1", "", "3", "0", "com.example.a", "standalone" } };
      for (String[] c : cases) {
        gps.setPolicy(Integer.parseInt(c[0]), c[1]);
        gps.setConnectionState(Integer.parseInt(c[2]));
        service.phoneStatus = Integer.parseInt(c[3]);
        // Each case starts a single-fix request, and the mode is read from the first argument of
        // the last tel.gpsgetfix the modem received.
        gps.doStart(LBSConstants.SINGLE_FIX_REQUEST, 50, 5, c[4], "", "");
        // The message joins the row, so a failing case is named.
        assertEquals(String.join(",", c), c[5], til.lastArgs("tel.gpsgetfix")[0]);
      }
    } finally {
      // Puts back policy 1 with no privileged apps, state 3 and the phone on, the same values the
      // first row uses.
      gps.setPolicy(1, null);
      gps.setConnectionState(3);
      service.phoneStatus = 1;
    }
  }

  @Test
  public void version() throws Exception {
    assertEquals("0.1", call("version", "{}").getString("version"));
  }
}
