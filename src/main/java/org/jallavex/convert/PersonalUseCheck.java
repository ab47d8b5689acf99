/*
 * Records truncated account ids against the application license and decides, under the enum's
 * lock, whether a new account may be added. checkLicenseForUserId takes the last eight characters
 * of the book's user id, returns at once if the license already holds them, and otherwise runs
 * checkForTooManyAccounts, which reads count and maximum from the license and passes them to
 * alert; the account is added only if no exception was thrown. alert shows notice, warning or
 * error dialogs and throws IOException to stop the caller. The flag and ignore-set fields last for
 * the whole process, so declined accounts stay blocked until restart.
 */
package org.jallavex.convert;

import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.API;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;

/**
 * Tracks accounts used with the license. Warns when the number of accounts nears the maximum, and when it is exceeded.
 */
public enum PersonalUseCheck {
    instance;

    /**
     * Translation keys looked up through Translate, not displayed text.
     */
    String USAGE_WARN_TITLE = "USAGE_WARN_TITLE";
    String USAGE_WARN_BODY = "USAGE_WARN_BODY";
    String USAGE_EXCEED_TITLE = "USAGE_EXCEED_TITLE";
    String USAGE_EXCEED_BODY = "USAGE_EXCEED_BODY";
    private final static Log LOG = LogFactory.getLog(PersonalUseCheck.class);

    /**
     * Truncated ids the user declined; any later check for them throws at once, without a dialog.
     */
    private final HashSet<String> ignoreHash = new HashSet<String>();
    /**
     * Stops the over-limit error dialog from reappearing; only test1 resets it.
     */
    private boolean exceedWarningShown = false;

    /**
     * Formats both warning texts with sample counts, logs them and returns them.
     */
    public String test() {
        String etitle = Translate.instance.getTranslation(USAGE_EXCEED_TITLE);
        String ebody = Translate.instance.format(USAGE_EXCEED_BODY, 10, 10);
        String wtitle = Translate.instance.getTranslation(USAGE_WARN_TITLE);
        String wbody = Translate.instance.format(USAGE_WARN_BODY, 10, 6);
        String out = etitle + "\n" + ebody + "\n" + wtitle + "\n" + wbody;
        LOG.info(out);
        return out;
    }

    /**
     * checks to see if another amazon ID is being used for the license key.
     */
    synchronized public void checkForTooManyAccounts(String hash) throws IOException {
        if (ignoreHash.contains(hash)) {
            throw new IOException("Skipping conversion. Hash already ignored.");
        }

        int count = AppLicense.instance.getAudibleAccountCount();
        int max = AppLicense.instance.getAudibleAccountMax();
        // Integer division: a maximum of 10 gives warn 5, a maximum of 5 gives 2.
        int warn = max / 2;

        // Returning here means alert's count-zero notice is reached only through test1; a count of
        // -1 still reaches alert and throws there.
        if (count == 0) return; // no info.

        alert(hash, count, max, warn, false);
    }

    private boolean userSaidNoMore = false;

    synchronized public String checkLicenseForUserId(Book b) throws Exception {
        if (b == null) throw new Exception("Book is null");
        String uid = b.getUserId();
        // With no user id on the book, the id comes from any API the manager can supply for it.
        if (uid.isEmpty()) {

            API api = APIManager.instance.anyAPI(b); // assume they all use the same user_id
            if (api == null) throw new Exception("No user ID or API available for book " + b);
            uid = api.getUserId();
        }
        // Ids under 10 characters are rejected; a 12-character id keeps the characters at indexes
        // 4 through 11.
        if (uid.length() < 10) throw new Exception("Invalid user id for book " + b);
        String truncated = uid.substring(uid.length() - 8); // keep the last 8 characters

        assert (truncated.length() == 8);


        // Valid already?
        if (AppLicense.instance.licenseContainsTruncatedUserID(truncated))
            return truncated;


        LOG.info("Checking account for book " + b + " user +" + uid + " truncated " + truncated);
        // Check for too many accounts. (May pop up a message)
        checkForTooManyAccounts(truncated);


        // Reached only when the limit check did not throw, so refused or over-limit accounts are
        // never recorded.
        AppLicense.instance.addUserAccountToLicense(truncated);

        return truncated;
    }


    // test all variants of dialogs.
    public void testDialogs() throws IOException {
        // Runs alert against a limit of 10 and warning level 5 at counts of zero, below warning,
        // at warning, at the limit and over it, showing real dialogs.
        test1(0);
        test1(1);
        test1(5);
        test1(10);
        test1(15);
    }


    public void test1(int count) {
        // Reset so the over-limit dialog appears on each call.
        exceedWarningShown = false;
        String out = "";
        try {

            // The current time gives a fresh hash, so ignoreHash never short-circuits the call.
            out = alert("" + System.currentTimeMillis(), count, 10, 5, false);
        } catch (IOException e) {
            out = out + "\n" + e;
        }
        LOG.info(out);
    }

    boolean countZeroShown = false;

    private String alert(String hash, int count, int max, int warn, boolean test) throws IOException {
        // A count of -1 means license details could not be read.
        if (count == -1)
            throw new IOException("Valid License required for this operation. Unable to determine license details.");
        String out = "count=" + count + " max=" + max + " warn=" + warn;

        if (count == 0) {
            String title = Translate.instance.format("USAGE_NOTICE_TITLE", count, max);
            String body = Translate.instance.format("USAGE_NOTICE_BODY", warn);

            if (test) {
                out += title + "\n" + body;
                return out;
            }

            if (!countZeroShown) {
                MessageBoxFactory.showInformation(AudibleGUI.instance.getShell(), title, body);
                countZeroShown = true;
            }

            return out;

        }

        // Below the warning level the result is an empty string, not the count summary.
        if (count < warn) return ""; // No warnings if below warning level.

        // At or over the limit the error dialog shows once per run, but the exception is thrown
        // every time, so no account is added.
        if (count >= max) {
            if (!exceedWarningShown) {
                String title = Translate.instance.format(USAGE_EXCEED_TITLE, count, max);
                String body = Translate.instance.format(USAGE_EXCEED_BODY, max, count);
                if (test) {
                    out += title + "\n" + body;
                    return out;
                }

                MessageBoxFactory.showError(AudibleGUI.instance.getShell(), title, body);
                exceedWarningShown = true;
            }

            throw new IOException("Count exceeded");
        }

        // Here warn <= count < max; the yes/no dialog appears on each such check until the user
        // declines.
        if (count >= warn) {
            if (userSaidNoMore)
                throw new IOException("User said no to additional accounts. Restart app to get yes/no dialog up again.");

            String title = Translate.instance.format(USAGE_WARN_TITLE, count, max);
            String body = Translate.instance.format(USAGE_WARN_BODY, max, count);

            boolean doConvert = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), title, body);
            if (test) {
                out += title + "\n" + body;
                return out;
            }
            // Declining records this hash and sets userSaidNoMore, so every later call at warning
            // level throws, whatever its hash.
            if (!doConvert) {
                ignoreHash.add(hash);
                userSaidNoMore = true;
                throw new IOException("User opts to not convert this account");
            }
            out += title + "\n" + body;
        }

        return out;
    }
}
