/*
 * Owns the main window and the application's startup and shutdown. start loads icons, fonts,
 * themes, saved prefs, licence, accounts and the current library before it builds the window, and
 * main then runs the SWT event loop until the shell is disposed. Menu items call run(Command),
 * which handles each command, shows failures and then refreshes the licence text on the message
 * line. Library changes come through BookNotifier and reach the book table on the UI thread
 * through SWTAsync. Playback keeps a single ffplay process in player; each new play call replaces
 * it, and quitting destroys it.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.books.Annotation;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.PersonalUseCheck;
import org.jallavex.convert.SplitAudio;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.CreatePosterDialog;
import org.jallavex.desktop.swt.manager.dialogs.ManageLibraryDialog;
import org.jallavex.desktop.swt.manager.dialogs.StatusWindow;
import org.jallavex.desktop.swt.manager.dialogs.TextInputDialog;
import org.jallavex.desktop.swt.manager.editor.GetInfoDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.Message;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.filenaming.TestBookFileNames;
import org.jallavex.library.LibraryManager;
import org.jallavex.progress.NullProgressTask;

/**
 * The main window: the menu of Commands, the current library's books and the message line.
 */
public class AudibleGUI {
    private static final Log log = LogFactory.getLog(AudibleGUI.class);
    /**
     * Assigned once in start, before the licence and book listeners that read it are added; code
     * that reads it before then sees null.
     */
    public static AudibleGUI instance;

    final Shell shell;
    final BookTable bookTable;
    /**
     * The ffplay process last started, or null before the first play. play destroys it before
     * starting another, so this class keeps at most one playback running.
     */
    Process player;

    AudibleGUI(Display display) {
        shell = new Shell(display);
        shell.setText("JallaVex");
        shell.setImages(PaintShop.getAppIconList());
        shell.setLayout(new GridLayout(1, false));
        // The menu is built with the shell as its parent, so the shell has to exist first.
        shell.setMenuBar(createMenu());

        // Created in this order, so in the one-column grid the book table sits above the message
        // line.
        bookTable = new BookTable(shell);
        new Message(shell);
        Theme.instance.configureShell(shell, true);
        Theme.instance.applyTheme(shell);
        shell.setSize(900, 600);
    }

    /**
     * Loads the settings, licence, accounts and the current library (the first run makes one in
     * the data folder), then opens the main window.
     */
    public static AudibleGUI start(Display display) throws Exception {
        // Icons come first because the constructor calls PaintShop.getAppIconList; the FontShop is
        // constructed for its side effect and the reference is not kept.
        PaintShop.initIcons(display);
        new FontShop(display);
        Theme.init();
        Theme.instance.loadThemes();
        Prefs prefs = Directories.loadPrefs();
        // Prefs are null when nothing has been saved; the theme then stays as loadThemes left it.
        if (prefs != null)
            Theme.instance.setTheme(prefs.theme);
        AppLicense.instance.load();
        AccountManager.instance.load();
        // The library loads on this thread with a NullProgressTask, so startup waits for the books
        // and shows no progress.
        Audible.load(LibraryManager.instance.getCurrent(), new NullProgressTask());

        instance = new AudibleGUI(display);
        // Both listeners are added after instance is assigned, because their lambdas dereference
        // it.
        AppLicense.instance.addListener((s, prev, cur) -> instance.showLicenseState());
        BookNotifier.getInstance().addListener(b -> instance.libraryChanged());
        // An explicit first call fills the table with the library loaded above.
        instance.libraryChanged();
        instance.shell.open();
        return instance;
    }

