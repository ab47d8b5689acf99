package org.jallavex.desktop.swt.util.shop;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The app's fonts, made once from the system font and shared by every window. The constructor
 * sets instance.
 */
public class FontShop {
    public static FontShop instance;

    private final Font dialogFont;
    private final Font textFont;
    private final Font headerFont;

    public FontShop(Display display) {
        FontData fd = display.getSystemFont().getFontData()[0];
        dialogFont = new Font(display, fd.getName(), fd.getHeight(), SWT.NORMAL);
        textFont = new Font(display, fd.getName(), Math.max(fd.getHeight() - 1, 6), SWT.NORMAL);
        headerFont = new Font(display, fd.getName(), fd.getHeight(), SWT.BOLD);
        instance = this;
    }

    public Font dialogFont() {
        return dialogFont;
    }

    /**
     * A slightly smaller font for secondary text.
     */
    public Font textFont() {
        return textFont;
    }

    /**
     * A bold font for captions.
     */
    public Font headerFont() {
        return headerFont;
    }

    public boolean isCachedFont(Font f) {
        return dialogFont.equals(f) || textFont.equals(f) || headerFont.equals(f);
    }

    /**
     * Gives the shell and every control under it the dialog font, except controls that already
     * use one of these fonts.
     */
    public void applyFonts(Shell shell) {
        applyFonts((Control) shell);
    }

    private void applyFonts(Control c) {
        if (!isCachedFont(c.getFont()))
            c.setFont(dialogFont);
        if (c instanceof Composite comp) {
            for (Control ch : comp.getChildren())
                applyFonts(ch);
        }
    }
}
