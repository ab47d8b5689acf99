package org.jallavex.desktop.swt.util.shop;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images: the app icons and shared images loaded from the classpath under /org/jallavex/. Shared
 * images live as long as the app and are never disposed by callers.
 */
public class PaintShop {
    private static final Log log = LogFactory.getLog(PaintShop.class);

    private static final String[] appIconPaths = {"images/icon_16.png", "images/icon_32.png", "images/icon_64.png"};
    private static final HashMap<String, Image> images = new HashMap<>();
    private static Image[] appIcons = new Image[0];

    /**
     * Loads the app icons, smallest first. A missing icon is left out.
     */
    public static void initIcons(Display d) {
        List<Image> list = new ArrayList<>();
        for (String p : appIconPaths) {
            Image i = getImage(d, p);
            if (i != null)
                list.add(i);
        }
        appIcons = list.toArray(new Image[0]);
    }

    /**
     * Empty until initIcons runs.
     */
    public static Image[] getAppIconList() {
        return appIcons;
    }

    /**
     * A shared image from /org/jallavex/<resourcePath>, loaded once. Null (logged) when the
     * resource is missing or unreadable.
     */
    public static Image getImage(String resourcePath) {
        return getImage(Display.getDefault(), resourcePath);
    }

    private static synchronized Image getImage(Display d, String resourcePath) {
        Image i = images.get(resourcePath);
        if (i != null && !i.isDisposed())
            return i;

        try (InputStream in = PaintShop.class.getResourceAsStream("/org/jallavex/" + resourcePath)) {
            if (in == null)
                throw new Exception("Resource not found");
            i = new Image(d, in);
            images.put(resourcePath, i);
            return i;
        } catch (Exception e) {
            log.error("Unable to load image " + resourcePath, e);
            return null;
        }
    }

    /**
     * A new image that the caller disposes, or null when the file cannot be loaded.
     */
    public static Image loadImage(File f) {
        try {
            return new Image(Display.getDefault(), f.getAbsolutePath());
        } catch (Exception e) {
            log.warn("Unable to load image " + f + ": " + e.getMessage());
            return null;
        }
    }
}
