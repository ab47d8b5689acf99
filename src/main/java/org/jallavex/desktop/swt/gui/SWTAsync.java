package org.jallavex.desktop.swt.gui;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;

/**
 * A named piece of UI work, and helpers that run work on the SWT UI thread.
 */
public abstract class SWTAsync {
    private static final Log log = LogFactory.getLog(SWTAsync.class);
    private final String name;

    public SWTAsync(String name) {
        this.name = name;
    }

    public abstract void task();

    /**
     * Runs task(); an exception is logged with the job's name, not thrown.
     */
    private void execute() {
        try {
            task();
        } catch (Throwable th) {
            log.error("SWTAsync " + name + " failed", th);
        }
    }

    private static boolean isGUIThread() {
        return Display.getCurrent() != null;
    }

    /**
     * Queues the job on the UI thread and returns at once.
     */
    public static void queueRun(SWTAsync job) {
        Display.getDefault().asyncExec(job::execute);
    }

    /**
     * Runs the job on the UI thread and returns when it is done; on the UI thread it runs inline.
     */
    public static void block(SWTAsync job) {
        if (isGUIThread())
            job.execute();
        else
            Display.getDefault().syncExec(job::execute);
    }

    /**
     * Runs the work on the UI thread, waits, and returns its value or throws its exception.
     */
    public static <T> T blockGet(Callable<T> work) throws Exception {
        if (isGUIThread())
            return work.call();

        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /**
     * Inline on the UI thread, otherwise queued there.
     */
    public static void run(Runnable r) {
        if (isGUIThread())
            r.run();
        else
            Display.getDefault().asyncExec(r);
    }

    /**
     * Always queued, even from the UI thread.
     */
    public static void runLater(Runnable r) {
        Display.getDefault().asyncExec(r);
    }

    /**
     * Runs r on the UI thread after delayMs.
     */
    public static void runLater(Runnable r, int delayMs) {
        if (isGUIThread())
            Display.getCurrent().timerExec(delayMs, r);
        else
            Display.getDefault().asyncExec(() -> Display.getCurrent().timerExec(delayMs, r));
    }

    public static void assertGUI() {
        assert isGUIThread() : "Not on the GUI thread";
    }
}
