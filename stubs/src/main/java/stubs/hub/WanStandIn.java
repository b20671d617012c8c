/*
 * Stand-in for the platform's WAN (cellular data) daemon, com.belraria.wan, as the MMS code uses
 * it: getstatus answers that the data connection is attached and usable, with one connection up
 * on 127.0.0.1 that carries both the internet and the mms services (the loopback address is the
 * "MMS interface" the MMS transport binds to); connectservice and disconnectservice
 * {"service":...} are accepted. A subscription gets only this one answer.
 */
package stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WanStandIn implements Hub.StandIn {

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("getstatus")) {
      JSONObject connection = new JSONObject().put("service", new JSONArray().put("internet").put("mms"))
          .put("connectstatus", "active").put("ipaddress", "127.0.0.1");
      return new JSONObject().put("returnValue", true).put("subscribed", payload.optBoolean("subscribe"))
          .put("networkstatus", "attached").put("dataaccess", "usable")
          .put("connectedservices", new JSONArray().put(connection)).toString();
    }
    if (method.equals("connectservice") || method.equals("disconnectservice")) {
      return new JSONObject().put("returnValue", true).put("errorCode", 0).toString();
    }
    return new JSONObject().put("returnValue", false).put("errorText", "Unknown method " + method).toString();
  }
}
