/*
 * Keeps the signed-in Audible accounts as a single in-memory list of Credentials and stores them
 * in credentials.json in the META directory. The file is one JSON object: each credential is
 * stored under its device serial, and an extra active_device entry holds the most recently saved
 * serial. load() fills the list, and save() or delete() write it back. Both finish with
 * updateState(), which sets the shared connection flag. Lookups can be narrowed by the current
 * library's account filter through findLibraryCredential(), and the GUI entry points hand off to
 * the login flow or the account-management dialog.
 */
package org.jallavex.audible.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.dialogs.ManageAccountsDialog;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.library.LibraryRecord;

public enum AccountManager {
    instance;

    public static final Log log = LogFactory.getLog(AccountManager.class);

    AccountManager() {
    }


    /**
     * Used here only as the initial capacity of list.
     */
    int MAX_ACCOUNTS = 5;

    int activeIndex = 0;

    /**
     * Scans a snapshot and returns the first account with this serial, or null if none has it;
     * accounts without device_info report an empty serial.
     */
    public Credentials findByDeviceSerial(String sn) {
        for (Credentials c : getCredentials()) {
            if (c.getDeviceSerialNumber().equals(sn)) return c;
        }
        return null;
    }

    public boolean hasAnyAccounts() {
        return !list.isEmpty();
    }

    // Returns the accounts the current library is limited to, or null if all accounts apply.
    public List<Credentials> findLibraryCredential() {
        if (Audible.instance == null)
            return null;

        final LibraryRecord r = Audible.instance.libraryRecord();
        if (r == null)
            return null;

        String filter = r.getAccounts();

        // An empty list means the library allows no accounts, while null means every account
        // applies, so callers must tell the two apart.
        if (filter.equals(LibraryRecord.NO_ACCOUNTS))
            return List.of();

        if (filter.equals(LibraryRecord.ALL_ACCOUNTS))
            return null; // all accounts apply..

        // The first pass needs an exact "userId:nickname" match, so a filter "A123:Kitchen"
        // selects the account whose user id is A123 and whose nickname is Kitchen; inactive or
        // errored accounts are skipped in both passes.
        for (Credentials c : list) {
            if (!c.isActive()) continue;
            if (c.isError()) continue;

            if (filter.equals(c.getUserId() + ":" + c.getNickName()))
                return List.of(c);
        }
        // The second pass only needs the user id to appear somewhere in the filter, so
        // "A123:OldName" still selects user A123 after its nickname has changed.
        for (Credentials c : list) {
            if (!c.isActive()) continue;
            if (c.isError()) continue;

            if (filter.contains(c.getUserId()))
                return List.of(c);
        }
        // could be no accounts loaded. So keep old value. Or if no match found, we might have multiple accounts and show lots of errors..
        log.warn("No account found for " + filter + ". Check Manage Libraries and Manage Accounts.");

        return null;
    }

    /**
     * A library restriction wins and is returned as is, even when it is empty; otherwise every
     * active, error-free account is returned in list order.
     */
    public List<Credentials> getActiveCredentials() {
        List<Credentials> out = findLibraryCredential();
        if (out != null) return out; // one active library.

        out = new ArrayList<>();
        for (Credentials c : list) {
            if (!c.isError() && c.isActive()) out.add(c);
        }
        return out;
    }

    public enum CredState {OK, ERROR, DUPLICATE}// different serial same userId and region

    /**
     * Callers get a snapshot, so iterating it is unaffected when save, load or delete change list.
     */
    public List<Credentials> getCredentials() {
        return List.copyOf(list);
    }

    /**
     * save(Credentials) sorts this list by Credentials.compareTo; load() adds entries in the JSON
     * key order and does not sort. Changes in save and load are made while holding its monitor.
     */
    ArrayList<Credentials> list = new ArrayList<>(MAX_ACCOUNTS);


