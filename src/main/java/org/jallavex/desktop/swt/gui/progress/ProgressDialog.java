package org.jallavex.desktop.swt.gui.progress;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;

/**
 * Runs work on a background thread under a modal progress dialog with a Cancel button. The call
 * returns when the work ends. Off the UI thread there is no dialog and the work runs in the
 * calling thread.
 */
public class ProgressDialog {
    private static final Log log = LogFactory.getLog(ProgressDialog.class);

    /**
     * Milliseconds before the dialog shows, so quick work does not flash a window.
     */
    private static final int showDelay = 300;
    private static final int refreshInterval = 100;

    public interface ProgressWork {
        void run(IProgressTask task) throws Exception;
    }

    /**
     * Runs the work with a ProgressTask named title, and rethrows what the work threw. Cancel
     * makes the task's throwCanceled() throw.
     */
    public static void doProgressTask(String title, ProgressWork work) throws Exception {
        ProgressTask task = new ProgressTask(title) {
            @Override
            public void run() {
                try {
                    work.run(this);
                } catch (Throwable th) {
                    setError(th);
                }
            }
        };
        doProgressTask(task);

        Throwable th = task.getError();
        if (th instanceof Exception e)
            throw e;
        if (th instanceof Error e)
            throw e;
        if (th != null)
            throw new Exception(th);
    }

    /**
     * Runs task.run() and returns when it is done. An exception escaping run() is recorded on the
     * task.
     */
    public static void doProgressTask(ProgressTask task) {
        Display display = Display.getCurrent();
        if (display == null) {
            runTask(task);
            return;
        }

        AtomicBoolean done = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            runTask(task);
            done.set(true);
            display.wake();
        }, "Progress: " + task.getName());
        thread.setDaemon(true);
        thread.start();

        Shell shell = createShell(display, task);
        try {
            display.timerExec(showDelay, () -> {
                if (!shell.isDisposed() && !done.get())
                    shell.open();
            });
            while (!done.get()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        } finally {
            shell.dispose();
        }
    }

    private static void runTask(ProgressTask task) {
        try {
            task.run();
        } catch (Throwable th) {
            log.error(task.getName() + " failed", th);
            task.setError(th);
        }
    }

    /**
     * The dialog: task and sub-task texts, refreshed from the task while it runs, a busy bar and
     * Cancel.
     */
    private static Shell createShell(Display display, ProgressTask task) {
        Shell parent = display.getActiveShell();
        int style = SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL;
        Shell shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
        shell.setText(Translate.instance.getTranslation(task.getName()));
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new GridLayout(1, false));
        if (Theme.instance != null)
            Theme.instance.configureShell(shell, true);

        Label taskLabel = new Label(shell, SWT.NONE);
        taskLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label subLabel = new Label(shell, SWT.NONE);
        subLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ProgressBar bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button cancel = new Button(shell, SWT.PUSH);
        cancel.setText(Translate.instance.getTranslation("BUTTON_CANCEL"));
        cancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        cancel.addListener(SWT.Selection, e -> {
            task.userCanceled();
            cancel.setEnabled(false);
        });
        // Closing the window cancels too, but the dialog stays until the work ends.
        shell.addListener(SWT.Close, e -> {
            task.userCanceled();
            cancel.setEnabled(false);
            e.doit = false;
        });

        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                if (shell.isDisposed())
                    return;
                taskLabel.setText(Translate.instance.getTranslation(task.getTask()));
                subLabel.setText(task.getSubTask());
                display.timerExec(refreshInterval, this);
            }
        };
        refresh.run();

        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        size.x = Math.max(420, size.x);
        shell.setSize(size);
        Rectangle area = parent != null ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
        shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
        return shell;
    }
}
