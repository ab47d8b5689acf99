package org.jallavex.desktop.swt.manager;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Directories;

/**
 * Screenshot and demo-movie modes. While image is set, each window that reports itself ready is
 * captured to TMP/screenshot_<target>.png. Both modes are off unless code turns them on.
 */
public enum Screenshot {
    instance;
    private static final Log log = LogFactory.getLog(Screenshot.class);

    public boolean image = false;
    public boolean movie = false;

    public enum Target {
        get_info, manage_libraries
    }

    /**
     * Called by a window once it is laid out. A no-op unless image mode is on. The capture waits a
     * second so the shell is open and painted.
     */
    public static void ready(Target t, Shell s) {
        if (!instance.image || s == null || s.isDisposed())
            return;
        s.getDisplay().timerExec(1000, () -> capture(t, s));
    }

    private static void capture(Target t, Shell s) {
        if (s.isDisposed())
            return;
        Point size = s.getSize();
        Image img = new Image(s.getDisplay(), size.x, size.y);
        GC gc = new GC(s);
        try {
            gc.copyArea(img, 0, 0);
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{img.getImageData()};
            File f = new File(Directories.getTmpDir(), "screenshot_" + t.name() + ".png");
            loader.save(f.getAbsolutePath(), SWT.IMAGE_PNG);
            log.info("Screenshot saved: " + f.getAbsolutePath());
        } catch (Throwable th) {
            log.error("Screenshot failed for " + t, th);
        } finally {
            gc.dispose();
            img.dispose();
        }
    }
}