    // Look up the account matching the book's user and region and return its nickname.
    public String getNickname(Book b) {
        if (b == null) return "";
        String user = b.getUserId();
        // A book with no user id gets an empty nickname.
        if (user.isEmpty()) return "";
        for (Credentials c : getCredentials()) {
            if (!c.getUserId().equals(user)) continue;
            if (c.getRegion() != b.getRegion()) continue;
            return c.getNickName();
        }
        // If no account matches both user and region, the raw user id is shown instead.
        return user;
    }


    public Credentials getCredentials(Book b) {
        String user = b.getUserId();

        AudibleRegion r = b.getRegion();
        // The lookup honours the library's account filter. The fallback below runs only when the
        // user id is empty, so a non-empty unknown user still yields null.
        Credentials c = findByUserId(user, r);
        // Fall back to the first active account if userId is unknown.
        if (c == null && user.isEmpty()) {
            for (Credentials d : getActiveCredentials()) {
                if (d.isActive() && !d.isError()) return d;
            }
        }

        return c;

    }

    /**
     * Searches the library-restricted accounts if there are any, otherwise all of them, including
     * inactive ones. Only errored accounts are skipped, and the first match on user id and region
     * is returned.
     */
    public Credentials findByUserId(String user_id, AudibleRegion r) {
        List<Credentials> accounts = findLibraryCredential();
        if (accounts == null) accounts = getCredentials();

        for (Credentials c : accounts) {
            if (c.getUserId().equals(user_id) && c.getRegion() == r && !c.isError()) return c;
        }
        return null;
    }

    public boolean canNewAccount() {
        return true;
    }

    public void newAccount(Shell s) {
        instance.connectGUI(s);
    }


    /**
     * The device serial is the JSON key in the credentials file, so two accounts with the same
     * serial end up in one slot on save.
     */
    private String getKey(Credentials creds) {
        return creds.getDeviceSerialNumber();
    }

    /**
     * A reserved top-level key in the credentials file; load() treats every other key as one
     * stored account.
     */
    final String active_device = "active_device";
    /**
     * Serial of the account saved most recently; delete() clears it when that account is removed.
     */
    String activeKey = "";

    private File prefsFile() {
        return Directories.META.getFile("credentials.json");
    }

    /**
     * remove followed by add puts this object in place of any entry equal by region, user id and
     * device name, and the list is then re-sorted. Failures are logged rather than thrown.
     */
    public void save(Credentials creds) {
        try {
            assert (creds != null);
            String key = getKey(creds);
            synchronized (list) {
                list.remove(creds);
                list.add(creds);
                Collections.sort(list);
                activeKey = key;
                save();
            }
            updateState();
        } catch (Throwable th) {
            log.error("Error saving credentials", th);
        }
    }

