/*
 * Tests licence handling against a local server process that StandIn starts from LicenseStub.java
 * on the port named in jallavex.server. The static block picks a free local port before Version
 * can read that setting. One test sends a fresh code through AppLicense and expects a refusal, no
 * saved licence file and the demo state. The other opens a local receipt page in the program's
 * browser and pumps the SWT event loop until a server line shows a request path with that code.
 */
package org.jallavex.desktop.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;

import org.jallavex.Directories;
import org.jallavex.StandIn;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.license.Code;
import org.jallavex.license.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14: a licence code sent to the licence server stand-in (stubs/LicenseStub.java) is refused and
 * the program stays Demo. J15: a receipt page shown in the program's browser hands its code to the
 * same server. Version reads jallavex.server once, so it is set here unless the build
 * already sets it (as it must when another test reads Version first).
 */
class LicenseServerTest {
    static {
        if (System.getProperty("jallavex.server") == null) {
            // Port 0 asks the OS for a free port; the socket closes at once, so the server can
            // bind that port number.
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("jallavex.server", "http://127.0.0.1:" + s.getLocalPort());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    void licenceCodeIsRefused(@TempDir Path dir) throws Exception {
        System.setProperty("jallavex.dir", dir.toString());
        URI server = URI.create(Version.serverBase);
        // If Version already read another address, the host differs and the test fails here with
        // that message.
        assertEquals("127.0.0.1", server.getHost(), "Version was read before jallavex.server was set");

        // The server's port is passed to the server program as its argument; try-with-resources
        // closes it at the end of the block.
        try (StandIn s = new StandIn("LicenseStub.java", Integer.toString(server.getPort()))) {
            AppLicense app = new AppLicense();
            // Code.createCode gives a new code each run, and the server's refusal arrives as an
            // exception carrying its text.
            Exception e = assertThrows(Exception.class, () -> app.createOrUpdateLicense(Code.createCode()));
            assertTrue(e.getMessage().contains("accepts no licence codes"), e.getMessage());
            assertEquals(State.demo, app.getState());
            // A refused code leaves no license.json in the META folder.
            assertFalse(Directories.META.getFile("license.json").exists());
        }
    }

    @Test
    void receiptPageInTheBrowserSendsItsCode(@TempDir Path dir) throws Exception {
        System.setProperty("jallavex.dir", dir.toString());
        String code = Code.createCode();
        File page = dir.resolve("fastspring.com/receipt.html").toFile();
        // The code is placed in an inline script object under item_license_0.license.
        FileUtils.writeStringToFile(page, "<html><body><script>var order = {\"item_license_0\": {\"license\": \""
                + code + "\"}};</script></body></html>", StandardCharsets.UTF_8);

        // A new Display is made for the browser and disposed in the finally block even if an
        // assertion fails.
        Display display = new Display();
        try (StandIn s = new StandIn("LicenseStub.java", Integer.toString(URI.create(Version.serverBase).getPort()))) {
            BrowserFactory.instance.browse(page.toURI().toString());
            long end = System.currentTimeMillis() + 30000;
            // The event loop must run for the browser to load the page and act on it. The loop
            // stops at the first server line with the code's path or after 30 seconds, and sleeps
            // 20 ms when no event is waiting.
            while (s.lines.stream().noneMatch(l -> l.contains("/api/license/" + code)) && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch())
                    Thread.sleep(20);
            }
            assertTrue(s.lines.stream().anyMatch(l -> l.contains("/api/license/" + code)), s.lines.toString());
            // Sending the code from the receipt page still leaves the program in the demo state.
            assertEquals(State.demo, AppLicense.instance.getState());
        } finally {
            display.dispose();
        }
    }
}
