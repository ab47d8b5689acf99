/*
 * Runs ManageLibraryDialog.main on the test thread and drives it from a helper thread. The helper
 * waits for the display that main makes on that thread, then posts work to it which opens
 * Settings, records the settings dialog, answers any message box, and closes the main dialog so
 * main returns.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ManageLibraryDialog started on its own, in a dev build: main makes the display, so this class
 * makes none before it.
 */
class ManageLibraryDialogMainTest {
    static {
        // Set once when the class loads, before the test method runs.
        System.setProperty("jallavex.dev", "true");
    }

    @TempDir
    Path tmp;

    /**
     * Finds a shell by the class of its data object, or null.
     */
    static Shell shellOf(Display d, Class<?> dialog) {
        for (Shell s : d.getShells())
            if (dialog.isInstance(s.getData())) return s;
        return null;
    }

    /**
     * Catching NullPointerException turns a refused post into false so the caller can retry.
     */
    static boolean post(Display d, Runnable r) {
        try {
            d.asyncExec(r);
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Test
    void settingsOpenFromTheStandaloneDialog() throws Exception {
        System.setProperty("jallavex.dir", tmp.toString());
        // Captured so the helper can find the display main will make on this thread.
        Thread ui = Thread.currentThread();
        // Nested because the message holder is only made later, inside the UI callback.
        AtomicReference<AtomicReference<String>> error = new AtomicReference<>();
        AtomicReference<Shell> settings = new AtomicReference<>();
        Thread t = new Thread(() -> {
            Display display;
            while ((display = Display.findDisplay(ui)) == null)
                Thread.onSpinWait();
            // The display is listed before it is fully made; it takes work once it is.
            while (!post(display, new Runnable() {
                @Override
                public void run() {
                    Display d = Display.getCurrent();
                    Shell shell = shellOf(d, ManageLibraryDialog.class);
                    // Tries again every 100 ms until the dialog's shell exists and is visible.
                    if (shell == null || !shell.isVisible()) {
                        d.timerExec(100, this);
                        return;
                    }
                    ManageLibraryDialog m = (ManageLibraryDialog) shell.getData();
                    // If no message box opens, the inner holder stays null, which the final check
                    // expects.
                    error.set(GuiTest.answerMessageBox(1000, SWT.OK));
                    // After one second records the settings dialog, if open, and closes it.
                    d.timerExec(1000, () -> {
                        settings.set(shellOf(d, LibrarySettingsDialog.class));
                        if (settings.get() != null) ((LibrarySettingsDialog) settings.get().getData()).close();
                    });
                    m.getButton(ManageLibraryDialog.LibraryCmd.SETTINGS).notifyListeners(SWT.Selection, new Event());
                    // Nothing ends this early, so the loop runs the full 1.5 s and both timers
                    // fire.
                    GuiTest.pump(1500, () -> false);
                    // Closing the dialog lets main return on the test thread.
                    m.close();
                }
            }))
                Thread.onSpinWait();
        });
        // A daemon, so a stuck helper cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        ManageLibraryDialog.main(new String[0]);

        assertNull(error.get().get());
        assertNotNull(settings.get());
    }
}
