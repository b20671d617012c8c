/*
 * Checks the find-apps service against a local app catalog server that takes a free port and is
 * stopped after the class. Each test puts the catalog URL in findapps.webservice.url, and call
 * launches the service before every request. call then strips the single quotes around the reply
 * before parsing it. The last test also launches a second copy under another name, pointed at an
 * unreachable address, to show what a handler returns when init failed.
 */
package com.belraria.findapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.appcatalog.AppCatalogServer;
import stubs.hub.BusFixture;

public class FindAppsServiceTest {

  static final String FINDAPPS = "palm://com.belraria.findapps/";
  static AppCatalogServer catalog;

  @BeforeClass
  public static void startCatalog() throws Exception {
    catalog = new AppCatalogServer(0).start();
  }

  @AfterClass
  public static void stopCatalog() {
    catalog.stop();
  }

  /** The service's replies are wrapped in single quotes. */
  static JSONObject call(String method, String json) throws Exception {
    // The launch happens inside call, after the test has set findapps.webservice.url.
    BusFixture.launch("com.belraria.findapps", FindAppsService.class.getName());
    // The reply is read as a raw string with next, not nextJSON, because the quoted text is not
    // JSON until the quotes are cut.
    String reply = BusFixture.client().call(FINDAPPS + method, json).next(BusFixture.WAIT);
    assertTrue(reply, reply.startsWith("'") && reply.endsWith("'"));
    // substring(1, length - 1) drops one quote at each end. The assertion above ensures both are
    // there.
    return new JSONObject(reply.substring(1, reply.length() - 1));
  }

  @Test
  public void getAppsListSearchesTheCatalog() throws Exception {
    System.setProperty("findapps.webservice.url", catalog.getUrl());
    JSONArray apps = call("getAppsList", "{\"searchText\":\"weather\"}").getJSONArray("appSummary");
    assertEquals(1, apps.length());
    assertEquals("1001", apps.getJSONObject(0).getString("id"));
    assertEquals("4.5", apps.getJSONObject(0).getString("averageRating"));
  }

  @Test
  public void getAppDetailsGivesTheApp() throws Exception {
    System.setProperty("findapps.webservice.url", catalog.getUrl());
    JSONObject app = call("getAppDetails", "{\"appId\":\"1002\"}");
    assertEquals("Tip Calculator", app.getString("title"));
    assertEquals("1", app.getString("cntRating"));
  }

  @Test
  public void getUserRatingsGivesTheComments() throws Exception {
    System.setProperty("findapps.webservice.url", catalog.getUrl());
    JSONArray ratings = call("getUserRatings", "{\"appId\":\"1001\"}").getJSONArray("userRating");
    assertEquals(2, ratings.length());
    assertEquals("Accurate & quick", ratings.getJSONObject(0).getString("comment"));
  }

  @Test
  public void errorsFromTheCatalogAndBeforeInit() throws Exception {
    System.setProperty("findapps.webservice.url", catalog.getUrl());
    BusFixture.launch("com.belraria.findapps", FindAppsService.class.getName());
    // a SOAP fault "code,message" comes back as the handler's exception
    JSONObject fault = BusFixture.call(FINDAPPS + "getUserRatings", "{\"appId\":\"9999\"}");
    assertTrue(fault.getString("errorText"), fault.getString("errorText").contains("No such application: 9999 (DISC0040)"));
    // getAppDetails without an appId gives the error code FA00100.
    assertEquals("FA00100", BusFixture.call(FINDAPPS + "getAppDetails", "{}").getString("errorCode"));

    // init could not reach the catalog: every handler gives the code's own error
    System.setProperty("findapps.webservice.url", "http://127.0.0.1:1/appdiscoveryws/services/ws");
    BusFixture.launch("com.belraria.findapps.offline", FindAppsService.class.getName());
    JSONObject error = BusFixture.call("palm://com.belraria.findapps.offline/getAppsList", "{}");
    assertTrue(error.getString("errorText"), error.getString("errorText").contains("Service has not been init'd."));
    // Puts the working catalog URL back so that the unreachable one does not stay in the system
    // properties.
    System.setProperty("findapps.webservice.url", catalog.getUrl());
  }
}
