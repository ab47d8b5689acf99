package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;

/**
 * Runs Debian's ffmpeg.
 */
public class FFMPEG {

    public static String getExecutable() {
        return "ffmpeg";
    }

    /**
     * Runs the command line args (the executable first) without prompts: -y and -nostdin are added
     * after the executable, so an existing output file is overwritten.
     */
    public static SimpleProcess.Results run(IProgressTask task, List<String> args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(args);
        cmd.add(1, "-y");
        cmd.add(2, "-nostdin");
        return SimpleProcess.run(cmd, task);
    }

    /**
     * Escapes a value for an FFMETADATA1 file: '=', ';', '#', '\' and newline get a backslash.
     * null gives "".
     */
    public static String escapeMeta(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '=' || c == ';' || c == '#' || c == '\\' || c == '\n')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Writes the metadata of the input file in ffmetadata text form to outputPath.
     */
    public static File getMetaData(String inputPath, String outputPath) throws Exception {
        ArrayList<String> args = new ArrayList<>();
        args.add(getExecutable());
        args.add("-i");
        args.add(inputPath);
        args.add("-f");
        args.add("ffmetadata");
        args.add(outputPath);
        SimpleProcess.Results r = run(new NullProgressTask(), args);
        if (r.result != 0)
            throw new IOException("Unable to read metadata of " + inputPath + ": " + r.getErrorString());
        return new File(outputPath);
    }
}
