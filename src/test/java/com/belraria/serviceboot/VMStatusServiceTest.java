/*
 * Checks the vmstatus service over the bus: a gc request, the JVM memory figures, and the thread
 * stack traces in both JSON and text form.
 */
package com.belraria.serviceboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

public class VMStatusServiceTest {

  @BeforeClass
  public static void launch() throws Exception {
    // BusFixture.launch starts the service only the first time this bus name is seen in the JVM,
    // and returns once it has joined the bus.
    BusFixture.launch("com.belraria.vmstatus", "com.belraria.serviceboot.VMStatusService");
  }

  @Test
  public void memoryStatsAndGc() throws Exception {
    // gc sends no reply; the service goes on answering
    assertNull(BusFixture.client().call("palm://com.belraria.vmstatus/gc", "{}").next(500));
    JSONObject m = BusFixture.call("palm://com.belraria.vmstatus/memoryStats", "{}");
    assertTrue(m.getLong("total") > 0);
    // used must be positive and no larger than total; free is only checked for presence.
    assertTrue(m.getLong("used") > 0 && m.getLong("used") <= m.getLong("total"));
    assertTrue(m.has("free"));
  }

  @Test
  public void stacktracesAsJsonAndText() throws Exception {
    JSONArray threads = BusFixture.call("palm://com.belraria.vmstatus/stacktraces", "{\"json\":true}").getJSONArray("threads");
    boolean found = false;
    for (int i = 0; i < threads.length(); i++) {
      JSONObject t = threads.getJSONObject(i);
      // The service's own thread is picked out by the service class's full name.
      if (t.getString("name").equals(VMStatusService.class.getName())) {
        found = true;
        // The test expects that thread to be RUNNABLE, with at least one frame carrying a method.
        assertEquals("RUNNABLE", t.getString("state"));
        assertTrue(t.getJSONArray("trace").getJSONObject(0).has("method"));
      }
    }
    assertTrue("service thread listed", found);
    String text = BusFixture.call("palm://com.belraria.vmstatus/stacktraces", "{\"json\":false}").getString("text");
    // In text form, the thread name follows ": " and ends its line.
    assertTrue(text.contains(": " + VMStatusService.class.getName() + "\n"));
  }
}
