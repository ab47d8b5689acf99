package org.jallavex.convert;

import java.io.File;

import org.json.JSONObject;
import org.jallavex.books.Chapters;

/**
 * A probed file: the file and its ffprobe JSON.
 */
public class AudibleProbe {
    public final File file;
    public final JSONObject probe;

    public AudibleProbe(File file, JSONObject probe) {
        this.file = file;
        this.probe = probe;
    }

    // the chapters embedded in the file
    public Chapters getChapters() {
        return FFProbeToBook.getChapters(probe.optJSONArray("chapters"));
    }
}
