/*
 * Stand-in for the platform's push service (com.belraria.pubsubservice; devicewipe watches it as
 * com.palm.pubsubservice): initializeAccount {jabberId, token} and registerItemCallback
 * {node, endpoint, app} are recorded (kept in a list and printed) and answer {returnValue:true};
 * subscribeConnStatus answers that the push session is up {returnValue, session:true}.
 * Nothing is pushed from here: a push is a call of the endpoint, made with LunaSend.
 */
package stubs.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PubsubStandIn implements Hub.StandIn {

  private final List<String> calls = new ArrayList<String>();

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("subscribeConnStatus")) {
      return new JSONObject().put("returnValue", true).put("session", true).toString();
    }
    if (method.equals("initializeAccount") || method.equals("registerItemCallback")) {
      calls.add(method + " " + payload);
      System.out.println("pubsub stand-in: " + method + " " + payload.optString("node", payload.optString("jabberId")));
      return "{\"returnValue\":true}";
    }
    return new JSONObject().put("returnValue", false).put("errorText", "Unknown method " + method).toString();
  }

  /** The initializeAccount and registerItemCallback calls received so far. */
  public synchronized List<String> registrations() {
    return new ArrayList<String>(calls);
  }
}
