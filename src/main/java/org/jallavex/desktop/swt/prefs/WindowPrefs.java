/*
 * Persists window bounds in one JSON file that maps each constant's name to an object with x, y,
 * width and height, e.g. "job_progress": {"x": 10, "y": 20, "width": 600, "height": 400}. register
 * applies any saved entry to the shell and hooks listeners that rewrite the file on every event
 * through save. save reads the whole file, replaces only this constant's entry and writes it back.
 */
package org.jallavex.desktop.swt.prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Directories;

/**
 * Saved window bounds, one entry per constant, kept together in META/windows.json.
 */
public enum WindowPrefs {
    job_progress;

    private static final Log log = LogFactory.getLog(WindowPrefs.class);

    private static File getFile() {
        return Directories.META.getFile("windows.json");
    }

    private static JSONObject read() {
        File f = getFile();
        try {
            if (f.exists())
                return new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Unable to read " + f, e);
        }
        // A missing or unparsable file reads as empty, so the shell keeps its current bounds and
        // the next save starts a fresh file.
        return new JSONObject();
    }

    /**
     * Restores this window's saved bounds, if any, over the shell's current ones, then saves the
     * bounds again on every move, resize and close (not in read-only mode).
     */
    public void register(Shell shell) {
        JSONObject b = read().optJSONObject(name());
        if (b != null) {
            shell.setBounds(b.getInt("x"), b.getInt("y"), b.getInt("width"), b.getInt("height"));
        }

        Listener l = e -> save(shell.getBounds());
        shell.addListener(SWT.Move, l);
        shell.addListener(SWT.Resize, l);
        shell.addListener(SWT.Close, l);
    }

    /**
     * Synchronized on the constant, so two saves of the same window do not interleave their read
     * and write.
     */
    private synchronized void save(Rectangle r) {
        if (Directories.getReadOnly())
            return;
        JSONObject all = read();
        JSONObject b = new JSONObject();
        b.put("x", r.x);
        b.put("y", r.y);
        b.put("width", r.width);
        b.put("height", r.height);
        all.put(name(), b);
        try {
            FileUtils.writeStringToFile(getFile(), all.toString(2), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Unable to save window bounds for " + name(), e);
        }
    }
}
