package org.jallavex.desktop.swt.prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jallavex.Directories;

/**
 * Saved GUI preferences, kept as META/prefs.json.
 */
public class Prefs {
    /**
     * The chosen theme name; "system" follows the OS.
     */
    public String theme = "system";

    private static File getFile() {
        return Directories.META.getFile("prefs.json");
    }

    /**
     * Returns null when no prefs were saved yet. A missing key keeps its default.
     */
    public static Prefs load() throws Exception {
        File f = getFile();
        if (!f.exists())
            return null;
        JSONObject j = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
        Prefs p = new Prefs();
        p.theme = j.optString("theme", p.theme);
        return p;
    }

    /**
     * Writes nothing in read-only mode.
     */
    public void save() throws Exception {
        if (Directories.getReadOnly())
            return;
        JSONObject j = new JSONObject();
        j.put("theme", theme);
        FileUtils.writeStringToFile(getFile(), j.toString(2), StandardCharsets.UTF_8);
    }
}
