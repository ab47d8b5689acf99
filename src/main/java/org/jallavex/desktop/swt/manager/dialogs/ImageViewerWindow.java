/*
 * Loads one file through PaintShop and stops with an error message if it cannot be loaded.
 * Otherwise it builds a shell, made a child of the parent when there is one, that holds a
 * double-buffered canvas. The paint listener works out the scale again from the client area on
 * every repaint, so resizing the window fits the image again. The image is shared by the paint
 * listener and the dispose listener, and it must stay alive until the shell goes.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * Window showing one image file, scaled down to fit the window with its proportions kept. The
 * image is released when the window closes.
 */
public class ImageViewerWindow {
    private static final Log log = LogFactory.getLog(ImageViewerWindow.class);

    public static void open(Shell parentOrNull, File imageFile) {
        Image image = PaintShop.loadImage(imageFile);
        if (image == null) {
            MessageBoxFactory.showError(parentOrNull, "Unable to load image " + imageFile.getAbsolutePath());
            return;
        }
        Display display = Display.getDefault();
        Shell shell = parentOrNull == null ? new Shell(display, SWT.SHELL_TRIM) : new Shell(parentOrNull, SWT.SHELL_TRIM);
        shell.setText(imageFile.getName());
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new FillLayout());

        Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        Rectangle ib = image.getBounds();
        canvas.addPaintListener(e -> {
            Rectangle ca = canvas.getClientArea();
            // The scale is capped at 1, so the image is only ever shrunk. For example, a 2000x1000
            // image in an 800x600 area gives min(1, 0.4, 0.6) = 0.4, so it is drawn at 800x400 at
            // (0,100). A 200x100 image stays at its own size, centred at (300,250).
            double scale = Math.min(1.0, Math.min(ca.width / (double) ib.width, ca.height / (double) ib.height));
            int w = (int) (ib.width * scale);
            int h = (int) (ib.height * scale);
            // A client area of zero (before layout, or minimised) gives a zero size, and drawing
            // is skipped.
            if (w > 0 && h > 0)
                e.gc.drawImage(image, 0, 0, ib.width, ib.height, (ca.width - w) / 2, (ca.height - h) / 2, w, h);
        });
        shell.addDisposeListener(e -> image.dispose());

        // The window starts at the image size, at most 80% of the display.
        Rectangle db = display.getBounds();
        // On a 1920x1080 display, a 4000x3000 image gets min(1, 0.384, 0.288) = 0.288, which gives
        // a 1152x864 content size.
        double scale = Math.min(1.0, Math.min(db.width * 0.8 / ib.width, db.height * 0.8 / ib.height));
        // computeTrim adds the borders and title bar, so the client area, not the outer window,
        // gets the scaled size.
        Rectangle trim = shell.computeTrim(0, 0, (int) (ib.width * scale), (int) (ib.height * scale));
        shell.setSize(trim.width, trim.height);
        log.info("Showing " + imageFile.getAbsolutePath() + " " + ib.width + "x" + ib.height);
        shell.open();
    }
}
