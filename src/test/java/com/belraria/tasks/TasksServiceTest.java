/*
 * Drives the tasks service over the bus: it creates task lists and tasks, reorders tasks with
 * moveTask, then sets due dates, marks tasks completed and purges them. It also checks the
 * dashboard replies of an appInit subscription. The service is launched once for the whole class,
 * so each test makes a list of its own and reads only that list.
 */
package com.belraria.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

public class TasksServiceTest {

  static final String T = "palm://com.belraria.tasks/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.tasks", "com.belraria.tasks.TasksService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(T + method, json);
  }

  /**
   * Lists the subjects in getTasks order, separated by spaces, with "+" after completed tasks; for
   * example "stamps+ milk+", or "" for an empty list.
   */
  static String subjects(String listId) throws Exception {
    JSONArray list = call("getTasks", "{\"taskListId\":\"" + listId + "\"}").getJSONArray("list");
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < list.length(); i++) {
      b.append(list.getJSONObject(i).getString("subject")).append(list.getJSONObject(i).optBoolean("completed") ? "+" : "").append(' ');
    }
    return b.toString().trim();
  }

  @Test
  public void listsAndItems() throws Exception {
    String list = call("saveTaskList", "{\"name\":\"Errands\"}").getString("id");
    for (String s : new String[] {"milk", "bread", "stamps"}) {
      call("saveTask", "{\"taskListId\":\"" + list + "\",\"subject\":\"" + s + "\"}");
    }
    assertEquals("milk bread stamps", subjects(list));
    JSONArray tasks = call("getTasks", "{\"taskListId\":\"" + list + "\"}").getJSONArray("list");
    // Index 2 is stamps, the last task saved.
    String stamps = tasks.getJSONObject(2).getString("id");
    // Moving from index 2 to 0 puts stamps first: "stamps milk bread".
    assertTrue(call("moveTask", "{\"taskListId\":\"" + list + "\",\"id\":\"" + stamps + "\",\"fromIndex\":2,\"toIndex\":0}").getBoolean("returnValue"));
    assertEquals("stamps milk bread", subjects(list));

    // count is the number of tasks in the list given the due date, here all three.
    assertEquals(3, call("setTasksDueDate", "{\"taskListId\":\"" + list + "\",\"dueDate\":86400000}").getInt("count"));
    call("updateDueItems", "{}");
    // The test expects all three to be counted due once updateDueItems has run.
    assertEquals(3, call("getTaskList", "{\"id\":\"" + list + "\"}").getInt("dueItemCount"));

    assertEquals(3, call("markTasksCompleted", "{\"taskListId\":\"" + list + "\"}").getInt("count"));
    assertEquals("stamps+ milk+ bread+", subjects(list));
    // Purging removes all three completed tasks, so subjects then gives "".
    assertEquals(3, call("purgeCompletedTasks", "{\"taskListId\":\"" + list + "\"}").getInt("count"));
    assertEquals("", subjects(list));
  }

  /** Moving down lands after the task at toIndex (its index shifts by one), moving up before it, between two neighbours. */
  @Test
  public void movesDownAndBetweenNeighbours() throws Exception {
    String list = call("saveTaskList", "{\"name\":\"Order\"}").getString("id");
    String[] ids = new String[4];
    for (int i = 0; i < 4; i++) {
      // The subjects are "a" to "d", taken in turn from the string "abcd".
      ids[i] = call("saveTask", "{\"taskListId\":\"" + list + "\",\"subject\":\"" + "abcd".charAt(i) + "\"}").getString("id");
    }
    // a moves down from 0 to 2 and lands after c: "b c a d".
    call("moveTask", "{\"taskListId\":\"" + list + "\",\"id\":\"" + ids[0] + "\",\"fromIndex\":0,\"toIndex\":2}");
    assertEquals("b c a d", subjects(list));
    // d moves up from 3 to 1, where c stands, and lands before it: "b d c a".
    call("moveTask", "{\"taskListId\":\"" + list + "\",\"id\":\"" + ids[3] + "\",\"fromIndex\":3,\"toIndex\":1}");
    assertEquals("b d c a", subjects(list));
  }

  @Test
  public void appInitGetsTheDashboardState() throws Exception {
    HubClient.Call sub = BusFixture.client().call(T + "appInit", "{\"subscribe\":true}", "com.belraria.app.tasks", false);
    JSONObject first = sub.nextJSON(BusFixture.WAIT);
    // The first reply carries notification and the appId that notifyDashboard is later given.
    assertTrue(first.getBoolean("notification"));
    JSONObject notify = sub.nextJSON(BusFixture.WAIT);
    assertTrue(notify.getJSONObject("dashboard").getJSONObject("notify").has("dueItemCount"));
    // notifyDashboard for that appId pushes one more reply on the open subscription.
    assertTrue(call("notifyDashboard", "{\"appId\":\"" + first.getString("appId") + "\"}").getBoolean("returnValue"));
    assertTrue(sub.nextJSON(BusFixture.WAIT).getJSONObject("dashboard").getJSONObject("notify").getBoolean("notification"));
    sub.cancel();
  }
}
