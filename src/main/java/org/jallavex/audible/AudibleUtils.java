package org.jallavex.audible;

import java.util.regex.Pattern;

/**
 * Text helpers for values that come from Audible.
 */
public class AudibleUtils {
    /**
     * "(Unabridged)", "[Unabridged]" or a bare "Unabridged" word, with the space before it.
     */
    private static final Pattern unabridged = Pattern.compile("\\s*[(\\[]?\\bunabridged\\b[)\\]]?", Pattern.CASE_INSENSITIVE);

    /**
     * Removes the "unabridged" marker, e.g. "Dune (Unabridged)" gives "Dune".
     */
    public static String removeUnabridged(String value) {
        return unabridged.matcher(value).replaceAll("").trim();
    }
}
