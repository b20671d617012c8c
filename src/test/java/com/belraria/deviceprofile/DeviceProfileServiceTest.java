/*
 * Launches the device profile service and checks that the profile, the separate device id call and
 * the NDU id call agree. The device id inside the profile must equal the one getDeviceId returns,
 * while the NDU id is checked only for its length.
 */
package com.belraria.deviceprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

public class DeviceProfileServiceTest {

  static final String D = "palm://com.belraria.deviceprofile/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.deviceprofile", "com.belraria.deviceprofile.DeviceProfileService");
  }

  @Test
  public void profileNduIdAndDeviceIdAgree() throws Exception {
    JSONObject profile = BusFixture.call(D + "getDeviceProfile", "{}");
    // returnValue is checked first, so a failed call stops here rather than on a missing
    // deviceInfo field.
    assertTrue(profile.getBoolean("returnValue"));
    JSONObject info = profile.getJSONObject("deviceInfo");
    assertEquals("castle", info.getString("deviceModel"));
    // the device id is the IMEI of fakeProperties.txt; the NDU id is made up (hosted) and 40 long
    assertEquals("IMEI:356938035643809", info.getString("deviceId"));
    assertEquals("IMEI:356938035643809", BusFixture.call(D + "getDeviceId", "{}").getString("deviceId"));
    // Even with subscribe set, BusFixture.call gives back a single reply, which is what is
    // measured.
    assertEquals(40, BusFixture.call(D + "getNduId", "{\"subscribe\":true}").getString("nduId").length());
  }
}
