package com.belraria.data.carriernetworksettings;

import java.io.File;

import stubs.hub.BusFixture;
import stubs.sqlite.SqlScript;

/**
 * Shared by the job tests that need carrier settings: makes the carrier database from its SQL
 * script where the service looks for it hosted (CarrierNetworkSettings/ under the working
 * folder), launches CarNetSetsService and sets the SIM's carrier (310/260).
 */
public final class CarrierFixture {
  public static final String C = "luna://com.belraria.data.carriernetworksettings/";
  private static boolean started;

  private CarrierFixture() {
  }

  /**
   * Synchronized and guarded by started, so test classes sharing one JVM build the database and
   * launch the service only once.
   */
  public static synchronized void start() throws Exception {
    if (!started) {
      File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
      File script = new File(base, "011_carriernetworksettings/conf/CarrierNetworkSettings.sql");
      if (!script.exists()) {
        // Falls back two folders up when basedir is not the folder that holds
        // 011_carriernetworksettings.
        script = new File(base, "../../011_carriernetworksettings/conf/CarrierNetworkSettings.sql");
      }
      SqlScript.run(script, new File("CarrierNetworkSettings/CarrierNetworkSettings.db3"));
      BusFixture.launch("com.belraria.data.carriernetworksettings", "com.belraria.data.carriernetworksettings.CarNetSetsService");
      // The SIM can only be set once the service has launched.
      BusFixture.call(C + "simCardChanged", "{\"mcc\":310,\"mnc\":260,\"phoneNumber\":\"5550001234\"}");
      // Set last, so if any step throws, the next start() tries again.
      started = true;
    }
  }
}
