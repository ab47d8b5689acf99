/*
 * Checks that a saved licence file loads but comes out invalid and demo, and that licence codes
 * from Code validate regardless of case while damaged ones get named errors. Setting jallavex.dir
 * first makes Directories resolve the meta folder inside the temporary folder.
 */
package org.jallavex.desktop.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.license.Code;
import org.jallavex.license.License;
import org.jallavex.license.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14: no public key is shipped, so a saved licence never verifies and the program stays Demo.
 */
class SavedLicenseTest {

    @Test
    void savedLicenseLoadsAsNotValid(@TempDir Path dir) throws Exception {
        // Must come before Directories.getDir, so that the licence file written here and the one
        // AppLicense.load reads are in the same temporary folder.
        System.setProperty("jallavex.dir", dir.toString());

        JSONObject data = new JSONObject();
        data.put("license", Code.createCode());
        data.put("state", "valid");
        data.put("source", "fastspring");
        data.put("email", "user@mail.example");
        data.put("account_max", "10");
        data.put("account_list", new JSONArray());
        // The file keeps the data object under License.DATA with a signature string beside it
        // under License.HASH, the shape load reads back.
        JSONObject saved = new JSONObject();
        saved.put(License.DATA, data);
        saved.put(License.HASH, "c2lnbmF0dXJl");
        File f = new File(Directories.getDir(Directories.META), "license.json");
        FileUtils.writeStringToFile(f, saved.toString(1), StandardCharsets.UTF_8);

        AppLicense app = new AppLicense();
        app.load();
        assertNotNull(app.getLicense());
        // The licence object is kept, yet its state is invalid even though the data says "valid",
        // so the stored state field does not decide it.
        assertEquals(State.invalid, app.getState());
        assertTrue(app.isDemo());
    }

    @Test
    void licenseCodesValidateAndDamagedOnesAreRefused() {
        String code = Code.createCode(24, 11, 30);
        // Fourteen characters in all, two of them dashes.
        assertEquals(14, code.length());
        assertEquals("", Code.validate(code));
        // An empty string means the code passed; the lowercase form passes too, so validation
        // ignores case.
        assertEquals("", Code.validate(code.toLowerCase()));

        // the checksum is hex, so "ZZ" never matches
        assertEquals("Invalid license", Code.validate(code.substring(0, 12) + "ZZ"));
        // With both dashes removed the format message comes back instead of "Invalid license".
        assertEquals("expected 2 dashes", Code.validate(code.replace("-", "")));

        // the code tool's main passes its year as the years since 2000 that createCode takes
        assertDoesNotThrow(() -> Code.main(new String[0]));
    }
}
