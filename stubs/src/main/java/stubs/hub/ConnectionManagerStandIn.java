/*
 * Stand-in for the platform's connection manager (com.belraria.connectionmanager): getstatus
 * answers that the phone is online over both Wi-Fi and the cellular data (WAN) connection.
 */
package stubs.hub;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManagerStandIn implements Hub.StandIn {

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("getstatus")) {
      return new JSONObject().put("returnValue", true).put("isInternetConnectionAvailable", true)
          .put("wifi", new JSONObject().put("state", "connected").put("ssid", "StandInNet").put("ipAddress", "127.0.0.1"))
          .put("wan", new JSONObject().put("state", "connected").put("network", "umts").put("ipAddress", "127.0.0.1"))
          .toString();
    }
    return "{\"returnValue\":true}";
  }
}
