package org.jallavex.desktop.swt.util.shop;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Widget helpers.
 */
public class WidgetShop {

    /**
     * Keeps a created dialog on its monitor: a shell larger than the monitor's work area is shrunk
     * to it, and one that reaches past an edge is moved back inside.
     */
    public static void tweakDialog(Dialog d) {
        Shell s = d.getShell();
        if (s == null || s.isDisposed())
            return;

        Rectangle area = s.getMonitor().getClientArea();
        Rectangle b = s.getBounds();
        b.width = Math.min(b.width, area.width);
        b.height = Math.min(b.height, area.height);
        b.x = Math.max(area.x, Math.min(b.x, area.x + area.width - b.width));
        b.y = Math.max(area.y, Math.min(b.y, area.y + area.height - b.height));
        s.setBounds(b);
    }
}
