package com.evtevia.elektrobockprotocol.utils;

/**
 * Firmware version as the device reports it: "major.minor", e.g. "16.05"; "" while unknown.
 */
public class VersionUtils {

    /**
     * @return true if version is major.minor or newer
     */
    public static boolean is(String version, int major, int minor) {
        int versionMajor = getMajor(version);
        return versionMajor > major || (versionMajor == major && getMinor(version) >= minor);
    }

    public static int getMajor(String version) {
        return getPart(version, 0);
    }

    public static int getMinor(String version) {
        return getPart(version, 1);
    }

    private static int getPart(String version, int index) {
        String[] parts = version.split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
