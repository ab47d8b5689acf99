package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.views.librarysettings.LibrarySettingsView;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.library.LibraryRecord;

/**
 * Modal editor of one library's settings. The view is filled from the record when the dialog
 * opens; OK writes it back, and the view saves the record through LibraryManager.
 */
public class LibrarySettingsDialog extends JFaceDialog {

    final LibraryRecord record;
    LibrarySettingsView view;

    public LibrarySettingsDialog(Shell parent, LibraryRecord r) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        record = r;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getTranslation("SETTINGS"));
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = GridComposite.newFillBoth(parent);
        view = new LibrarySettingsView(c);
        view.populate(record);
        return c;
    }

    /**
     * The dialog stays open when the view refuses its values (a split duration that is not a
     * whole number).
     */
    @Override
    protected void okPressed() {
        if (!view.fetch(record)) {
            MessageBoxFactory.showError(getShell(), "Split duration must be a whole number of minutes");
            return;
        }
        super.okPressed();
    }
}
