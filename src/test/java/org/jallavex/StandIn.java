package org.jallavex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in of stubs/ run as `java stubs/<file> args...` for a test; started returns once it
 * prints its "listening on <url>" line.
 */
public class StandIn implements AutoCloseable {
    public final Process process;
    public final String url;
    /** Every line it printed after starting. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public StandIn(String file, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/" + file));
        cmd.addAll(List.of(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        String found = null;
        while (found == null && (line = r.readLine()) != null) {
            System.out.println(file + ": " + line);
            int ch = line.indexOf("listening on ");
            if (ch >= 0)
                found = line.substring(ch + "listening on ".length()).trim();
        }
        if (found == null)
            throw new IllegalStateException(file + " did not start");
        url = found;
        // Keep draining its output so it never blocks on a full pipe.
        Thread t = new Thread(() -> r.lines().forEach(l -> {
            lines.add(l);
            System.out.println(file + ": " + l);
        }));
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
