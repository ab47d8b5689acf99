/*
 * Runs ffprobe on one file as a queue job, keeping either the JSON result or the exception in
 * fields that the caller reads after processing. With a debug directory it also writes the probe
 * JSON and an ffmpeg metadata dump there, each named after the input file. compareTo orders jobs
 * by ascending chapter number.
 */
package org.jallavex.convert;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jallavex.util.queues.IQueueJob;

/**
 * Probes a single file with ffprobe, optionally writing debug output.
 */
class ProbeJob implements IQueueJob {
    final File file;
    final File debugDir;
    /**
     * Null until probing succeeds; if a debug write fails after probing, both probe and error are
     * set.
     */
    JSONObject probe;
    final int chapterNumber;
    Exception error = null;

    @Override
    public String toString() {
        String out = "Chapter " + chapterNumber;
        if (probe != null) out += ", probed";
        if (error != null) out += ", error " + error;

        out += ", " + file.getName();
        return out;
    }

    public ProbeJob(int chapterNumber, File f, File debugDir) {
        // Chapter numbers start at 1.
        assert chapterNumber > 0;
        this.file = f;
        this.chapterNumber = chapterNumber;
        this.debugDir = debugDir;
    }

    @Override
    public void processJob() throws Exception {
        try {
            probe = FFProbe.probe(file);
            if (debugDir != null) {
                {
                    File df = new File(debugDir, file.getName() + ".json");

                    // Old debug output is deleted first; the delete result is not checked.
                    df.delete();
                    // toString(1) indents nested JSON by one space per level.
                    FileUtils.writeStringToFile(df, probe.toString(1), StandardCharsets.UTF_8);
                }

                {
                    File mf = new File(debugDir, file.getName() + ".txt");

                    mf.delete();

                    FFMPEG.getMetaData(file.getAbsolutePath(), mf.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // keep the error for later inspection instead of failing the job.
            this.error = e;
        }
    }

    /**
     * Ascending by chapter number; the other job must be a ProbeJob or the cast throws
     * ClassCastException.
     */
    public int compareTo(IQueueJob o) {
        return (this.chapterNumber - ((ProbeJob) o).chapterNumber);
    }
}
