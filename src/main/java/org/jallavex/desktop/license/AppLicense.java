/*
 * Keeps the application's single current license as a shared singleton, reads it from a JSON file
 * in the meta directory, and fetches or updates it from the server over HTTP. Each route that
 * installs a license goes through the private setLicense(License). That method verifies the
 * license, sets its state from the release date and the expiry, saves it unless a load is running,
 * and tells listeners when the state or hash changed. With no license held, the getters fall back
 * to demo state, empty strings or default counts.
 */
package org.jallavex.desktop.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.license.Field;
import org.jallavex.license.License;
import org.jallavex.license.LicenseData;
import org.jallavex.license.LicenseManager;
import org.jallavex.license.Source;
import org.jallavex.license.State;
import org.jallavex.util.EventNotifier;
import org.jallavex.util.HTTPUtil;

public class AppLicense extends EventNotifier<ILicenseListener> implements ILicenseListener {

    /**
     * Fourteen characters is the length of the four-four-four code with two hyphens that
     * LICENSE_PATTERN describes; the length checks further down compare against the literal 14.
     */
    public final static int LICENSE_LENGTH = 14;
    public static final Log logger = LogFactory.getLog(AppLicense.class);
    /**
     * canPurchase and canUpgrade read the state of this shared instance rather than of the object
     * they are called on.
     */
    public static AppLicense instance = new AppLicense();

    LicenseManager lm = new LicenseManager();
    License license;
    /**
     * True only while load() runs, so setLicense does not write back the file it has just read.
     */
    boolean loading = false;
    /**
     * When set, each call to getDebugState steps debugState through the State constants.
     */
    boolean testStates = false;
    State debugState = null;

    public AppLicense() {
    }

    // How many Audible accounts are registered with the license?
    public int getAudibleAccountCount() {
        if (license != null) {
            // The set holds both decode-key hashes and truncated user IDs, since both lookups
            // below query it; -1 separates "no license" from an empty set.
            return getHashSet().size();
        }
        return -1;
    }

    public int getAudibleAccountMax() {
        if (license != null) {
            LicenseData ld = license.data();

            // Falls back to 10 when the license data has no account_max value.
            return ld.getInt(Field.account_max, 10);
        }
        return 10;
    }

    public boolean showAccountCount() {
        // With no license the set is empty, so this is false; it is true only with four or more
        // entries.
        return getHashSet().size() > 3;
    }

    HashSet<String> getHashSet() {
        // Reads the field once so the null check and the use see the same object, even if another
        // call replaces the license in between.
        License l = license;
        if (l != null) {
            return l.data().getHashSet();
        }
        return new HashSet<>(0);
    }

    public boolean isDemo() {
        if (license != null) {
            // Only valid and expired_ok count as licensed; every other state, including
            // expired_bad and invalid, is treated as demo.
            switch (license.getState()) {
                case valid:
                case expired_ok:
                    return false;
            }
        }
        return true;
    }

    private File licenseFile() {
        return new File(Directories.getDir(Directories.META), "license.json");
    }

    // null equals demo state.
    public State getState() {
        if (license != null) {
            return license.getState();
        }
        return State.demo;
    }

    public void load() {
        if (licenseFile().exists()) {
            loading = true;
            try {
                String json = FileUtils.readFileToString(licenseFile(), StandardCharsets.UTF_8);

                // Any read or parse failure is caught below and leaves the current license
                // unchanged, and finally clears the loading flag.
                License check = lm.create(json);
                setLicense(check);

            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                loading = false;
            }

        }
    }

    public void save() throws Exception {
        // With no license or a read-only data directory nothing is written, and an existing file
        // is left in place.
        if (license != null && !Directories.getReadOnly()) { // keep demo license in memory.

            String err = verify(license);
            if (!err.isEmpty()) {
                throw new Exception("Error saving: " + err);
            }

            // The full toString dump is what gets written, and it is first parsed back through the
            // manager.
            String str = license.toString();  // dump max info to file.
            License check = lm.create(str); // and re-read it.
            err = verify(check);

            FileUtils.writeStringToFile(licenseFile(), str, StandardCharsets.UTF_8);
        }
    }

