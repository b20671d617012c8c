/*
 * Tests the task scheduler service over the bus, with a recording handler registered under
 * com.belraria.schedtest that puts each call it gets into the shared queue ran. Each test
 * schedules work that calls that handler and then uses next to wait for the call by method name,
 * leaving other tests' calls in the queue. launch saves one job before the service starts, to
 * check that stored jobs run at startup. One test drives SchedulerImpl directly with a controller
 * listener it controls, and the last checks that timeChanged sets the process-wide default time
 * zones, which it restores afterwards.
 */
package com.belraria.luna.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.oasis.scheduler.Category;
import com.belraria.oasis.scheduler.ControllerListener;
import com.belraria.oasis.scheduler.ControllerWatcher;
import com.belraria.oasis.scheduler.Prereq;
import com.belraria.oasis.scheduler.SchedulerImpl;

import stubs.hub.BusFixture;
import stubs.hub.Hub;

public class SchedulerServiceTest {

  /**
   * Bus URI prefix of the scheduler service.
   */
  static final String S = "palm://com.belraria.taskScheduler/";
  /** Calls the scheduled jobs made to the recording service, by method. */
  static final LinkedBlockingQueue<String> ran = new LinkedBlockingQueue<String>();

  @BeforeClass
  public static void launch() throws Exception {
    // Every call to this service is recorded as "method payload" and answered with returnValue
    // true.
    Hub.STAND_INS.put("com.belraria.schedtest", (category, method, payload) -> {
      ran.add(method + " " + payload);
      return "{\"returnValue\":true}";
    });
    // a job stored before the service starts (as after a restart) and already due
    BusFixture.start();
    // Saved after the bus starts but before the scheduler is launched.
    new Job("palm://com.belraria.schedtest/stored", "{\"n\":0}", null).save();
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
  }

