/*
 * Edits a library's feature switches and the account the library is bound to. The constructor
 * builds a group with four check boxes and an account combo. populate copies a LibraryRecord into
 * these controls and rebuilds the combo's items. fetch writes the controls back into a record and
 * turns the combo's text into the stored account string, so it reads the items that populate put
 * there.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.library.LibraryRecord;

public class FeaturesView extends GridComposite {
    private static final Log log = LogFactory.getLog(FeaturesView.class);

    Button enablePodcasts;
    Button enablePeridocals;
    Button enableMetaUpdates;
    Button enableAnnotations;

    Combo accountCombo;

    public void createAccounts(Composite parent) {
        int gds = GridData.FILL_HORIZONTAL;

        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, gds);

        composite.newHeaderLabel("LABEL_ACCOUNTS");
        accountCombo = new Combo(composite, SWT.READ_ONLY);
    }

    public void createFeatures(Composite composite) {
        // Four columns, so the four check boxes share one row.
        GridComposite checks = new GridComposite(composite, SWT.NONE, 4, false, GridData.FILL_HORIZONTAL);
        enablePodcasts = checks.newCheck("ENABLE_PODCASTS");
        enableMetaUpdates = checks.newCheck("ENABLE_META_UPDATES");
        enableAnnotations = checks.newCheck("ENABLE_ANNOTATIONS");
        enablePeridocals = checks.newCheck("ENABLE_PERIODICALS");
    }

    public FeaturesView(GridComposite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();

        // Creating the features before the accounts assigns every control that populate and fetch
        // read.
        Group g = newGroup("Library Settings", 1);
        createFeatures(g);
        createAccounts(g);
    }

    /**
     * The translated all and none labels map to the LibraryRecord constants. Any other text maps
     * to "userId:nickName" of the first credential with that nickname. An unknown nickname is
     * logged and returned as an empty string.
     */
    private String getAccountFromCombo() {
        String out = "";
        String account = accountCombo.getText();
        if (account.equals(Translate.instance.getTranslation("ALL_ACCOUNTS")))
            out = LibraryRecord.ALL_ACCOUNTS;
        else if (account.equals(Translate.instance.getTranslation("NO_ACCOUNTS")))
            out = LibraryRecord.NO_ACCOUNTS;
        else {
            // find account
            for (Credentials c : AccountManager.instance.getCredentials()) {
                if (c.getNickName().equals(account)) {
                    out = c.getUserId() + ":" + c.getNickName();
                    break;
                }
            }
            if (out.isEmpty()) {
                log.error("Account not found: " + account);
                out = "";
            }
        }
        return out;
    }

    public void populate(LibraryRecord r) {
        assert r != null;
        enablePodcasts.setSelection(r.enablePodcasts());
        enableMetaUpdates.setSelection(r.enableRescanUpdates());
        enableAnnotations.setSelection(r.enableAnnotations());
        enablePeridocals.setSelection(r.enablePeriodicals());

        // The fixed items come first: index 0 means all accounts and index 1 means none, so
        // credential nicknames start at index 2.
        accountCombo.removeAll();
        accountCombo.add(Translate.instance.getTranslation("ALL_ACCOUNTS"));
        accountCombo.add(Translate.instance.getTranslation("NO_ACCOUNTS"));

        String account = r.getAccounts();
        int accountIndex = 0;

        List<Credentials> creds = AccountManager.instance.getCredentials();
        List<Credentials> ours = AccountManager.instance.findLibraryCredential();
        // A default selection comes only from exactly one library credential. With none or
        // several, index 0 stays chosen unless the stored account says otherwise.
        Credentials active = null;
        if (ours != null && ours.size() == 1)
            active = ours.get(0);

        for (int x = 0; x < creds.size(); x++) {
            Credentials cred = creds.get(x);
            accountCombo.add(cred.getNickName());

            if (cred.equals(active)) {
                // The credential just added is the last item, so its index is count - 1. With
                // credentials A and B where B is active, B lands at index 3.
                int sz = accountCombo.getItemCount();
                accountIndex = sz - 1;
            }
        }

        // A stored all or none setting overrides the selection taken from the active credential.
        if (account.equals(LibraryRecord.ALL_ACCOUNTS))
            accountIndex = 0;
        if (account.equals(LibraryRecord.NO_ACCOUNTS))
            accountIndex = 1;

        accountCombo.select(accountIndex);
    }

    /**
     * Always returns true. An account that can't be matched is written as an empty string.
     */
    public boolean fetch(LibraryRecord r) {
        boolean enablePodcasts = this.enablePodcasts.getSelection();
        boolean metaUpdates = enableMetaUpdates.getSelection();
        boolean enableAnnotations = this.enableAnnotations.getSelection();
        String account = getAccountFromCombo();

        r.setEnablePodcasts(enablePodcasts);
        r.setEnablePeriodicals(enablePeridocals.getSelection());
        r.setEnableMetaUpdates(metaUpdates);
        r.setEnableAnnotations(enableAnnotations);
        r.setAccount(account);
        return true;
    }

}