    public void delete() throws Exception {
        File f = licenseFile();
        if (f.exists())
            f.delete();

        // Clearing to null always counts as a change, so listeners are notified even when the
        // state was already demo.
        setLicense((License) null);
    }

    public static String keyToHash(String key) {
        // Uses String.hashCode as uppercase hex, for example "a" hashes to 97 and gives "61";
        // negative hashes give eight hex digits.
        return Integer.toHexString(key.hashCode()).toUpperCase();
    }

    public boolean licenseContainsDecodeKey(String key) {
        String h = keyToHash(key);
        return getHashSet().contains(h);
    }

    public boolean licenseContainsTruncatedUserID(String uid) {
        // The assertion runs only with assertions enabled; otherwise an ID of any length is looked
        // up.
        assert uid.length() == 8;
        return getHashSet().contains(uid);
    }

    /**
     * Returns the first constant on the first call, then the next one on each later call; after
     * the last constant it returns null and starts over. It returns null whenever testStates is
     * off.
     */
    State getDebugState() {
        if (testStates) {

            if (debugState == null)
                debugState = State.values()[0];
            else {
                int o = debugState.ordinal() + 1;

                if (o >= State.values().length)
                    debugState = null;
                else
                    debugState = State.values()[o];
            }
            if (debugState != null) {
                logger.error("Setting debugState to " + debugState);
                return debugState;
            }
        }
        return null;
    }

    public String requestRefund(int convertCount) {
        if (getState() != State.valid) {
            return "Unable to request refund with invalid license.";
        }
        JSONObject json = getLicense().getLicenseWithHashJSON();

        json.put("prod", Version.isProd);
        json.put("convert_count", convertCount);

        String url = Version.serverBase + "/api/request_refund";
        try {
            JSONObject r = HTTPUtil.postJSON(url, json);

            // A server error string is returned as it is; otherwise the response becomes the new
            // license, and a verify failure there ends up in the catch message below.
            if (r.has("error"))
                return r.getString("error");

            setLicense(r);
            // An empty string means success with no message to show.
            if (!r.has("message"))
                return "";

            return r.getString("message");
        } catch (Exception e) {
            logger.error("error with refund request", e);
            return "Error requesting refund. Please contact support if you need assistance.\nMessage: " + e.getMessage();
        }
    }

    public State createOrUpdateLicense(String value) throws Exception {
        // Only the length is checked here, not the character pattern.
        if (value.length() != 14) {
            throw new Exception("Invalid license code");
        }
        JSONObject json = new JSONObject();
        String url = Version.serverBase + "/api/license/" + value;

        logger.info(url + " POST " + json);
        try {
            // The response goes through setLicense(JSONObject), which verifies it and saves it.
            setLicense(HTTPUtil.postJSON(url, json));

        } catch (Exception e) {
            // Dev builds pass the first failure straight up; other builds retry the same path once
            // on the fallback host.
            if (Version.isDev) throw e;
            String url2 = url.replace(Version.serverBase, "http://vendor.example:8081");
            try {
                setLicense(HTTPUtil.postJSON(url2, json));
            } catch (Throwable th) {
                // The fallback failure is dropped so the caller sees the primary server's error.
                throw e; // fail, and return get error from first attempt.
            }
        }
        return getState();
    }

    public void addUserAccountToLicense(String truncatedUserId) throws Exception {
        // This local shadows the field; with no license it is empty and fails the length check.
        String license = getLicenseCode();

        if (license.length() != 14) {
            throw new Exception("Invalid license code");
        }
        if (truncatedUserId.length() != 8) {
            throw new Exception("Invalid truncatedUserId");
        }

        String url = Version.serverBase + "/api/license/account/" + license + "/" + truncatedUserId;

        logger.info(url + " POST ");
        try {
            // The updated license comes back from a GET and is installed the same way as in
            // createOrUpdateLicense, including the fallback host.
            setLicense(HTTPUtil.getJSON(url));
        } catch (Exception e) {
            if (Version.isDev) throw e;
            String url2 = url.replace(Version.serverBase, "http://vendor.example:8081");
            try {
                setLicense(HTTPUtil.getJSON(url2));
            } catch (Throwable th) {
                throw e; // fail, and return get error from first attempt.
            }
        }
    }

