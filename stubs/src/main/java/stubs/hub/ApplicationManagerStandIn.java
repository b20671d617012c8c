/*
 * Stand-in for the platform's application manager (com.belraria.applicationManager): open
 * {id, params} is answered with a process id and kept (the apps themselves are not here);
 * addLaunchPoint is answered with a new launchPointId.
 */
package stubs.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationManagerStandIn implements Hub.StandIn {

  private final List<JSONObject> opened = new ArrayList<JSONObject>();
  private int nextProcess = 1000;

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    if (method.equals("open")) {
      opened.add(payload);
      return new JSONObject().put("returnValue", true).put("processId", String.valueOf(nextProcess++)).toString();
    }
    if (method.equals("addLaunchPoint")) {
      return new JSONObject().put("returnValue", true).put("launchPointId", String.valueOf(nextProcess++)).toString();
    }
    return "{\"returnValue\":true}";
  }

  /** The payloads of the open calls received, oldest first. */
  public synchronized List<JSONObject> opened() {
    return new ArrayList<JSONObject>(opened);
  }
}
