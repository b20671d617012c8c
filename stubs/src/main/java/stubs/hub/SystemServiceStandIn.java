/*
 * Stand-in for the platform's system service (com.belraria.systemservice): preferences kept in
 * memory (setPreferences stores the given keys, getPreferences {keys:[...]} answers them; locale
 * defaults to the JVM's), and time/getSystemTime with the JVM's zone and its compiled zone file.
 */
package stubs.hub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemServiceStandIn implements Hub.StandIn {

  private final Map<String, Object> preferences = new HashMap<String, Object>();

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    if (category.equals("/time") && method.equals("getSystemTime")) {
      String zone = TimeZone.getDefault().getID();
      return new JSONObject().put("returnValue", true).put("utc", System.currentTimeMillis() / 1000)
          .put("timezone", zone).put("timeZoneFile", "/usr/share/zoneinfo/" + zone).toString();
    }
    if (method.equals("setPreferences")) {
      for (Iterator<?> i = payload.keys(); i.hasNext();) {
        String key = (String) i.next();
        if (!key.equals("subscribe")) {
          preferences.put(key, payload.get(key));
        }
      }
      return "{\"returnValue\":true}";
    }
    if (method.equals("getPreferences")) {
      JSONObject reply = new JSONObject().put("returnValue", true);
      JSONArray keys = payload.optJSONArray("keys");
      for (int i = 0; keys != null && i < keys.length(); i++) {
        String key = keys.getString(i);
        Object value = preferences.get(key);
        if (value == null && key.equals("locale")) {
          Locale l = Locale.getDefault();
          value = new JSONObject().put("languageCode", l.getLanguage()).put("countryCode", l.getCountry().toLowerCase());
        }
        if (value != null) {
          reply.put(key, value);
        }
      }
      return reply.toString();
    }
    return "{\"returnValue\":true}";
  }
}
