/*
 * Checks that ServiceLauncher goes on after being asked to launch a class that does not exist, and
 * that it reuses a singleton already built through getInstance. Solo's constructor refuses a
 * second instance and counts constructions in made. A count of 1 after com.test.solo answers
 * therefore shows that no second Solo was built.
 */
package com.belraria.luna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.luna.LSException;

import org.junit.Test;

import stubs.hub.BusFixture;

public class ServiceLauncherTest {

  /** A singleton service, as LocationService: a second instance would throw. */
  public static class Solo extends LunaServiceThread {
    static Solo instance;
    static int made;

    /**
     * Throws on a second construction, so a launcher that built its own instance would fail
     * instead of making two.
     */
    public Solo() throws Exception {
      if (instance != null) {
        throw new Exception("Multiple instantiation not allowed");
      }
      instance = this;
      made++;
    }

    public static Solo getInstance() throws Exception {
      return (instance != null) ? instance : new Solo();
    }

    public void ping(ServiceMessage m) throws LSException {
      m.respondTrue();
    }
  }

  @Test
  public void missingClassIsSkippedAndSingletonIsReused() throws Exception {
    BusFixture.start();
    ((ServiceLauncher) ServiceLauncher.getVMThread()).launch("com.test.missing", "com.test.NoSuchService");
    // Builds the singleton before the launcher is asked to start Solo.
    Solo.getInstance();
    BusFixture.launch("com.test.solo", Solo.class.getName());
    assertTrue(BusFixture.call("palm://com.test.solo/ping", "{}").getBoolean("returnValue"));
    assertEquals(1, Solo.made);
  }
}