    public void setLicense(JSONObject obj) throws Exception {
        License lic = lm.createFromJSON(obj);

        String err = verify(lic);

        // A rejected license throws with the verify messages, and the current license stays as it
        // was.
        if (!err.isEmpty()) {
            throw new Exception(err);

        } else {
            setLicense(lic);
            // setLicense(License) saves only when something changed, so this call writes the file
            // even when the license is unchanged.
            save();
        }
    }

    public void screenshot() {
        try {
            // Clears the license to demo state and wraps the checked exception.
            this.setLicense((License) null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public String getPurchaseLink() {
        String url = "https://vendor.example/purchase";

        // Adds the test query only while the Screenshot movie flag is set.
        if (Screenshot.instance.movie) {
            url += "?test=true";
        }
        return url;
    }

    public String getUpgradeLink() {
        return Version.serverBase + "/upgrade?license=" + getLicenseCode();

    }

    static public SimpleDateFormat licenseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Three groups of four uppercase letters or digits joined by hyphens; lowercase is rejected.
     */
    private static final String LICENSE_PATTERN = "^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$";

    /**
     * Formats the fixed release date in the display locale, and returns the raw text if parsing
     * fails.
     */
    public String getReleaseDateAsFormattedString() {
        try {
            Date d = licenseDateFormat.parse("2024-11-12");
            return displayDateString(d);
        } catch (Exception e) {
            logger.error(e);
            return "2024-11-12";
        }
    }

    private String displayDateString(Date d) {
        // Medium date style in the locale from Translate, not the system locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Translate.instance.getLocale()).format(d);
    }

    private String displayDateString(LocalDate localDate) {
        // Convert LocalDate to LocalDateTime (start of the day)
        LocalDateTime localDateTime = localDate.atStartOfDay();

        // Convert LocalDateTime to ZonedDateTime using the system default timezone
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());

        // Convert ZonedDateTime to Date
        Date date = Date.from(zonedDateTime.toInstant());
        return displayDateString(date);
    }

    public String getDisplayValue(Field f) {

        if (f == Field.created) {
            System.currentTimeMillis();
        }

        // The state is answered even with no license, as the demo display name.
        if (f == Field.state)
            return getState().displayName();

        if (license != null) {

            String v = license.data().getString(f);

            if (v != null && !v.isEmpty()) {

                // Date fields are shown reformatted for the locale, not as stored text.
                if (f.isDate()) {

                    return displayDateString(license.data().getDate(f));
                }

                return v;
            }
        }
        return "";
    }

    public String getLicenseCode() {
        return license != null ? license.data().getString(Field.license) : "";
    }

    @Override
    public void licenseChanged(AppLicense s, State prevState, State newState) {
        // AppLicense calls this on itself to pass one change on to every registered listener.
        for (ILicenseListener l : getListeners()) {
            l.licenseChanged(s, prevState, newState);
        }
    }

    public String getDebug() {
        String out = "";
        if (license != null) {
            out = license.data().getAccountArray().toString();
        }
        return out;
    }

    /**
     * Checks the signature through the manager and the data through validate(), each returning an
     * empty string on success. It then does a toString and re-parse round trip and checks again,
     * so a saved file will load. On failure it marks the license invalid and joins the messages,
     * e.g. "" and "bad field" give "bad field".
     */
    private String verify(License n) {
        String e1 = lm.verify(n);
        String e2 = n.data().validate();

        if (e1.isEmpty() && e2.isEmpty()) {
            // seems ok, should reload the file in case it gets re-saved
            // run through the parser to make sure this will re-parse.

            try {
                String str = n.toString();

                License check = lm.create(str);
                e1 = lm.verify(check);
                e2 = check.data().validate();

                if (e1.isEmpty() && e2.isEmpty())
                    return "";
            } catch (Throwable th) {
                return th.getMessage();
            }
        }

        n.invalidate(); // set state to invalid
        return (e1 + " " + e2).trim();
    }


    public License getLicense() {
        return license;

    }

    private void setLicense(License n) throws Exception {

        boolean changed = true;
        State curState;
        // A missing current license counts as demo for the transition reported to listeners.
        State prevState = (license != null) ? license.getState() : State.demo;

        curState = (n != null) ? n.getState() : State.demo;

        if (n == null) {
            // default to demo
            license = n;
        } else {

            // check signature.
            String err = verify(n);
            // A failed check does not reject the license: it is still installed, but in the
            // invalid state.
            if (!err.isEmpty()) {
                curState = State.invalid;
                n.invalidate();
            } else {

                SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date released = date_sdf.parse("2024-11-12");
                Date license_expired = n.data().getDate(Field.expires);

                // Expiry before the release date gives expired_bad; expiry after release but in
                // the past gives expired_ok, which isDemo still treats as licensed; a future
                // expiry leaves the state alone.
                if (license_expired.before(released)) {
                    curState = n.updateState(State.expired_bad);
                } else {
                    if (license_expired.before(new Date())) {
                        curState = n.updateState(State.expired_ok);
                    }
                }
            }

            if (license != null && n != null) {
                // Matching state and hash means nothing changed, so there is no save and no event.
                if (curState == prevState && license.getHash().equals(n.getHash())) {
                    changed = false;
                }
            }

            license = n;
        }

        if (changed) {
            // Skipped during load() because the file already holds this license.
            if (license != null && !loading) {
                save();
            }

            licenseChanged(this, prevState, curState);
        }
    }

    public String stateStringShort() {
        return getState().displayNameShort();
    }


    public String getString(Field f) {
        if (license != null) {
            return license.data().getString(f);
        }
        return "";
    }

    public boolean canPurchase() {
        // Upgrade takes precedence, so purchase is offered only for states that are neither valid
        // nor expired.
        if (canUpgrade())
            return false;

        State s = instance.getState();

        return (s != State.valid);
    }

    public boolean canUpgrade() {
        State s = instance.getState();
        return (s == State.expired_bad || s == State.expired_ok);
    }

    public LocalDate getExpireLocalDate() {
        Date d = getExpireDate();
        if (d != null) {

            return ZonedDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).toLocalDate();
        }
        return null;
    }

    public Date getExpireDate() {
        if (license != null) {
            // Uses the stored expiry first, then creation plus one year, and otherwise returns
            // null.
            Date d = license.data().getDate(Field.expires);

            if (d != null)
                return d;

            d = license.data().getDate(Field.created);

            if (d != null) {
                // no expiry stored: one year after creation
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.add(Calendar.YEAR, 1);
                Date newDate = c.getTime();
                return newDate;
            }

        }
        return null;
    }

    public String getFreeUpdatesUntilDateString() {

        LocalDate d = getExpireLocalDate();
        if (d != null) {
            int yr = d.getYear();

            // A year beyond 2100 is shown as lifetime updates instead of a date.
            if (yr > 2100) {
                return Translate.instance.format("LICENSE_LIFETIME_UPDATES");
            }
            return displayDateString(d);
        }
        return "";
    }


    public void setTestState(State ns) {
        // Only a valid license can be switched; the new state is announced to listeners but not
        // saved.
        if (license != null) {
            State s = license.getState();

            if (s == State.valid) {
                license.updateState(ns);
                licenseChanged(this, s, ns);
            }
        }
    }

    public void invalidate() {
        setTestState(State.invalid);
    }

    public void expire() {
        setTestState(State.expired_ok);
    }

    public String getName() {
        if (license != null) {
            return license.data().getName();
        }
        return "";
    }

    public Source getSource() {
        if (license != null) {
            return license.data().getSource();
        }
        return null;
    }

    public static boolean validLicenseFormat(String license) {
        Pattern pattern = Pattern.compile(LICENSE_PATTERN);
        return pattern.matcher(license).matches();
    }


}
