/*
 * Starts an external command, gives it an empty stdin, and drains stdout and stderr on two daemon
 * threads into byte buffers. The calling thread polls for exit every 100 ms so that a cancellation
 * from the IProgressTask can kill the process. The Results hold the joined command line, the exit
 * code and both streams decoded as UTF-8.
 */
package org.jallavex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.progress.IProgressTask;

/**
 * Runs an external program to its end, capturing its output and exit code.
 */
public class SimpleProcess {
    private static final Log log = LogFactory.getLog(SimpleProcess.class);

    public static class Results {
        public int result;
        public String cmd;
        public String out, err;

        public String inspect() {
            return "cmd: " + cmd + "\nresult: " + result + "\nout:\n" + out + "\nerr:\n" + err;
        }

        /**
         * The last lines of the error stream, where programs such as ffmpeg print the cause after
         * their banner.
         */
        public String getErrorString() {
            // With five lines, from is 2 and lines three to five are returned; with three or
            // fewer, all of them are.
            String[] lines = err.trim().split("\n");
            int from = Math.max(0, lines.length - 3);
            return String.join("\n", List.of(lines).subList(from, lines.length)).trim();
        }
    }

    /**
     * Runs cmd and waits for it. While it runs, task.throwCanceled() is polled; if it throws,
     * the process is destroyed and the exception rethrown.
     */
    public static Results run(List<String> cmd, IProgressTask task) throws Exception {
        Results r = new Results();
        // Joined only for logging; the process gets the list itself, so an argument holding spaces
        // stays one argument.
        r.cmd = String.join(" ", cmd);
        log.info("run: " + r.cmd);

        Process p = new ProcessBuilder(new ArrayList<>(cmd)).start();
        // Closing stdin gives a program that reads input end of file instead of waiting.
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams are read while the process runs, because a program that fills a pipe blocks
        // until it is drained and would never exit.
        Thread to = reader(p.getInputStream(), out);
        Thread te = reader(p.getErrorStream(), err);
        try {
            while (!p.waitFor(100, TimeUnit.MILLISECONDS)) {
                if (task != null)
                    task.throwCanceled();
            }
        } catch (Exception e) {
            // The process is killed before the exception propagates, and finally still joins the
            // readers.
            p.destroyForcibly();
            throw e;
        } finally {
            // Waits at most five seconds per reader and does not stop it, so output read after
            // that is not in the results.
            to.join(5000);
            te.join(5000);
        }
        // Reached only after waitFor saw the process exit; on cancellation the exception has
        // already left.
        r.result = p.exitValue();
        // Locks the same buffer the reader writes under, so no write is half done while it is
        // decoded.
        synchronized (out) {
            r.out = out.toString(StandardCharsets.UTF_8);
        }
        synchronized (err) {
            r.err = err.toString(StandardCharsets.UTF_8);
        }
        return r;
    }

    private static Thread reader(InputStream in, ByteArrayOutputStream dest) {
        Thread t = new Thread(() -> {
            try (in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    synchronized (dest) {
                        dest.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // The buffer keeps whatever was read before the stream failed.
                log.debug("stream closed", e);
            }
        }, "SimpleProcess reader");
        // Daemon, so a reader still blocked on a stream does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
