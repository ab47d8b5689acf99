package org.jallavex.audible;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.StandIn;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.APIToBook;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.CallbackType;
import org.jallavex.audible.api.Credentials;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12 and J13 against the Audible stand-in (stubs/AudibleStub.java, account of stubs/products.json
 * in region UK).
 */
class AudibleAccountTest {
    static StandIn api;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        api = new StandIn("AudibleStub.java", "0", "stubs/products.json", dir.toString());
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.jks").toString());
        System.setProperty("jallavex.api", api.url);
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("jallavex.api");
        api.close();
    }

    @BeforeEach
    void data() {
        System.setProperty("jallavex.dir", tmp.toString());
        Directories.setReadOnly(false);
    }

    static Credentials signIn(String password) throws Exception {
        return LoginGUI.signIn((type, input) -> {
            assertEquals(CallbackType.user_pass, type);
            return input.equals("user") ? "reader@example.com" : password;
        });
    }

    @Test
    void connectSavesTheNewDevicesCredentials() throws Exception {
        Exception e = assertThrows(Exception.class, () -> signIn("wrong"));
        assertTrue(e.getMessage().contains("Wrong user name or password"), e.getMessage());

        Credentials c = signIn("stand-in");
        AccountManager.instance.save(c);

        JSONObject saved = new JSONObject(FileUtils.readFileToString(Directories.META.getFile("credentials.json"), StandardCharsets.UTF_8));
        JSONObject entry = saved.getJSONObject(c.getDeviceSerialNumber());
        assertEquals(c.getDeviceSerialNumber(), saved.getString("active_device"));
        assertEquals("amzn1.account.STUBREADER00001", new Credentials(entry).getUserId());
        assertEquals(AudibleRegion.UK, new Credentials(entry).getRegion());
        assertTrue(entry.getString("device_private_key").startsWith("-----BEGIN PRIVATE KEY-----"));
        assertNotNull(APIManager.instance.getAPI(c));
        AccountManager.instance.logoutAndDeleteCredentials(c);
    }

    @Test
    void signedRequestsFillABookUntilTheDeviceIsDeregistered() throws Exception {
        Credentials c = signIn("stand-in");
        AccountManager.instance.save(c);

        Book b = new Book();
        b.set(BookElement.region, "UK");
        b.setAsin("B0STUB0001");
        API a = APIManager.instance.anyAPI(b);
        assertSame(c, a.getCredentials());

        Book apiBook = APIToBook.instance.parseBook(APIManager.instance.getBestProductInfo(b), a.getRegion());
        assertEquals("B0STUB0001", apiBook.getAsin());
        assertEquals("The Lighthouse Keeper: A Coastal Mystery", apiBook.getFullTitle());
        assertEquals("Peter Quinn, June Hale", apiBook.getNarratedBy());
        assertEquals("The Coast", apiBook.getSeriesName());
        assertEquals("A keeper, a storm, and a missing ship.", apiBook.getSummary());
        assertEquals("https://www.audible.co.uk/pd/B0STUB0001", apiBook.getInfoLink());
        assertEquals("7:01:00", apiBook.get(BookElement.duration));

        APIManager.instance.getAnnotations(b);
        assertEquals(3, b.getAnnotationList().size());
        assertEquals(1203000, b.getAnnotationList().get(1).startPosition);

        b.setAsin("B0UNKNOWN0");
        assertNull(APIManager.instance.getBestProductInfo(b));

        AccountManager.instance.logoutAndDeleteCredentials(c);
        assertFalse(AccountManager.instance.getCredentials().contains(c));
        assertNull(APIManager.instance.getAPI(c));
        IOException refused = assertThrows(IOException.class, () -> new API(c).getProductInfo("B0STUB0001"));
        assertTrue(refused.getMessage().contains("deregistered"), refused.getMessage());
    }

    @Test
    void jallavexApiReplacesTheHostOfEveryRegion() {
        assertEquals(api.url, AudibleRegion.US.getAudibleAPI());
        assertEquals(api.url, AudibleRegion.JP.getAudibleAPI());
        System.clearProperty("jallavex.api");
        try {
            assertEquals("https://api.audible.com", AudibleRegion.US.getAudibleAPI());
            assertEquals("https://api.audible.co.uk", AudibleRegion.UK.getAudibleAPI());
            assertEquals(AudibleRegion.US, AudibleRegion.fromText(null));
            assertEquals(AudibleRegion.DE, AudibleRegion.fromText("de"));
        } finally {
            System.setProperty("jallavex.api", api.url);
        }
    }
}
