package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * The main window's message line: a message and, after it, a second detail text.
 */
public class Message extends GridComposite {
    public static Message instance;

    final Label text;
    final Label second;

    public Message(Composite parent) {
        super(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        text = newLabel("");
        second = newLabel("");
        second.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        instance = this;
    }

    /**
     * May be called from any thread; the labels are set on the UI thread.
     */
    public void setMessage(String text, String second) {
        SWTAsync.run(() -> {
            if (isDisposed()) return;
            this.text.setText(text);
            this.second.setText(second);
            layout();
        });
    }
}
