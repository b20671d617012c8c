/*
 * Stand-in for the platform's storage daemon (com.belraria.storage) as device wipe uses it:
 * erase/Wipe erases nothing here, it is only recorded (kept in a list and printed).
 * Other methods answer {"returnValue":true}.
 */
package stubs.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageStandIn implements Hub.StandIn {

  private final List<String> calls = new ArrayList<String>();

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    if (category.equals("/erase") && method.equals("Wipe")) {
      calls.add(category + "/" + method + " " + payload);
      System.out.println("storage stand-in: erase/Wipe called (recorded, nothing erased)");
    }
    return "{\"returnValue\":true}";
  }

  /** The wipe calls received so far. */
  public synchronized List<String> wipes() {
    return new ArrayList<String>(calls);
  }
}
