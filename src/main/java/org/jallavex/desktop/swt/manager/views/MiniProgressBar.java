/*
 * Wraps an SWT ProgressBar with an optional task label and cancel button in one row. The cancel
 * button only sets a flag, so the work must poll throwCanceled between steps to stop. Before the
 * next run, reset clears the flag and returns the bar and task text to their start.
 */
package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * A progress bar for work done inside a window, with an optional cancel button and an optional
 * task text; without the text the task shows as the bar's tool tip. Used on the UI thread.
 */
public class MiniProgressBar extends GridComposite {

    final ProgressBar bar;
    final Label text;
    /**
     * Volatile, so a reader on another thread sees the cancel set by the button.
     */
    volatile boolean canceled = false;

    public MiniProgressBar(Composite parent, boolean showCancel, boolean showText, int style) {
        // One column per widget shown: with both options the row is label, bar, button, three
        // columns.
        super(parent, SWT.NONE, 1 + (showCancel ? 1 : 0) + (showText ? 1 : 0), false, 0);
        text = showText ? newLabel("") : null;
        if (text != null) setMinCharWidth(text, 30);

        bar = new ProgressBar(this, SWT.HORIZONTAL | style);
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        if (showCancel) {
            Button cancel = newButton("BUTTON_CANCEL");
            cancel.addListener(SWT.Selection, e -> canceled = true);
        }
    }

    public void reset() {
        canceled = false;
        bar.setSelection(bar.getMinimum());
        setTask("");
    }

    public void setMaximum(int max) {
        bar.setMaximum(max);
    }

    public int getMaximum() {
        return bar.getMaximum();
    }

    public void setMinimum(int min) {
        bar.setMinimum(min);
    }

    public void setSelection(int value) {
        bar.setSelection(value);
    }

    public void setState(int swtState) {
        bar.setState(swtState);
    }

    public void setTask(String task, String sub) {
        // E.g. ("Copying", "2 of 5") shows "Copying: 2 of 5"; an empty sub shows just "Copying".
        setTask(sub.isEmpty() ? task : task + ": " + sub);
    }

    public void setTask(String task) {
        if (text != null)
            text.setText(task);
        else
            bar.setToolTipText(task);
    }

    public void throwCanceled() throws Exception {
        // Throws a plain Exception whose message is "Canceled"; the flag stays set until reset.
        if (canceled)
            throw new Exception("Canceled");
    }
}
