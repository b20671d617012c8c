package org.freedesktop.minidbus;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * One private D-Bus session bus (Debian's dbus-daemon) per test JVM, stopped when the JVM ends;
 * its address is set as DBUS_SESSION_BUS_ADDRESS, the setting DBusConnection reads.
 */
public final class DBusDaemonFixture {
  private static String address;

  private DBusDaemonFixture() {
  }

  public static synchronized String start() throws Exception {
    // Only the first call starts a daemon; later calls return the same address.
    if (address == null) {
      final Process daemon = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--nopidfile", "--print-address=1")
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // --print-address=1 writes the address as the first line on stdout; readLine blocks until it
      // appears.
      address = new BufferedReader(new InputStreamReader(daemon.getInputStream(), "UTF-8")).readLine();
      if (address == null) {
        throw new IllegalStateException("dbus-daemon gave no address");
      }
      // The daemon is stopped when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          daemon.destroy();
        }
      });
      // Set before any connection reads it.
      System.setProperty("DBUS_SESSION_BUS_ADDRESS", address);
    }
    return address;
  }
}
