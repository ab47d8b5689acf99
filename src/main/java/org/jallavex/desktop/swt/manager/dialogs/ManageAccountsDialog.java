/*
 * Lists the Credentials held by AccountManager on the left. On the right are the selected
 * account's active check, nickname, details and the log-out and connect buttons. Every change ends
 * in populate, which reads the accounts again and rebuilds the list, so list rows and the accounts
 * field keep the same order. showSelected then fills or clears the right side and enables or
 * disables its controls depending on whether a row is selected. Changes to the active flag and the
 * nickname are saved only when the Credentials setter reports that something changed.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * The Audible accounts: the selected one can be made active or inactive, renamed, or logged out
 * (its device deregistered and its credentials deleted), and another one connected. Changes are
 * saved at once.
 */
public class ManageAccountsDialog extends JFaceDialog {
    private static final Log log = LogFactory.getLog(ManageAccountsDialog.class);

    /**
     * Row i of accountList shows accounts.get(i); selected relies on this.
     */
    private List<Credentials> accounts = new ArrayList<>();
    private org.eclipse.swt.widgets.List accountList;
    private Button activeCheck;
    private Text nickName;
    private Button renameButton;
    private Button logoutButton;
    private StyledText details;

    public ManageAccountsDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Opens the dialog on the UI thread and returns when it is closed.
     */
    public static void open(Shell shell) {
        SWTAsync.block(new SWTAsync("manageAccounts") {
            @Override
            public void task() {
                new ManageAccountsDialog(shell).open();
            }
        });
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Manage Accounts");
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = GridComposite.newFillBoth(parent);
        // Two columns: the account list and the panel to its right.
        c.initLayout(2, false, GridData.FILL_BOTH);

        accountList = new org.eclipse.swt.widgets.List(c, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_VERTICAL);
        gd.widthHint = 250;
        gd.heightHint = 200;
        accountList.setLayoutData(gd);
        accountList.addListener(SWT.Selection, e -> showSelected());

        GridComposite right = new GridComposite(c, SWT.NONE, 1, false, GridData.FILL_BOTH);
        activeCheck = right.newCheck("Active");
        activeCheck.addListener(SWT.Selection, e -> setActive());

        GridComposite nickRow = new GridComposite(right, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);
        // Three columns, so the nickname pair and the Rename button share one row.
        nickName = nickRow.newTextPair("Nickname");
        renameButton = nickRow.newButton("Rename", this::rename);

        details = right.newTextArea(false, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER, "");
        GridData dd = (GridData) details.getLayoutData();
        dd.widthHint = 350;

        GridComposite buttons = new GridComposite(right, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        logoutButton = buttons.newButton("Log out", this::logout);
        buttons.newButton("Connect another account", this::connect);

        // The controls all exist by now, so populate can fill them; it selects the first account,
        // if there is one.
        populate(0);
        return c;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only a Close button, because every change is saved immediately and there is nothing to
        // cancel.
        createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }

    /**
     * Lists the accounts and selects the one at index, if any.
     */
    private void populate(int index) {
        accounts = AccountManager.instance.getCredentials();
        accountList.removeAll();
        for (Credentials c : accounts) {
            // Example: "Home - user (us)", followed by " [state]" when the state is not OK, and "
            // [inactive]" when the account is inactive.
            String label = c.getNickName() + " - " + c.getUserName() + " (" + c.getRegion() + ")";
            AccountManager.CredState s = AccountManager.instance.getCredState(c);
            if (s != AccountManager.CredState.OK)
                label += " [" + s + "]";
            if (!c.isActive())
                label += " [inactive]";
            accountList.add(label);
        }
        if (!accounts.isEmpty())
            accountList.select(Math.max(0, Math.min(index, accounts.size() - 1)));
        // This also runs with an empty list, so the controls are disabled and the connect hint is
        // shown.
        showSelected();
    }

    private Credentials selected() {
        int i = accountList.getSelectionIndex();
        // getSelectionIndex is -1 when nothing is selected; the bounds check turns that into null.
        return i >= 0 && i < accounts.size() ? accounts.get(i) : null;
    }

    private void showSelected() {
        Credentials c = selected();
        boolean has = c != null;
        activeCheck.setEnabled(has);
        nickName.setEnabled(has);
        renameButton.setEnabled(has);
        logoutButton.setEnabled(has);
        activeCheck.setSelection(has && c.isActive());
        nickName.setText(has ? c.getNickName() : "");
        details.setText(has ? c.details() : "No accounts. Connect an Audible account.");
    }

    private void setActive() {
        Credentials c = selected();
        // The setter's return value is used to skip saving when the flag did not change.
        if (c != null && c.setActive(activeCheck.getSelection()))
            saveAndPopulate();
    }

    private void rename() {
        Credentials c = selected();
        // Blank or whitespace-only names are ignored and nothing is saved.
        String n = nickName.getText().trim();
        if (c != null && !n.isEmpty() && c.setNickName(n))
            saveAndPopulate();
    }

    private void logout() {
        Credentials c = selected();
        if (c == null)
            return;
        if (MessageBoxFactory.showGeneralYesNo(getShell(), "Log out", "Log out of " + c.getNickName() + " and remove the account from this computer?")) {
            AccountManager.instance.logoutAndDeleteCredentials(c);
            // Removing the account shifts the rows, so the selection goes back to the first one.
            populate(0);
        }
    }

    private void connect() {
        LoginGUI.connectToAudibleAPI();
        // populate reads the accounts again, so an account added by the login shows up; the old
        // index is kept, clamped by populate.
        populate(accountList.getSelectionIndex());
    }

    private void saveAndPopulate() {
        // The index is taken before populate, because removeAll clears the selection.
        int i = accountList.getSelectionIndex();
        try {
            AccountManager.instance.save();
        } catch (IOException e) {
            log.error("Error saving accounts", e);
            MessageBoxFactory.showError(getShell(), e);
        }
        populate(i);
    }
}
