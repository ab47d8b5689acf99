package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * The main window's message line: a message, after it a second detail text, and the theme's
 * palette, hidden until another theme is picked.
 */
public class Message extends GridComposite {
    public static Message instance;

    final Label text;
    final Label second;

    public Message(Composite parent) {
        super(parent, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);
        text = newLabel("");
        second = newLabel("");
        second.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new ThemePalette(this, SWT.NONE, 12, 4).setVisible(false);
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
