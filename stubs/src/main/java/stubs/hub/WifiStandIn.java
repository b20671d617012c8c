/*
 * Stand-in for the platform's Wi-Fi service (com.belraria.wifi): getstatus reports the radio
 * associated with one network, getaplist a scan of two access points (timestamp in seconds).
 */
package stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiStandIn implements Hub.StandIn {

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("getstatus")) {
      return new JSONObject().put("returnValue", true).put("status", "connectionStateChanged")
          .put("networkInfo", new JSONObject().put("ssid", "StandInNet").put("connectState", "ipConfigured")).toString();
    }
    if (method.equals("getaplist")) {
      JSONArray found = new JSONArray()
          .put(ap("StandInNet", 70, "00:11:22:33:44:55", "6"))
          .put(ap("Neighbour", 35, "00:11:22:33:44:66", "11"));
      return new JSONObject().put("returnValue", true).put("timestamp", System.currentTimeMillis() / 1000.0)
          .put("foundNetworks", found).toString();
    }
    return "{\"returnValue\":true}";
  }

  private static JSONObject ap(String ssid, int signal, String bssid, String channel) throws JSONException {
    return new JSONObject().put("networkInfo", new JSONObject().put("ssid", ssid).put("signalLevel", signal))
        .put("apInfo", new JSONObject().put("bssid", bssid).put("channel", channel));
  }
}
