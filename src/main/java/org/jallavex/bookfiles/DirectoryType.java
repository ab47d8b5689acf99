/*
 * Enumerates the directory classifications, turns stored names back into constants, and gives each
 * constant a label for display.
 */
package org.jallavex.bookfiles;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// What a scanned directory contains: an audiobook, podcasts, or just further directories.
public enum DirectoryType {
    audiobook, podcast, subdirectory, unknown;
    private static final Log log = LogFactory.getLog(DirectoryType.class);

    /**
     * Null or empty input gives null. The name must match a constant exactly, so "Audiobook"
     * fails. A failed parse is logged, trips the assertion when assertions are enabled, and also
     * returns null.
     */
    static public DirectoryType fromString(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return DirectoryType.valueOf(s);
        } catch (Exception e) {
            log.error("error parsing directory type: " + s, e);
            assert (false);
            return null;

        }
    }

    /**
     * Each constant has its own case, so the trailing return is reached only by a constant added
     * without one.
     */
    public String displayName() {
        switch (this) {
            case audiobook:
                return "Audiobook Directory";
            case podcast:
                return "Podcast Directory";
            case subdirectory:
                return "Subdirectory";
            case unknown:
                return "Unknown  Directory";
        }
        assert (false);
        return "Unknown";
    }
}