    public static void main(String[] args) {
        try {
            Theme.preInit();
            Display display = new Display();
            // Called only for its effect; the returned folder is not used.
            Directories.getDataDir();
            AudibleGUI gui = start(display);
            while (!gui.shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            // Runs once the shell is disposed, while the display still exists, so the player and
            // queued jobs are stopped before teardown.
            gui.cancelAllJobs("quit");
            display.dispose();
        } catch (Throwable th) {
            // Any Throwable, Errors included, is only logged; the process still exits with status
            // 0 below.
            log.error("Unable to start", th);
        }
        System.exit(0);
    }

    Menu createMenu() {
        Menu bar = new Menu(shell, SWT.BAR);
        addMenu(bar, "Library", Command.Manage_Libraries, Command.Book_Info, Command.Split, Command.Create_Poster,
                Command.Status_Window, Command.Quit);
        addMenu(bar, "Accounts", Command.Connect, Command.Logout);
        addMenu(bar, "License", Command.Enter_License, Command.Purchase, Command.Upgrade, Command.Request_Refund,
                Command.Delete_License);

        Menu themes = new Menu(shell, SWT.DROP_DOWN);
        MenuItem themeItem = new MenuItem(bar, SWT.CASCADE);
        themeItem.setText(Command.Theme.toString());
        themeItem.setMenu(themes);
        // The submenu is rebuilt every time it opens, so it lists the current theme names and
        // checks the active one.
        themes.addListener(SWT.Show, e -> {
            for (MenuItem i : themes.getItems())
                i.dispose();
            List<String> names = Theme.instance.getThemeNames();
            for (int x = 0; x < names.size(); x++) {
                String name = names.get(x);
                MenuItem i = new MenuItem(themes, SWT.RADIO);
                i.setText(name);
                i.setSelection(x == Theme.instance.getThemeIndex());
                i.addListener(SWT.Selection, ev -> {
                    // Radio items fire Selection on the item being unchecked as well as on the one
                    // being checked; this test acts only on the newly chosen theme.
                    if (i.getSelection())
                        setTheme(name);
                });
            }
        });

        // The Dev menu exists only when Version.isDev is set.
        if (Version.isDev)
            addMenu(bar, "Dev", Command.Test_File_Naming, Command.Test_Retag, Command.Test_Usage_Dialogs);
        return bar;
    }

    void addMenu(Menu bar, String title, Command... cmds) {
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
        cascade.setText(title);
        cascade.setMenu(menu);
        for (Command c : cmds) {
            MenuItem i = new MenuItem(menu, SWT.PUSH);
            i.setText(c.toString());
            i.addListener(SWT.Selection, e -> run(c));
        }
    }

    void setTheme(String name) {
        // The theme changes first. The saved prefs are reloaded so their other fields keep their
        // values, and a failed save is only logged, leaving the theme active for this session.
        Theme.instance.setTheme(name);
        try {
            Prefs p = Directories.loadPrefs();
            if (p == null)
                p = new Prefs();
            p.theme = name;
            p.save();
        } catch (Exception e) {
            log.error("Unable to save theme", e);
        }
    }

    /**
     * Starts the job of one command. Errors are shown to the user.
     */
    public void run(Command c) {
        try {
            // These two commands need a selection and are stopped here, before the switch. This
            // return also skips the showLicenseState call at the end.
            if ((c == Command.Book_Info || c == Command.Split) && getSelected().isEmpty()) {
                MessageBoxFactory.showInformation(shell, c.toString(), "SELECT_BOOK");
                return;
            }
            switch (c) {
                case Manage_Libraries:
                    Object choice = ManageLibraryDialog.getLibraryDialogChoice(shell);
                    // A Command returned by the dialog goes through this same method, so it gets
                    // the same checks and error handling; any other result is ignored.
                    if (choice instanceof Command)
                        run((Command) choice);
                    break;
                case New_Library:
                    File dir = ChooseFile.chooseDirectory(shell, "Choose an empty folder for the new library", "");
                    if (dir != null)
                        LibraryManager.instance.newLibrary(dir);
                    break;
                case Open_Library:
                    dir = ChooseFile.chooseDirectory(shell, "Choose a library folder holding books.json", "");
                    if (dir != null)
                        LibraryManager.instance.openLibrary(dir);
                    break;
                case Migrate_Library:
                    // Migration runs under a progress dialog, which hands the task to
                    // LibraryManager.
                    ProgressDialog.doProgressTask("Migrate Library", t -> LibraryManager.instance.migrate(t));
                    break;
                case Book_Info:
                    // Uses the first selected book in the table's display order.
                    Book b = getSelected().get(0);
                    GetInfoDialog.show(shell, b, Audible.instance.getImageFileOrNull(b));
                    break;
                case Split:
                    // Each selected book is split in turn; an exception stops the loop at that
                    // book and skips the rest.
                    for (Book s : getSelected())
                        SplitAudio.instance.split(s);
                    break;
                case Create_Poster:
                    CreatePosterDialog.open(shell);
                    break;
                case Connect:
                    AccountManager.instance.connectGUI(shell);
                    break;
                case Logout:
                    AccountManager.instance.logoutGUI(shell);
                    break;
                case Enter_License:
                    String code = TextInputDialog.getTextInput(shell, "Enter License", "Enter your license code", "",
                            AppLicense.LICENSE_LENGTH, 200);
                    if (code != null)
                        AppLicense.instance.createOrUpdateLicense(code.trim());
                    break;
                case Purchase:
                    BrowserFactory.instance.browse(AppLicense.instance.getPurchaseLink());
                    break;
                case Upgrade:
                    BrowserFactory.instance.browse(AppLicense.instance.getUpgradeLink());
                    break;
                case Request_Refund:
                    // Counts the books whose converted file exists. For example, with 3 books of
                    // which 2 have an existing destination file, converted is 2. A null
                    // destination is not counted.
                    int converted = 0;
                    for (Book k : Audible.instance.getBooks()) {
                        File f = Audible.instance.getConvertDestination(k);
                        if (f != null && f.exists())
                            converted++;
                    }
                    String msg = AppLicense.instance.requestRefund(converted);
                    // An empty message means there is nothing to show.
                    if (!msg.isEmpty())
                        MessageBoxFactory.showInformation(shell, "Request Refund", msg);
                    break;
                case Delete_License:
                    AppLicense.instance.delete();
                    break;
                case Status_Window:
                    StatusWindow.instance.show();
                    break;
                case Quit:
                    shell.close();
                    break;
                case Test_File_Naming:
                    MessageBoxFactory.showInformation(shell, "Test File Naming", TestBookFileNames.runTest());
                    break;
                case Test_Retag:
                    log.info(GetInfoDialog.runTests());
                    break;
                case Test_Usage_Dialogs:
                    PersonalUseCheck.instance.testDialogs();
                    break;
                default:
                    break;
            }
        } catch (Throwable th) {
            log.error("Error running " + c, th);
            // Each failure in a command is logged with the command's name and shown in an error
            // box.
            MessageBoxFactory.showError(shell, th);
        }
        // Runs after each command that reaches the switch, whether it succeeded or failed.
        showLicenseState();
    }

    /**
     * Called after the current library changed, from any thread (a migrate or move reloads it in
     * the background): the book table shows the newly loaded library.
     */
    public void libraryChanged() {
        // The update is queued through SWTAsync, so callers need not be on the UI thread.
        SWTAsync.run(() -> {
            // With no library loaded, the table keeps its rows and only the status line is
            // refreshed.
            if (Audible.instance != null)
                bookTable.setBooks(Audible.instance.getBooks());
            showLicenseState();
        });
    }

    void showLicenseState() {
        // The path part is empty when no library is loaded.
        Message.instance.setMessage(Audible.instance == null ? "" : Audible.instance.libraryRecord().getLibrary_path(),
                "License: " + AppLicense.instance.stateStringShort());
    }

    public Shell getShell() {
        return shell;
    }

    public List<Book> getSelected() {
        // A copy, so callers may change it without touching the table's list.
        return new ArrayList<>(bookTable.getSelectedItems());
    }

    public void play(Book b, File f) {
        play(b, f, 0);
    }

    /**
     * Plays the file with ffplay from the given offset. A running playback is stopped first.
     */
    public void play(Book b, File f, long startMs) {
        if (player != null)
            player.destroy();
        try {
            // The millisecond offset becomes seconds for -ss; for example, 90500 ms gives "90.5".
            // -nodisp plays the audio without a video window, -autoexit ends the process at end of
            // file, and all output is discarded, so the process never blocks on a full pipe.
            player = new ProcessBuilder("ffplay", "-nodisp", "-autoexit", "-ss", String.valueOf(startMs / 1000.0),
                    f.getAbsolutePath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception e) {
            log.error("Unable to play " + f, e);
            MessageBoxFactory.showError(shell, e);
        }
    }

    public void playAnnotation(Book b, Annotation a) {
        File f = Audible.instance.getPlayableFile(b);
        // Nothing plays when the book has no playable file.
        if (f != null)
            play(b, f, a.startPosition);
    }

    public void cancelAllJobs(String reason) {
        if (player != null)
            player.destroy();
        // Audible.instance is null when no library has loaded; only the player is stopped then.
        if (Audible.instance != null)
            Audible.instance.queues.cancelAll(reason);
    }
}
