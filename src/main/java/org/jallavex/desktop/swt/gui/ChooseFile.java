package org.jallavex.desktop.swt.gui;

import java.io.File;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;

/**
 * Native file choosers.
 */
public class ChooseFile {

    /**
     * Opens a directory chooser starting at startDir (ignored when empty). Returns null on cancel.
     */
    public static File chooseDirectory(Shell parent, String title, String startDir) {
        DirectoryDialog d = new DirectoryDialog(parent);
        d.setText(Translate.instance.getTranslation(title));
        if (!startDir.isEmpty())
            d.setFilterPath(startDir);
        String path = d.open();
        return path == null ? null : new File(path);
    }
}
