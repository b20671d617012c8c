package com.belraria.oasis.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's properties, read from the build information file /etc/palm-build-info.
 */
public class BuildProperties {
    private static final String BUILD_INFO_FILE = "/etc/palm-build-info";

    /**
     * The ROM version, BUILDNAME-BUILDNUMBER from the build information file; "" when the file
     * or BUILDNAME is missing.
     */
    public static String getROMVersion() {
        // The file is read again on every call. Example: BUILDNAME=a with BUILDNUMBER=7 gives
        // "a-7", and without BUILDNUMBER just "a".
        Properties ps = new Properties();
        try (InputStream in = new FileInputStream(BUILD_INFO_FILE)) {
            ps.load(in);
        } catch (IOException e) {
            return "";
        }
        String buildName = ps.getProperty("BUILDNAME");
        if (buildName == null)
            return "";
        String buildNumber = ps.getProperty("BUILDNUMBER");
        return buildNumber == null ? buildName : buildName + "-" + buildNumber;
    }
}
