package stubs.til;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.hub.BusFixture;

/**
 * Shared by the telephony and messaging router job tests: one TIL stand-in per test JVM on the
 * ports of palmipcinterfaces.conf (which the working folder must hold, as in the README's run
 * folder), registered on the hub as com.palm.phone; telephony.properties put in place first.
 */
public final class TilFixture {
  private static TilStandIn til;

  private TilFixture() {
  }

  public static synchronized TilStandIn start() throws Exception {
    if (til == null) {
      BusFixture.start();
      File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
      File props = new File(base, "034_telephony/conf/telephony.properties");
      if (props.exists()) {
        Files.copy(props.toPath(), new File("/tmp/telephony.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      til = new TilStandIn();
      til.start(5560, 5561, 0);
      til.registerOnHub(Integer.getInteger("hub.port"));
    }
    return til;
  }
}
