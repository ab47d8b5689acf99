package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.layout.Theme;

/**
 * Common base of the program's dialogs. The theme's font and colours are set on each dialog shell
 * once, when the shell is configured, and on its widgets once they are created; without a theme
 * (some standalone mains) the shell stays native.
 */
public class JFaceDialog extends Dialog {

    public JFaceDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (Theme.instance != null)
            Theme.instance.configureShell(shell, true);
    }

    @Override
    public void create() {
        super.create();
        if (Theme.instance != null)
            Theme.instance.applyTheme(getShell());
    }
}
