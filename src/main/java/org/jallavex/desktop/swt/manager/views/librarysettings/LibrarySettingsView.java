/*
 * Assembles the library settings page from a features view, a check box for custom file naming,
 * and a group holding the path and split views. populate and fetch are passed on to each child.
 * validate shows the naming group only while the check box is ticked. It runs on each click, after
 * populate, at the start of fetch, and once after construction. fetch saves the filled record
 * through LibraryManager and shows an error dialog if saving throws.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;

public class LibrarySettingsView extends GridComposite {
    private static final Log log = LogFactory.getLog(LibrarySettingsView.class);

    PathSettingsView pathSettingsView;
    SplitSettingsView splitComposite;
    Button enableCustomFilenames;
    Group customFilenameGroup;

    FeaturesView featuresView;

    protected void createFileNameSettings(GridComposite parent) {
        // The group is built in the composite passed in, not in this view, so it sits next to this
        // view in that parent's layout.
        customFilenameGroup = parent.newGroup("AudioBook File Path Options", 1);

        int gds = GridData.FILL_HORIZONTAL;
        GridComposite composite = new GridComposite(customFilenameGroup, SWT.NONE, 1, false, gds);

        pathSettingsView = new PathSettingsView(composite);
        splitComposite = new SplitSettingsView(composite);
    }

    public LibrarySettingsView(GridComposite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();

        featuresView = new FeaturesView(this);

        enableCustomFilenames = newCheck("Customize File Naming");
        enableCustomFilenames.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        });

        createFileNameSettings(parent);

        // Queued rather than called inline, so the first visibility check happens after
        // construction has finished.
        SWTAsync.runLater(() -> {
            validate();
        });
    }

    public boolean validate() {

        boolean enabled = enableCustomFilenames.getSelection();
        boolean was = customFilenameGroup.isVisible();
        // Layout runs only when visibility actually changes. The whole shell is laid out because
        // the group lives in the outer parent, not in this view.
        if (enabled != was) {
            customFilenameGroup.setVisible(enabled);
            getShell().layout();
        }


        return true;
    }

    public void populate(LibraryRecord r) {
        assert r != null;

        if (r.isCustomNaming())
            enableCustomFilenames.setSelection(true);
        else
            enableCustomFilenames.setSelection(false);

        featuresView.populate(r);
        pathSettingsView.populate(r);
        splitComposite.populate(r);
        validate();
    }

    public boolean fetch(LibraryRecord r) {
        if (!validate())
            return false;

        // Clearing naming_strategy comes before pathSettingsView.fetch, which writes it again
        // whenever a preset is selected.
        if (!enableCustomFilenames.getSelection()) {
            r.naming_strategy = "";
        }

        featuresView.fetch(r);

        r = pathSettingsView.fetch(r);

        // The record is saved whatever this returns; the split view's result becomes the result of
        // fetch.
        boolean ok = splitComposite.fetch(r);

        // push the library settings back to the library manager.
        try {
            LibraryManager.instance.save(r);
        } catch (Exception e) {
            log.error(e);
            MessageBoxFactory.showError(getShell(), e);
        }
        return ok;
    }

}
