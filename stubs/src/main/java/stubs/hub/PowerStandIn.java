/*
 * Stand-in for the platform's power daemon (com.belraria.power) as the scheduler uses it: RTC
 * alarms (time/alarmQuery, time/alarmAddCalendar, time/alarmRemove) and activity holds
 * (com/belraria/power/activityStart, activityEnd). Alarms are only recorded: hosted, the
 * scheduler's own Java timer fires the jobs. Other methods answer {"returnValue":true}.
 */
package stubs.hub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerStandIn implements Hub.StandIn {

  private final Map<Long, JSONObject> alarms = new LinkedHashMap<Long, JSONObject>();
  private long nextAlarmId = 0;

  public synchronized String answer(String category, String method, JSONObject payload) throws JSONException {
    if (category.equals("/time") && method.equals("alarmAddCalendar")) {
      long id = ++nextAlarmId;
      alarms.put(id, payload);
      return new JSONObject().put("returnValue", true).put("alarmId", id).toString();
    }
    if (category.equals("/time") && method.equals("alarmRemove")) {
      boolean removed = alarms.remove(payload.optLong("alarmId")) != null;
      return new JSONObject().put("returnValue", removed).toString();
    }
    if (category.equals("/time") && method.equals("alarmQuery")) {
      JSONArray list = new JSONArray();
      for (Map.Entry<Long, JSONObject> e : alarms.entrySet()) {
        if (payload.optString("key").equals(e.getValue().optString("key"))) {
          list.put(new JSONObject().put("alarmId", e.getKey()).put("key", e.getValue().optString("key")));
        }
      }
      return new JSONObject().put("returnValue", true).put("alarms", list).toString();
    }
    return "{\"returnValue\":true}";
  }
}