  /** Waits for a call to method, leaving the other calls queued for their own tests. */
  private static String next(String method) throws InterruptedException {
    // Polls every 50 ms for up to 8000 ms and returns null if no call arrives.
    for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (String s : ran) {
        // remove returns true only when this entry was actually taken out, so each call is handed
        // out once.
        if (s.startsWith(method + " ") && ran.remove(s)) {
          // Returns the payload, which is the text after the method name and its space.
          return s.substring(method.length() + 1);
        }
      }
    }
    return null;
  }

  @Test
  public void storedJobRunsWhenTheServiceStarts() throws Exception {
    assertNotNull(next("stored"));
  }

  @Test
  public void scheduledTaskRunsItsCallAtItsTime() throws Exception {
    // The start date is formatted to the second, so dropping the milliseconds puts it between
    // about 2 and 3 seconds after the request was built.
    JSONObject r = BusFixture.call(S + "scheduleTask", new JSONObject()
        .put("uri", "palm://com.belraria.schedtest/ping").put("arguments", new JSONObject().put("n", 1))
        .put("key", "pingKey").put("start", new JSONObject().put("date",
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() + 3000))))
        .toString());
    assertTrue(r.getBoolean("returnValue"));
    assertEquals("pingKey", r.getString("key"));
    long t0 = System.currentTimeMillis();
    String args = next("ping");
    assertNotNull("the job ran", args);
    // The job is only required to run at least 400 ms after the reply, not at an exact time.
    assertTrue("not before its time", System.currentTimeMillis() - t0 >= 400);
    assertEquals(1, new JSONObject(args).getInt("n"));
  }

  @Test
  public void taskWithDataConnectedRunsOnceTheConnectionManagerReportsALink() throws Exception {
    // Either of the two data-connection prerequisites is listed for the job.
    assertTrue(BusFixture.call(S + "scheduleTask", "{\"uri\":\"palm://com.belraria.schedtest/online\",\"arguments\":{},"
        + "\"prereq\":[\"DATA_CONNECTED\",\"DATA_CONNECTED_WIFI\"],\"start\":{\"date\":\"" + new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() + 1000)) + "\"}}").getBoolean("returnValue"));
    assertNotNull(next("online"));
  }

  /** The in-VM scheduler holds a web app job until its controller reports a data connection, then runs it. */
  @Test
  public void inVmJobNeedingADataConnectionRunsOnceTheControllerReportsOne() throws Exception {
    // One-element arrays let the anonymous listener and the test share mutable state.
    final boolean[] connected = { false };
    final ControllerWatcher[] watcher = { null };
    SchedulerImpl scheduler = new SchedulerImpl();
    // isPrereqMet reports the connected flag, and addWatcher keeps the watcher the scheduler
    // registers.
    scheduler.setControllerListener(new ControllerListener() {
      public boolean isPrereqMet(int prereq) {
        return connected[0];
      }

      public void addWatcher(ControllerWatcher w) {
        watcher[0] = w;
      }
    });
    // The job is due now, so only the prerequisite holds it back.
    com.belraria.oasis.scheduler.Job job = new com.belraria.oasis.scheduler.Job(new Date());
    job.setCategory(Category.WEB_APP);
    CountDownLatch ran = new CountDownLatch(1);
    scheduler.scheduleTask(context -> ran.countDown(), job);
    // Two seconds without the task running is taken as evidence that it waits while offline.
    assertFalse("waits while offline", ran.await(2, TimeUnit.SECONDS));
    connected[0] = true;
    // The flag is set before the watcher is told, so a recheck through isPrereqMet sees the
    // connection.
    watcher[0].changed(Prereq.DATA_CONNECTED, true);
    assertTrue(ran.await(5, TimeUnit.SECONDS));
    scheduler.shutDown(false);
  }

  @Test
  public void tasksByKeyUpdateListAndRemove() throws Exception {
    // A start date far in the future, so that the task never runs during the test.
    String far = "{\"year\":2099,\"month\":0,\"day\":1,\"hr\":0,\"min\":0,\"sec\":0}";
    BusFixture.call(S + "scheduleTask", "{\"uri\":\"palm://com.belraria.schedtest/a\",\"arguments\":{},\"key\":\"k\",\"start\":" + far + "}");
    // Updating by the same key replaces the uri and adds a repeat interval.
    assertTrue(BusFixture.call(S + "updateTask", "{\"uri\":\"palm://com.belraria.schedtest/b\",\"arguments\":{},\"key\":\"k\",\"repeatInterval\":60000,\"start\":" + far + "}").getBoolean("returnValue"));
    JSONArray tasks = BusFixture.call(S + "getTasks", "{\"key\":\"k\"}").getJSONArray("tasks");
    assertEquals(1, tasks.length());
    assertEquals("palm://com.belraria.schedtest/b", tasks.getJSONObject(0).getString("uri"));
    // The reported next run is expected to fall in the year given at start.
    assertTrue(tasks.getJSONObject(0).getString("next").contains("2099"));
    // Other tests' jobs may also be counted, so only a lower bound is checked.
    assertTrue(BusFixture.call(S + "getSchedulerStatus", "{}").getInt("totalJobs") >= 1);
    // an update without a uri is refused and leaves the task in place
    assertFalse(BusFixture.call(S + "updateTask", "{\"arguments\":{},\"key\":\"k\"}").optBoolean("returnValue"));
    assertEquals(1, BusFixture.call(S + "getTasks", "{\"key\":\"k\"}").getJSONArray("tasks").length());
    assertTrue(BusFixture.call(S + "removeTask", "{\"key\":\"k\"}").getBoolean("returnValue"));
    assertEquals(0, BusFixture.call(S + "getTasks", "{\"key\":\"k\"}").getJSONArray("tasks").length());
    // Removing an already removed key returns false.
    assertFalse(BusFixture.call(S + "removeTask", "{\"key\":\"k\"}").getBoolean("returnValue"));
  }

  @Test
  public void clearedTimeoutTaskNeverRuns() throws Exception {
    long id = BusFixture.call(S + "setTimeoutTask", "{\"uri\":\"palm://com.belraria.schedtest/timeout\",\"arguments\":{},\"timeout\":2}").getLong("taskId");
    // The task is cleared before its timeout.
    assertTrue(BusFixture.call(S + "clearTimeoutTask", "{\"taskId\":" + id + "}").getBoolean("returnValue"));
    // Waits 2500 ms before checking that nothing ran.
    Thread.sleep(2500);
    // Reads the queue without removing entries, and fails on any timeout call.
    for (String s : ran) {
      assertFalse(s, s.startsWith("timeout "));
    }
  }

  @Test
  public void timeChangedSetsTheZoneFromItsFileWhenTheIdIsUnknown() throws Exception {
    // timeChanged changes the JDK and Joda default zones for the whole VM, so both are saved and
    // restored in the finally block.
    TimeZone before = TimeZone.getDefault();
    DateTimeZone jodaBefore = DateTimeZone.getDefault();
    try {
      // The zone id is unknown, so the zone has to come from the named file; the reply is not
      // awaited.
      BusFixture.client().call(S + "timeChanged", "{\"timezone\":\"Nowhere/Tokyo\",\"timeZoneFile\":\"/usr/share/zoneinfo/Asia/Tokyo\"}");
      long end = System.currentTimeMillis() + 5000;
      // Polls for up to 5 seconds until the raw offset reaches 9 hours, that is 9 × 3600000 =
      // 32400000 ms.
      while (TimeZone.getDefault().getRawOffset() != 9 * 3600000 && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertEquals(9 * 3600000, TimeZone.getDefault().getRawOffset());
      // The resulting id is the one found under the zoneinfo path, and not the unknown id that was
      // sent.
      assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    } finally {
      TimeZone.setDefault(before);
      DateTimeZone.setDefault(jodaBefore);
    }
  }
}
