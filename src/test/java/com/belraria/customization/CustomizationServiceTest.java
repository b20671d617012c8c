/*
 * Drives the customization service over the bus after CarrierFixture.start. Its effects are
 * checked through system preferences, marker files under /var/luna/data/Apps/Customization, the
 * files it copies, and the apps it asks the application manager in Hub.STAND_INS to open.
 */
package com.belraria.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.data.carriernetworksettings.CarrierFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.ApplicationManagerStandIn;
import stubs.hub.BusFixture;
import stubs.hub.Hub;

/** The working folder holds Customization/ (010_customization/conf/Customization). */
public class CustomizationServiceTest {
  static final String U = "luna://com.belraria.customization/";
  static final String PREFS = "luna://com.belraria.systemservice/getPreferences";

  @BeforeClass
  public static void launch() throws Exception {
    CarrierFixture.start();
    BusFixture.launch("com.belraria.customization", "com.belraria.customization.CustomizationService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(U + method, json);
  }

  static String pending(String method) throws Exception {
    // Returns the first reply of the call as a raw string, for methods that answer with plain
    // text.
    return BusFixture.client().call(U + method, "{}").next(BusFixture.WAIT);
  }

  static void waitFor(File f, boolean exists) throws InterruptedException {
    // Polls every 100 ms until the file's existence matches or BusFixture.WAIT has passed. It
    // never fails on its own, so callers must assert afterwards.
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (f.exists() != exists && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  @Test
  public void nonLocalizedDefaults() throws Exception {
    File done = new File("/var/luna/data/Apps/Customization/non_loc_complete.txt");
    // The reset removes the completion marker, so its later appearance shows that this run
    // finished.
    assertTrue(call("resetNonLocalizedCustomization", "{}").getBoolean("returnValue"));
    assertFalse(done.exists());
    assertTrue(call("populateNonLocalizedDefaults", "{}").getBoolean("returnValue"));
    waitFor(done, true);
    assertTrue("all calls answered", done.exists());
    assertEquals("Stand-in Ring", BusFixture.call(PREFS, "{\"keys\":[\"ringtone\"]}").getJSONObject("ringtone").getString("name"));
    // No service calls remain pending once the completion marker is written.
    assertEquals("there are no unsent customization messages", pending("listPendingNonLocServiceCalls"));
    assertTrue(new File("/tmp/customization/welcome.txt").exists());

    assertTrue(call("populateSystemCustomizationDefaults", "{}").getBoolean("returnValue"));
    waitFor(new File("/var/luna/data/Apps/Customization/system_cust_complete.txt"), true);
    assertEquals("HH12", BusFixture.call(PREFS, "{\"keys\":[\"timeFormat\"]}").getString("timeFormat"));
  }

  /** The locale's file merged with the carrier's (310/260) bookmarks; answered when all are sent. */
  @Test
  public void localizedDefaults() throws Exception {
    ApplicationManagerStandIn apps = (ApplicationManagerStandIn) Hub.STAND_INS.get("com.belraria.applicationManager");
    // Counted before the call, so only the apps opened by this populateDefaults are checked.
    int before = apps.opened().size();
    JSONObject done = call("populateDefaults", "{\"language\":\"en\",\"country\":\"US\"}");
    assertTrue(done.getBoolean("returnValue"));
    List<JSONObject> opened = apps.opened();
    assertEquals(before + 1, opened.size());
    JSONObject browser = opened.get(before);
    assertEquals("com.belraria.app.browser", browser.getString("id"));
    JSONArray bookmarks = browser.getJSONObject("params").getJSONObject("defaultData").getJSONArray("bookmarks");
    // Three bookmarks, with the carrier's entry in third place.
    assertEquals(3, bookmarks.length());
    assertEquals("Stand-in Mobile", bookmarks.getJSONObject(2).getString("title"));
    assertEquals("us", BusFixture.call(PREFS, "{\"keys\":[\"region\"]}").getString("region"));
    // The started marker is gone once populateDefaults has answered.
    assertFalse(new File("/var/luna/data/Apps/Customization/loc_started.txt").exists());
  }

  @Test
  public void copyBinariesStaysInsideItsTree() throws Exception {
    File dest = Files.createTempDirectory("custdest").toFile();
    // A subdir of /tmp copies that part of the tree into dest, keeping its relative path.
    assertTrue(call("copyBinaries", new JSONObject().put("dest", dest.getPath()).put("subdir", "/tmp").toString()).getBoolean("returnValue"));
    assertTrue(new File(dest, "tmp/customization/welcome.txt").exists());
    File outside = Files.createTempDirectory("custout").toFile();
    // A subdir that climbs out with .. still returns true, but nothing is copied.
    assertTrue(call("copyBinaries", new JSONObject().put("dest", outside.getPath()).put("subdir", "/../conf").toString()).getBoolean("returnValue"));
    assertEquals(0, outside.list().length);
  }
}
