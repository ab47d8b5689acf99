/*
 * Keeps one status shell for the application. show() builds it on first use, or after it has been
 * disposed, and fills it with a StatusView that is checked right away; otherwise it brings the
 * existing shell to the front. quit() closes the shell if one is live, so the next show() builds a
 * fresh one. Both methods touch SWT widgets, so they belong on the display thread.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.views.StatusView;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.LayoutShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;

@SuppressWarnings("unused")
public enum StatusWindow {
    instance;
    Shell shell;
    String text = "";
    Object lock = new Object();
    private static final Log log = LogFactory.getLog(StatusWindow.class);
    StatusView statusView;

    public void quit() {
        if (shell != null && !shell.isDisposed()) {
            shell.close();
        }
    }

    public void show() {
        // A closed shell is disposed rather than set to null, so both cases lead to a rebuild.
        if (shell == null || shell.isDisposed()) {
            shell = new Shell(Display.getDefault(), SWT.CLOSE | SWT.RESIZE);
            shell.setText("Status");
            shell.setImages(PaintShop.getAppIconList());
            shell.setText(Translate.instance.getTranslation("COMMAND_STATUS"));
            shell.setMinimumSize(300, 300);

            GridLayout gridLayout = LayoutShop.createGridLayout(1, 0, 0, 0);
            GridData gd = new GridData(GridData.FILL_BOTH);
            shell.setLayout(gridLayout);
            shell.setLayoutData(gd);
            shell.setMinimumSize(100, 100);
            Theme.instance.configureShell(shell, false);
            StatusView statusView = new StatusView(shell);
            gd = new GridData(GridData.FILL_BOTH);
            statusView.setLayoutData(gd);
            statusView._check();

            shell.setBounds(100, 100, 500, 500);

            WindowPrefs.job_progress.register(shell);
            shell.open();
        } else {
            shell.forceActive();
            // Each time an open window is shown again, this wakes any thread blocked in wait() on
            // lock.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
