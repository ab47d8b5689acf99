package org.jallavex.desktop.swt.gui;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.util.Platform;

/**
 * Shows a file or folder in the system file browser.
 */
public class Reveal {
    private static final Log log = LogFactory.getLog(Reveal.class);

    /**
     * macOS and Windows select the file in Finder or Explorer. Elsewhere xdg-open opens the folder:
     * the file's parent, or the folder itself. Failures are logged.
     */
    public static void reveal(File f) {
        List<String> cmd;
        if (Platform.isMac())
            cmd = List.of("open", "-R", f.getAbsolutePath());
        else if (Platform.isWindows())
            cmd = List.of("explorer", "/select," + f.getAbsolutePath());
        else
            cmd = List.of("xdg-open", (f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).getAbsolutePath());

        try {
            log.info("reveal: " + cmd);
            new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception e) {
            log.error("Unable to reveal " + f, e);
        }
    }
}
