/*
 * Reuses one shell and browser across calls to browse. browse builds them again when the window
 * has never been made or has been closed, then loads the URL and shows the window, all inside
 * SWTAsync.run. The shell and browser fields are shared by browse and create, so create has to run
 * before setUrl uses the browser. Any failure disposes the half-built window and shows the error
 * to the user.
 */
package org.jallavex.desktop.swt.manager.browser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.audible.HtmlPage;
import org.jallavex.desktop.license.ParseReceipt;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * The program's browser window. One window is reused; every page it finishes loading is handed,
 * with its URL, to ParseReceipt, which reads a licence code from a purchase receipt.
 */
public enum BrowserFactory {
    instance;
    private static final Log log = LogFactory.getLog(BrowserFactory.class);

    Shell shell;
    Browser browser;

    public void browse(String url) {
        SWTAsync.run(() -> {
            try {
                // Disposing a shell also disposes its child browser, so a closed window means both
                // are built again.
                if (shell == null || shell.isDisposed())
                    create();
                browser.setUrl(url);
                shell.open();
            } catch (Throwable th) {
                // No browser engine (e.g. WebKitGTK missing): the window cannot be shown.
                log.error("Unable to browse " + url, th);
                // After disposal, the check above sees a disposed shell, so the next browse starts
                // over instead of reusing a broken window.
                if (shell != null) shell.dispose();
                MessageBoxFactory.showError(null, th);
            }
        });
    }

    private void create() {
        shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new FillLayout());
        shell.setSize(1000, 800);
        browser = new Browser(shell, SWT.NONE);
        // The window title follows the page title.
        browser.addTitleListener(e -> shell.setText(e.title));
        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                // The HTML is read in completed, when the page has finished loading, so
                // ParseReceipt receives the whole document.
                String html = browser.getText();
                log.info("Loaded " + browser.getUrl());
                ParseReceipt.instance.takeHtml(new HtmlPage(browser.getUrl(), html));
            }
        });
    }
}
