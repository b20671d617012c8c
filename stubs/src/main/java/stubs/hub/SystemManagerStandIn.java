/*
 * Stand-in for the platform's system manager (com.belraria.systemmanager): getBootStatus reports
 * the boot finished.
 */
package stubs.hub;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemManagerStandIn implements Hub.StandIn {

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("getBootStatus")) {
      return new JSONObject().put("returnValue", true).put("finished", true).toString();
    }
    return "{\"returnValue\":true}";
  }
}
