/*
 * Returns a device ID that persists between runs through a file named deviceId in the working
 * directory, reusing its first line when that line is non-empty and otherwise generating and
 * storing a new ID.
 */
package com.belraria.pimsync;

import com.belraria.oasis.util.ServiceLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/*
 * this class just returns and caches (in a file) a fake deviceId.
 */
public class FakeDeviceId {
	private static ServiceLogger logger = PIMSyncService.instanceLogger;

    /**
     * The class lock makes callers in this JVM take turns, so two of them cannot each generate and
     * write a different ID.
     */
    synchronized static String getDeviceId() {
        String deviceIdFilename = "deviceId";
        BufferedReader rdr;
        try {
            // A missing file ends up in the catch below and falls through to generation.
            rdr = new BufferedReader(new FileReader(deviceIdFilename));
            String deviceId = rdr.readLine();
            rdr.close();
            if (deviceId != null && deviceId.length() > 0) return deviceId; // we already have an ID
        } catch (IOException e) {
            logger.warning("Exception reading deviceId file: ", e);
        }
        String deviceId =
            String.format("FEED0BEEF479121481533145%016X", System.currentTimeMillis());
        logger.info("Assigning deviceId = " + deviceId);
        try {
            PrintWriter wr = new PrintWriter(new FileWriter(deviceIdFilename));
            wr.println(deviceId);
            wr.close();
        } catch (IOException e) {
            logger.warning("Exception writing deviceId file: ", e);
        }
        return deviceId;
    }

}
