/*
 * Stand-in for the platform's network location adapter (location.locationadapter.palm), the bus
 * service in front of the network location provider: query (cell/Wi-Fi data to a position),
 * reverselocation (a position to an address) and upload (collected cell/Wi-Fi samples). Plain
 * answers: one fixed position, the address of the place in its small table nearest the position
 * asked, and a platform key; each call's payload is kept.
 */
package stubs.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapterStandIn implements Hub.StandIn {

  public static final String PKEY = "standin-pkey-1";
  private final List<JSONObject> calls = new ArrayList<JSONObject>();
  /** latitude, longitude, address, country, state, city, street, subStreet, zipCode; the first is the fixed position's. */
  private static final String[][] PLACES = {
      { "37.3920", "-122.0410", "950 W Maude Ave, Sunnyvale, CA 94085", "United States", "CA", "Sunnyvale", "W Maude Ave", "950", "94085" },
      { "40.7484", "-73.9857", "350 5th Ave, New York, NY 10118", "United States", "NY", "New York", "5th Ave", "350", "10118" },
      { "51.5007", "-0.1246", "Westminster Bridge Rd, London SE1 7PB", "United Kingdom", "England", "London", "Westminster Bridge Rd", "", "SE1 7PB" },
      { "48.8584", "2.2945", "5 Avenue Anatole France, 75007 Paris", "France", "Ile-de-France", "Paris", "Avenue Anatole France", "5", "75007" },
      { "35.6586", "139.7454", "4-2-8 Shibakoen, Minato, Tokyo 105-0011", "Japan", "Tokyo", "Minato", "Shibakoen", "4-2-8", "105-0011" } };

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    calls.add(new JSONObject().put("method", method).put("payload", payload));
    if (method.equals("query")) {
      // the latitude key is "late"
      return new JSONObject().put("returnValue", true).put("pkey", PKEY).put("late", 37.3920).put("lnge", -122.0410)
          .put("accuracy", 150).put("altitude", 0).put("velocity", 0).put("heading", 0).put("verticalaccuracy", 0)
          .put("status", 0).toString();
    }
    if (method.equals("reverselocation")) {
      String[] p = nearest(payload.getDouble("latitude"), payload.getDouble("longitude"));
      return new JSONObject().put("returnValue", true).put("pkey", PKEY).put("address", p[2]).put("country", p[3])
          .put("state", p[4]).put("city", p[5]).put("street", p[6]).put("subStreet", p[7]).put("zipCode", p[8]).toString();
    }
    if (method.equals("upload")) {
      return new JSONObject().put("returnValue", true).put("pkey", PKEY).toString();
    }
    return "{\"returnValue\":false,\"errorText\":\"unknown method\"}";
  }

  /** The place with the shortest great-circle distance to lat/lon (degrees). */
  static String[] nearest(double lat, double lon) {
    String[] best = null;
    double bestD = Double.MAX_VALUE;
    for (String[] p : PLACES) {
      double a = Math.toRadians(lat), b = Math.toRadians(Double.parseDouble(p[0]));
      double d = Math.acos(Math.min(1, Math.sin(a) * Math.sin(b)
          + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(lon - Double.parseDouble(p[1])))));
      if (d < bestD) {
        bestD = d;
        best = p;
      }
    }
    return best;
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
