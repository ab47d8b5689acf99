package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;

/**
 * Runs Debian's ffprobe and returns its JSON: the "format" section (with "tags" and "duration") and
 * the "chapters" array.
 */
public class FFProbe {

    static String getExecutable() {
        return "ffprobe";
    }

    public static JSONObject probe(File f) throws Exception {
        return probe(f.getAbsolutePath());
    }

    public static JSONObject probe(String path) throws Exception {
        List<String> cmd = Arrays.asList(getExecutable(), "-v", "quiet", "-print_format", "json", "-show_format", "-show_chapters", path);
        SimpleProcess.Results r = SimpleProcess.run(cmd, new NullProgressTask());
        if (r.result != 0)
            throw new IOException("ffprobe failed (" + r.result + ") for " + path + " " + r.getErrorString());
        return new JSONObject(r.out);
    }

    /**
     * Probes each file with a ProbeJob, in order. The result keeps the order and the File objects
     * of the input. The first file that cannot be probed throws.
     */
    public static List<AudibleProbe> audibleProbeFiles(List<File> files, IProgressTask task) throws Exception {
        // Dev builds keep each probe's JSON and metadata text in a debug directory.
        File debugDir = null;
        if (Version.isDev) {
            debugDir = new File(Directories.getTmpDir(), "probe");
            debugDir.mkdirs();
        }

        ArrayList<AudibleProbe> out = new ArrayList<>();
        int n = 0;
        for (File f : files) {
            n++;
            task.throwCanceled();
            task.setSubTask("Probing " + n + " of " + files.size() + ": " + f.getName());
            ProbeJob job = new ProbeJob(n, f, debugDir);
            job.processJob();
            if (job.error != null)
                throw new IOException("Unable to probe " + f.getAbsolutePath(), job.error);
            out.add(new AudibleProbe(job.file, job.probe));
        }
        return out;
    }
}
