package com.belraria.mail;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A device id for when the device profile gives none: made up once and kept in the file
 * "deviceId" in the working folder, so every later call returns the same id.
 */
class FakeDeviceId {
	private static final String DEVICE_ID_FILE = "deviceId";

	/**
	 * Synchronized so two first calls in this process make and write one id, not two.
	 */
	static synchronized String getDeviceId() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(DEVICE_ID_FILE));
			try {
				String id = reader.readLine();
				// An empty first line counts as no id, so a new one is made and the file is
				// overwritten.
				if (id != null && id.length() > 0)
					return id;
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// no id kept yet
		}
		// A fixed prefix and the current millisecond time as 16 upper-case hex digits; 1000 ms
		// gives "00000000000003E8".
		String id = String.format("FEED0BEEF479121481533145%016X", System.currentTimeMillis());
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(DEVICE_ID_FILE));
			writer.println(id);
			writer.close();
		} catch (IOException e) {
			// The id is still returned, but with no file the next call makes a different one.
			MailService.mailLogger.warning("could not keep the device id", e);
		}
		return id;
	}
}
