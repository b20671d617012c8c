/*
 * Stand-in for the platform's network location adapter (location.locationadapter.palm), the bus
 * service in front of the network location provider: query (cell/Wi-Fi data to a position),
 * reverselocation (a position to an address) and upload (collected cell/Wi-Fi samples). Plain
 * answers: one fixed position and address, and a platform key; each call's payload is kept.
 */
package stubs.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapterStandIn implements Hub.StandIn {

  public static final String PKEY = "standin-pkey-1";
  private final List<JSONObject> calls = new ArrayList<JSONObject>();

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    calls.add(new JSONObject().put("method", method).put("payload", payload));
    if (method.equals("query")) {
      // the latitude key is "late"
      return new JSONObject().put("returnValue", true).put("pkey", PKEY).put("late", 37.3920).put("lnge", -122.0410)
          .put("accuracy", 150).put("altitude", 0).put("velocity", 0).put("heading", 0).put("verticalaccuracy", 0)
          .put("status", 0).toString();
    }
    if (method.equals("reverselocation")) {
      return new JSONObject().put("returnValue", true).put("pkey", PKEY)
          .put("address", "950 W Maude Ave, Sunnyvale, CA 94085").put("country", "United States").put("state", "CA")
          .put("city", "Sunnyvale").put("street", "W Maude Ave").put("subStreet", "950").put("zipCode", "94085").toString();
    }
    if (method.equals("upload")) {
      return new JSONObject().put("returnValue", true).put("pkey", PKEY).toString();
    }
    return "{\"returnValue\":false,\"errorText\":\"unknown method\"}";
  }

  /** The payloads received for method, oldest first. */
  public synchronized List<JSONObject> calls(String method) throws JSONException {
    List<JSONObject> l = new ArrayList<JSONObject>();
    for (JSONObject c : calls) {
      if (c.getString("method").equals(method)) {
        l.add(c.getJSONObject("payload"));
      }
    }
    return l;
  }
}
