/*
 * Stand-in for the platform's preferences service (com.belraria.preferences) as accountservices
 * and devicewipe use it: systemProperties/Get {key} answers {returnValue, <key>:value} with the
 * device's own value, read from com.belraria.deviceprofile's getDeviceProfile (the profile that
 * the account server was given): com.belraria.properties.nduid its nduId,
 * com.belraria.properties.deviceName its deviceModel, com.belraria.properties.DMCARRIER its
 * carrier. It connects to the hub (hub.port) to ask, so the answer comes a little later.
 */
package stubs.hub;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesStandIn implements Hub.StandIn {

  private static final Map<String, String> FIELDS = new HashMap<String, String>();

  static {
    FIELDS.put("com.belraria.properties.nduid", "nduId");
    FIELDS.put("com.belraria.properties.deviceName", "deviceModel");
    FIELDS.put("com.belraria.properties.DMCARRIER", "carrier");
  }

  public String answer(String category, String method, JSONObject payload) throws JSONException {
    return null;
  }

  public void answer(String category, String method, JSONObject payload, Consumer<String> reply) throws JSONException {
    final String key = payload.optString("key");
    final String field = FIELDS.get(key);
    if (!method.equals("Get") || field == null) {
      reply.accept(new JSONObject().put("returnValue", false).put("errorText", "No value for " + key).toString());
      return;
    }
    new Thread("preferences " + key) {
      public void run() {
        try (HubClient hub = new HubClient(Integer.getInteger("hub.port", Hub.DEFAULT_PORT))) {
          JSONObject profile = hub.call("palm://com.belraria.deviceprofile/getDeviceProfile", "{}").nextJSON(10000);
          JSONObject info = (profile == null) ? null : profile.optJSONObject("deviceInfo");
          if (info == null || !info.has(field)) {
            reply.accept(new JSONObject().put("returnValue", false).put("errorText", "The device profile has no " + field).toString());
          } else {
            reply.accept(new JSONObject().put("returnValue", true).put(key, info.getString(field)).toString());
          }
        } catch (Exception e) {
          System.err.println("preferences stand-in: " + e);
        }
      }
    }.start();
  }
}