    public void save() throws IOException {
        // In read-only mode nothing is written and updateState() is not reached.
        if (Directories.getReadOnly()) return;
        JSONObject out = new JSONObject();

        for (Credentials c : list) {
            out.put(getKey(c), c.get());
        }
        out.put(active_device, activeKey);
        File file = prefsFile();
        // Indent of one, so the file is pretty-printed.
        String json = out.toString(1);
        if (json.isEmpty()) throw new IOException("Empty JSON");

        // The previous file contents are kept so that, if the file reads back empty after writing,
        // the old contents can be written back.
        String bak = "";
        if (file.exists()) {
            bak = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
        String check = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        if (check.isEmpty()) {
            log.error("Error saving credentials. Empty file.");
            if (!bak.isEmpty()) {
                FileUtils.writeStringToFile(file, bak, StandardCharsets.UTF_8);
            }
        }
        updateState();
    }

    /**
     * A missing file leaves the list as it was. A file without active_device throws before the
     * list is cleared, so the list is also kept then. updateState() runs whatever the outcome.
     */
    public void load() {
        File file = prefsFile();
        try {
            if (file.exists()) {
                String s = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                JSONObject j = new JSONObject(s);
                if (!j.has(active_device)) throw new Exception("No active device in credentials.");
                synchronized (list) {
                    list.clear();
                    // If one entry fails to parse, the exception ends the loop with the list
                    // already cleared and only the earlier entries added.
                    for (String k : j.keySet()) {
                        if (k.equals(active_device)) {
                            activeKey = j.getString(k);
                        } else {
                            JSONObject cj = j.getJSONObject(k);
                            Credentials c = new Credentials(cj);
                            list.add(c);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            log.warn("unable to load preferences " + file.getAbsolutePath(), th);
        }

        updateState();
    }

    /**
     * Removes by equality (region, user id, device name) and then rewrites the whole file; an
     * IOException from that write reaches the caller.
     */
    public void delete(Credentials creds) throws IOException {
        int ch = list.indexOf(creds);
        log.info("removing " + creds + " from " + list + " at " + ch);
        String key = getKey(creds);
        if (key.equals(activeKey)) {
            activeKey = "";
        }
        boolean removed = list.remove(creds);
        if (!removed) log.warn("Unable to remove creds from " + list.size());
        save();

    }

    void check() {
        String bad_device_serial = "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4";
        for (Credentials c : getCredentials()) {
            if (bad_device_serial.equals(c.getDeviceSerialNumber())) {
            }
        }

    }

    /**
     * With no accounts the login flow starts without the shell; otherwise the management dialog
     * opens.
     */
    public void connectGUI(Shell shell) {
        if (list.size() == 0) {
            LoginGUI.connectToAudibleAPI();
        } else {
            manageGUI(shell);
        }
    }


    /**
     * Unregisters the device and deletes the stored account only when APIManager returns an API
     * for these credentials; otherwise nothing happens. A save failure is logged and shown in an
     * error box.
     */
    public void logoutAndDeleteCredentials(Credentials credentials) {
        API api = APIManager.instance.getAPI(credentials);
        if (api != null) {
            APIManager.instance.unregisterDevice(credentials);
            try {
                delete(credentials);
            } catch (IOException e) {
                log.error("Error saving", e);
                MessageBoxFactory.showError(null, e);
            }
        }
    }

    /**
     * A single account is logged out at once; with several, the user picks one in the management
     * dialog.
     */
    public void logoutGUI(Shell shell) {

        if (list.size() == 0) {
            return; // we aren't logged in.
        }

        if (list.size() == 1) {
            Credentials credentials = list.get(0);
            logoutAndDeleteCredentials(credentials);
        } else {
            manageGUI(shell);
        }
    }


    public void manageGUI(final Shell shell) {
        ManageAccountsDialog.open(shell);
    }

    // Update the connection state from the active accounts.
    public void updateState() {
        // Connected means at least one account is active and error-free, whatever the library
        // filter is.
        boolean connected = false;

        for (Credentials c : getCredentials()) {
            if (c.isActive() && !c.isError()) {
                connected = true;
            }
        }

        AudibleConnectionState.instance.setConnected(connected);
    }

    public boolean isDuplicate(Credentials c) {
        return getCredState(c) == CredState.DUPLICATE;
    }

    /**
     * An errored account is ERROR. Otherwise all accounts with the same user and region are
     * gathered, including c itself. If there is more than one, c is DUPLICATE when any other
     * error-free one expires later. With expiries 100 and 200, the first is DUPLICATE and the
     * second is OK; with equal expiries both are OK.
     */
    public CredState getCredState(Credentials c) {
        if (c.isError()) return CredState.ERROR;

        ArrayList<Credentials> list = new ArrayList<>();
        for (Credentials d : getCredentials()) {
            if (c.getUserId().equals(d.getUserId()) && c.getRegion().equals(d.getRegion()))
                list.add(d);
        }


        if (list.size() > 1) {
            long expireTime = c.getExpirationTime();

            for (Credentials d : list) {
                if (c == d) continue;
                if (d.isError()) continue;
                if (d.getExpirationTime() > expireTime)
                    return CredState.DUPLICATE;
            }
        }

        return CredState.OK;
    }

}
