/*
 * Reads the os.name and os.version system properties on every call, taking a missing one as "".
 * Names are lowercased first, so "Mac OS X" and "Windows 11" both match.
 */
package org.jallavex.util;

/**
 * Operating system checks.
 */
public class Platform {

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    /**
     * The leading number of os.version, e.g. 14 for "14.2.1"; 0 if it has none.
     */
    public static int majorVersion() {
        String v = System.getProperty("os.version", "");
        int i = 0;
        // Counts leading digits: "10.0.19045" stops at i=2 and yields 10.
        while (i < v.length() && Character.isDigit(v.charAt(i)))
            i++;
        if (i == 0)
            return 0;
        // A digit run too long for int, say twelve digits, throws and yields 0.
        try {
            return Integer.parseInt(v.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
