package org.jallavex.desktop.swt.gui;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;

/**
 * Modal message boxes. Each call may come from any thread: the box opens on the UI thread and the
 * call waits for the answer. A null shell means the active shell, else the main window. Titles and
 * bodies are keys or final text.
 */
public class MessageBoxFactory {
    private static final Log log = LogFactory.getLog(MessageBoxFactory.class);

    public static void showError(Shell s, String messageOrKey) {
        open(s, SWT.ICON_ERROR | SWT.OK, "MESSAGE_BOX_TITLE_ERROR", messageOrKey);
    }

    public static void showError(Shell s, Throwable t) {
        open(s, SWT.ICON_ERROR | SWT.OK, "MESSAGE_BOX_TITLE_ERROR", message(t));
    }

    public static void showError(Shell s, String title, String body) {
        open(s, SWT.ICON_ERROR | SWT.OK, title, body);
    }

    public static void showError(Shell s, String title, String body, Throwable t) {
        open(s, SWT.ICON_ERROR | SWT.OK, title, Translate.instance.getTranslation(body) + "\n\n" + message(t));
    }

    public static void showInformation(String message) {
        showInformation(null, "Information", message);
    }

    public static void showInformation(Shell s, String title, String body) {
        open(s, SWT.ICON_INFORMATION | SWT.OK, title, body);
    }

    public static boolean showGeneralYesNo(Shell s, String title, String body) {
        return showGeneralYesNo(s, title, body, false);
    }

    /**
     * True for Yes. warn shows the warning icon instead of the question icon.
     */
    public static boolean showGeneralYesNo(Shell s, String title, String body, boolean warn) {
        int icon = warn ? SWT.ICON_WARNING : SWT.ICON_QUESTION;
        return open(s, icon | SWT.YES | SWT.NO, title, body) == SWT.YES;
    }

    /**
     * A Yes/No question for destructive actions. True for Yes.
     */
    public static boolean showWarnYesNo(Shell s, String title, String body) {
        return showGeneralYesNo(s, title, body, true);
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    private static String message(Throwable t) {
        String m = t.getMessage();
        return m == null || m.isEmpty() ? t.toString() : m;
    }

    /**
     * Opens the box on the UI thread and returns the button id. A null body shows empty. Without
     * any shell a hidden one is made as the parent and disposed afterwards.
     */
    private static int open(Shell s, int style, String title, String body) {
        String t = Translate.instance.getTranslation(title);
        String b = body == null ? "" : Translate.instance.getTranslation(body);
        AtomicInteger answer = new AtomicInteger(SWT.CANCEL);
        SWTAsync.block(new SWTAsync("MessageBox " + t) {
            @Override
            public void task() {
                Shell parent = s;
                Shell temp = null;
                if (parent == null || parent.isDisposed())
                    parent = defaultShell();
                if (parent == null)
                    parent = temp = new Shell(Display.getCurrent());
                try {
                    MessageBox mb = new MessageBox(parent, style);
                    mb.setText(t);
                    mb.setMessage(b);
                    answer.set(mb.open());
                } finally {
                    if (temp != null)
                        temp.dispose();
                }
            }
        });
        log.info(t + ": " + b + " -> " + answer.get());
        return answer.get();
    }

    private static Shell defaultShell() {
        Shell active = Display.getCurrent().getActiveShell();
        if (active != null)
            return active;
        if (AudibleGUI.instance != null) {
            Shell main = AudibleGUI.instance.getShell();
            if (main != null && !main.isDisposed())
                return main;
        }
        return null;
    }
}
