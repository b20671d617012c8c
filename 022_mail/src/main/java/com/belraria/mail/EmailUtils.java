/*
 * Provides device identification and helpers for attachment files. getDeviceId reads a cached id
 * from a file in the working directory and checks its length. Otherwise it builds one from the
 * clock when hosted or from /proc/nduid, writes it back, and picks a device type by its length.
 * getFileName derives a sanitised path under attachments/ that createFile and getUri both use, so
 * they agree on the name for the same message and part.
 */
package com.belraria.mail;

import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.FileUtil;
import com.belraria.pim.Part;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class EmailUtils {
	
	public static final String EASID_FILE = "EASName.txt";

	public static class DeviceIdentification {
		public final String deviceType;
		public final String deviceId;
		public DeviceIdentification(String deviceType, String deviceId) {
			this.deviceType = deviceType;
			this.deviceId = deviceId;
		}
	}

	public static final String NDUID_FILE = "/proc/nduid";
	public static final String OLD_DEVICE_TYPE = "PalmOneNova";
	public static final String DEVICE_TYPE = "Palm";

	/**
	 * Reads the EAS device id from the EASID_FILE.
	 * <p/>
	 * Creates it if necessary.
	 *
	 * @param logger
	 * @return the device type and id.
	 */
	public static synchronized DeviceIdentification getDeviceId(MailLogger logger)
			throws IOException {

		// The method is synchronized so concurrent callers cannot both create and write the id
		// file, whose path is relative to the working directory.
		File idFile = new File(EASID_FILE);

		String deviceId = null;
		if (idFile.exists()) {
			FileReader easName = null;
			try {
				easName = new FileReader(idFile);
				BufferedReader r = new BufferedReader(easName);

				// Only the first line is used, trimmed.
				String line = r.readLine();
				if (line != null) {
					deviceId = line.trim();
				}
			} finally {
				if (easName != null) {
					easName.close();
				}
			}
		}

		if (deviceId != null && !ConfigRoot.isHosted()) {
			int deviceIdLength = deviceId.length();
			// Outside hosted mode an id must be 14 characters long or 20 to 40; any other length
			// is reported and a new id is generated.
			if ((deviceIdLength == 14) || ((deviceIdLength <= 40) && (deviceIdLength >= 20))) {
				// Right length
			} else {
				Exception e = new IOException("Malformed EAS device ID in "+EASID_FILE);
				RdxReport.ReportAppFatal(e);
				deviceId = null;		// Fix it
			}
		}
		if (deviceId == null) {
			if (ConfigRoot.isHosted()) {
				// With a 13-digit millisecond clock this gives 14 characters, so the result below
				// takes the old device type.
				deviceId = "0" + System.currentTimeMillis();
			} else { // not hosted
				FileInputStream nduid = null;
				try {
					StringBuilder nduidSHA = new StringBuilder();

					nduid = new FileInputStream(NDUID_FILE);
					int singleChar = -1;
					while ((singleChar = nduid.read()) != -1) {
						// Each byte read is appended as one character.
						nduidSHA.append(Character.toChars(singleChar));
					}

					/* Use at most 28 characters of the nduid */
					int endIndex = nduidSHA.length() < 28 ? nduidSHA.length() : 28;
					String nduidSubstring = nduidSHA.substring(0, endIndex);

					// At most 28 characters follow the prefix, giving an id of up to 32
					// characters.
					deviceId = "PALM" + nduidSubstring;
				} finally {
					if (nduid != null) {
						nduid.close();
					}
				}
			}
			ByteArrayInputStream data = new ByteArrayInputStream(deviceId.getBytes());
			// Stores the new id so later calls read the same value.
			FileUtil.writeFile(data, idFile, true);
		}

		if (deviceId == null) {
			throw new IOException("Failed to get device id.");
		}
		// A 14-character id, such as "0" plus 13 clock digits, is returned as "PLMO314" followed
		// by that id.
		if (deviceId.length() == 14) {
			return new DeviceIdentification(OLD_DEVICE_TYPE, "PLMO314" + deviceId);
		} else {
			return new DeviceIdentification(DEVICE_TYPE, deviceId);
		}
	}

	// Returns a fully-qualified path to the file.
	public static String createFile(Email msg, Part part)
			throws IOException
	{
		String fn = getFileName(msg, part);
		if (fn == null) {
			return null;
		}
		
		// Any file already at this path is deleted first and an empty one created; null results
		// from a missing directory, a failed create or any exception.
		try {
			File att = new File(fn);
			if (att.exists()) {
				att.delete();
			}
			if (!att.createNewFile()) {
				return null;
			}
	
			return att.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	public static String getDisplayNameFromUri(String uri)
	{
		// Returns the text after the last slash, which is empty for a trailing slash, or "Unknown"
		// when there is no slash.
		int slash = uri.lastIndexOf('/');
		if(slash < 0)
			return "Unknown";
		return uri.substring(slash+1);
	}


	public static String getUri(Email msg, Part part)
	{
		String fn = getFileName(msg, part);
		if (fn != null) {
			// Makes the relative name absolute against the working directory, which is where
			// attachments/ is created.
			return "file://" + System.getProperty("user.dir") + '/' + fn;
		} else {
			return null;
		}
	}

	public static String getFileName(Email msg, Part part)
	{
		File dir = new File("attachments/");
		String pfn = part.getDisplayName();
		if (dir.exists() || dir.mkdir()) {
			// Spaces, colons and slashes become underscores; for example "my report.pdf" with
			// timestamp 1000 gives "attachments/my_report1000.pdf", and "notes" gives
			// "attachments/notes1000.txt".
			if(pfn.indexOf(' ') >= 0)
				pfn = pfn.replace(' ', '_');
			if(pfn.indexOf(':') >= 0)
				pfn = pfn.replace(':', '_');
			if(pfn.indexOf('/') >= 0)
				pfn = pfn.replace('/', '_');


			int x = pfn.lastIndexOf('.');
			String sfx;
			if(x < 0)
			    sfx = ".txt";
			else
			    sfx = pfn.substring(x);
			String pfx;
			if(x < 0)
			    pfx = pfn;
			else
			    pfx = pfn.substring(0, x);
			// Short prefixes are padded, so "a.b" gives "attachments/a__1000.b".
			if(pfx.length() < 4)
			    pfx += "__";
            return "attachments/" + pfx + msg.getTimeStamp() + sfx;
		} else {
			return null;
		}
	}

	public static String getSuffix(String displayName)
	{
		if (displayName != null) {
			int lastDot = displayName.lastIndexOf('.');
			if (lastDot >= 0) {
				return displayName.substring(lastDot + 1);
			}
		}

		return null;
	}

	public static boolean hasPictureSuffix(String displayName)
	{
		// Matching is case-sensitive, so "photo.JPG" is not treated as a picture.
		String suffix = getSuffix(displayName);
		if (suffix != null) {
			if (suffix.equals("bmp") || suffix.equals("gif") || suffix.equals("jpg") ||
				suffix.equals("jpeg") || suffix.equals("png") || suffix.equals("tif") ||
				suffix.equals("tiff")) {
				return true;
			}
		}
		return false;
	}

}
