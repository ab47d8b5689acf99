package org.jallavex.util;

import java.io.File;

/**
 * Time formatting and file name helpers.
 */
public enum Util {
    instance;

    /**
     * Formats a duration as h:mm:ss. With showHours false, the hours are left out when zero
     * (m:ss); with showSeconds false, the seconds are left out (h:mm).
     */
    public String timeString(long ms, boolean showHours, boolean showSeconds) {
        String sign = ms < 0 ? "-" : "";
        long total = Math.abs(ms) / 1000;
        long h = total / 3600;
        long m = (total / 60) % 60;
        long s = total % 60;

        String out;
        if (h > 0 || showHours)
            out = h + ":" + String.format("%02d", m);
        else
            out = "" + m;
        if (showSeconds)
            out += ":" + String.format("%02d", s);
        return sign + out;
    }

    /**
     * Formats a duration as words with its two largest units, e.g. "3 days 4 hours".
     */
    public String timeStringLong(long ms) {
        long total = Math.abs(ms) / 1000;
        long[] values = {total / 86400, (total / 3600) % 24, (total / 60) % 60, total % 60};
        String[] units = {"day", "hour", "minute", "second"};

        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < 2; i++) {
            // Once the first unit is shown, the next one is shown as well, even when zero.
            if (values[i] == 0 && shown == 0)
                continue;
            if (out.length() > 0)
                out.append(' ');
            out.append(values[i]).append(' ').append(units[i]);
            if (values[i] != 1)
                out.append('s');
            shown++;
        }
        if (shown == 0)
            return "0 seconds";
        return out.toString();
    }

    /**
     * Returns "" when the name has no dot. Otherwise the text from the last dot with its case
     * kept, so "A.M4B" gives ".M4B".
     */
    public static String getExtensionWithDot(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i < 0)
            return "";
        return name.substring(i);
    }
}
