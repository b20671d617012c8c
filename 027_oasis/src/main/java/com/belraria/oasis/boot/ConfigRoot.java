package com.belraria.oasis.boot;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Holds global configuration flags.
 */
public final class ConfigRoot {
	
	/**
	 * set whether a debug or production build.
	 */
	public static final boolean debugBuild = false;
	
	/**
	 * Divisor for turning System.nanoTime() differences into milliseconds: 2500000 ns /
	 * NANO_TO_MILLI = 2 ms, with integer division dropping the remainder.
	 */
	public static final long NANO_TO_MILLI = 1000000;
	
	private static boolean hosted = false; //do not change directly. Leave this as false by default.
	private static boolean checkedSystemProperty = false;
	private static boolean isEmulator = false; //do not change directly.
	
	/**
	 * Sets whether the service will be run hosted or not
	 * @param isHosted
	 */
	public static synchronized void setHosted (boolean isHosted) {
		hosted = isHosted;
	}

	/**
	 * Returns whether running hosted. The system property "hosted" is read at most once;
	 * if it is "true", hosted is turned on.
	 * @return true if hosted
	 */
	public static synchronized boolean isHosted () {
		// The property is read only on the first call. A later change to the "hosted" property is
		// never seen, but setHosted still takes effect.
		if(!checkedSystemProperty) {
			checkedSystemProperty = true;
			// Check to see if the "hosted" system property is set
			String hostedProp = System.getProperty("hosted");
			// The property can only turn hosted on. Any value other than exactly "true" leaves the
			// current flag as it is.
			if ((hostedProp != null) && hostedProp.equals("true"))
				hosted = true;
		}
		return hosted;
	}
	
	/**
	 * Are we running in the emulator, looks to match the hostname in /etc/hostname for qemux86 to determine
	 * if running in qemu emulator.
	 *   require a lock on this type to avoid races
	 * @return true if emulator, false otherwise
	 */
	public static synchronized boolean isEmulator () {
	    // The file is read again on every call. Once the flag is true, a failed read sets it back
	    // to false, but a successful read of another hostname leaves it true.
	    BufferedReader bufferedReader = null;
	    try {
            FileReader fileReader = new FileReader("/etc/hostname");
            bufferedReader = new BufferedReader(fileReader);
            String hostname = null;
            // Only the first line is compared, and the match ignores case. An empty file or an
            // empty first line keeps the previous value.
            if ( (hostname = bufferedReader.readLine()) != null && hostname.length() > 0 ) {
                if("qemux86".equalsIgnoreCase(hostname)) {
                	isEmulator = true;
                }
            }
        } catch (FileNotFoundException fe) {
            isEmulator = false;
        } catch (IOException ioe) {
            isEmulator = false;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
		return isEmulator;
	}
}
