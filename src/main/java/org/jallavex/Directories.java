package org.jallavex;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.NullProgressTask;

/**
 * The application's folders under the data folder (setting jallavex.dir, default JallaVex in
 * the user's home). Each is made on demand.
 */
public enum Directories {
    META("meta"), TMP("tmp"), POSTERS("posters");

    private static final Log log = LogFactory.getLog(Directories.class);

    /**
     * When true, nothing is persisted.
     */
    private static volatile boolean readOnly = false;

    private final String dirName;

    Directories(String dirName) {
        this.dirName = dirName;
    }

    /**
     * The file name in this folder; name may hold '/'. Its parent folders are made.
     */
    public File getFile(String name) {
        File f = new File(getDir(this), name);
        File p = f.getParentFile();
        if (p != null && !p.exists() && !p.mkdirs())
            log.error("Unable to create directory " + p.getAbsolutePath());
        return f;
    }

    public static File getDataDir() {
        String s = System.getProperty("jallavex.dir");
        File dir = (s != null && !s.isEmpty()) ? new File(s) : new File(System.getProperty("user.home"), "JallaVex");
        if (!dir.exists() && !dir.mkdirs())
            log.error("Unable to create directory " + dir.getAbsolutePath());
        return dir;
    }

    public static File getDir(Directories d) {
        File dir = new File(getDataDir(), d.dirName);
        if (!dir.exists() && !dir.mkdirs())
            log.error("Unable to create directory " + dir.getAbsolutePath());
        return dir;
    }

    public static File getTmpDir() {
        return getDir(TMP);
    }

    public static File getPostersDir() {
        return getDir(POSTERS);
    }

    public static boolean getReadOnly() {
        return readOnly;
    }

    public static void setReadOnly(boolean b) {
        readOnly = b;
    }

    /**
     * The saved GUI prefs, or null when none were saved.
     */
    public static Prefs loadPrefs() throws Exception {
        return Prefs.load();
    }

    /**
     * For main() methods run on their own: the data folder, the accounts and the current library,
     * loaded.
     */
    public static void initStandalone() throws Exception {
        log.info("Data folder: " + getDataDir().getAbsolutePath());
        AccountManager.instance.load();
        LibraryRecord r = LibraryManager.instance.getCurrent();
        Audible.load(r, new NullProgressTask());
    }

    /**
     * initStandalone, then the display, icons, fonts and theme a dialog needs.
     */
    public static void initStandaloneGUI() throws Exception {
        initStandalone();
        Display display = Display.getDefault();
        PaintShop.initIcons(display);
        new FontShop(display);
        Theme.init();
    }
}
