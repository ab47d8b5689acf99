package org.jallavex.desktop.license;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;

import org.jallavex.Directories;
import org.jallavex.StandIn;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.license.Code;
import org.jallavex.license.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14: a licence code sent to the licence server stand-in (stubs/LicenseStub.java) is refused and
 * the program stays Demo. Version reads jallavex.server once, so it is set here unless the build
 * already sets it (as it must when another test reads Version first).
 */
class LicenseServerTest {
    static {
        if (System.getProperty("jallavex.server") == null) {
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
        assertEquals("127.0.0.1", server.getHost(), "Version was read before jallavex.server was set");

        try (StandIn s = new StandIn("LicenseStub.java", Integer.toString(server.getPort()))) {
            AppLicense app = new AppLicense();
            Exception e = assertThrows(Exception.class, () -> app.createOrUpdateLicense(Code.createCode()));
            assertTrue(e.getMessage().contains("accepts no licence codes"), e.getMessage());
            assertEquals(State.demo, app.getState());
            assertFalse(Directories.META.getFile("license.json").exists());
        }
    }
}
