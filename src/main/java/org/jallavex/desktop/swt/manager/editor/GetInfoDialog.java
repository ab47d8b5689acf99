/*
 * Runs a modal SWT dialog for viewing and editing one book's metadata across tabbed views, then
 * applies the edits to the book and its converted file. The constructor deep-clones the book, and
 * createDialogArea builds one ITagView per EditorTabs value, stores it in views by ordinal and
 * populates it. On close, cancel or OK, askSaveChanges may prompt, and on a yes it pulls every
 * view's values into the clone through fetch and records whether anything changed. After open
 * returns, show reads saveChanges and changed and runs updateBookAndRetag under a progress dialog,
 * offering retries. Auto-fill fetches product info by ASIN and pushes it into every view.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.BookReport;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.APIToBook;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.UpdateMetaData;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.manager.dialogs.TextInputDialog;
import org.jallavex.desktop.swt.util.shop.WidgetShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;

/**
 * Registered as a SelectionListener, but its handlers only call the empty update method.
 */
public class GetInfoDialog extends JFaceDialog implements SelectionListener {
    private static final Log log = LogFactory.getLog(GetInfoDialog.class);

    final Book existingBook; // original book, used for comparison (do not modify!)
    final Book updatedBook; // updated book (this should live in editor views)

    /**
     * Set only in askSaveChanges, after fetch has copied the view values into updatedBook; show
     * retags only when this is true.
     */
    public boolean changed = false;
    /**
     * Becomes true when the user confirms saving or presses OK, and also makes later
     * askSaveChanges calls return without prompting.
     */
    boolean saveChanges = false;
    boolean saveError = false;
    /**
     * Starts as the image passed to the constructor; fetch replaces it when the image view holds a
     * new image, and show passes it to the retag.
     */
    File imageFile;
    CTabFolder tabFolder;
    /**
     * Tracked by hand because play and refreshButtons look up the view through it; it starts at
     * TAGS to match the first tab selected in createDialogArea.
     */
    EditorTabs activeTab = EditorTabs.TAGS;
    /**
     * Static, so it refers to the most recently constructed dialog.
     */
    public static GetInfoDialog instance;
    /**
     * One slot per tab, indexed by EditorTabs ordinal and filled in createDialogArea; populate,
     * autoFill and isChanged skip null slots, fetch does not.
     */
    ITagView[] views = new ITagView[EditorTabs.values().length];

    /**
     * Filled in GetInfoCmd declaration order, so a button's list index equals its command's
     * ordinal, which refreshButtons relies on.
     */
    ArrayList<Button> buttons = new ArrayList<>();


    /**
     * Typed references kept by createTab next to the generic views array; fetch reads the new
     * image from imageEditorView.
     */
    TagEditorView tagEditorView;
    ImageEditorView imageEditorView;
    ChapterEditorView chapterEditorView;
    TextEditorView summaryEditorView;
    TextEditorView notesEditorView;
    FilesView filesView;


    boolean wasClosed = false;


    public GetInfoDialog(Shell parent, Book b, File curImage) {
        super(parent);
        // APPLICATION_MODAL blocks input to the other windows; RESIZE and MENU let the user resize
        // the dialog and reach its menu.
        int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | getDefaultOrientation() | SWT.MENU | SWT.RESIZE;
        setShellStyle(style);

        existingBook = b;
        // Edits land in the clone, so existingBook stays the baseline for change checks and for
        // the retag comparison.
        updatedBook = b.cloneDeep();

        imageFile = curImage;
        instance = this;

        debug("initial GetInfoDialog() created.");
    }

    private void debug(Object m) {
        // Logs only when Version.isBeta is set.
        if (Version.isBeta) log.info("GetInfoDialog: " + m);

    }

    public void create() {
        debug("create start");
        // The shell exists only after super.create, so theming and dialog tweaks must come after
        // it.
        super.create();

        debug("apply theme start");
        Theme.instance.applyTheme(getShell());

        debug("theme applied");


        WidgetShop.tweakDialog(this);
        // In screenshot mode, reports the get_info target once the shell is themed.
        if (Screenshot.instance.image) {
            Screenshot.ready(Screenshot.Target.get_info, getShell());
        }


        debug("apply theme created");
    }


    public static String runTests() throws Exception {
        // Takes the first book selected in the main window.
        Book b = AudibleGUI.instance.getSelected().get(0);
        return runTest(b);
    }

    @Override
    public boolean close() {
        // Lets askSaveChanges prompt about unsaved edits before the shell closes; a false return
        // would keep the dialog open.
        if (!askSaveChanges()) return false;
        return super.close();
    }

    /**
     * A test that updates some meta data for a book and returns the probe results of the converted file.
     */
    public static String runTest(Book b) throws Exception {
        File converted = Audible.instance.getConvertDestination(b);
        if (converted == null) throw new Exception("Expected converted file");

        Book changed = b.cloneDeep();

        UpdateMetaData.modifyTestTags(changed);

        // Switches Directories to read-only mode before the retag runs.
        Directories.setReadOnly(true);
        IProgressTask task = new NullProgressTask();

        File imageFile = null;
        // Retags a tagged clone against the original with no new image, false as the fourth
        // argument (show passes true), and a NullProgressTask so no progress UI appears; the
        // report then runs on the returned book.
        b = Audible.instance.updateBookAndRetag(changed, b, imageFile, false, task);
        BookReport.instance.bookReport(b, true, task);

        // Probes the converted file's absolute path and renders the result with toString(1).
        return FFProbe.probe(converted.getAbsolutePath()).toString(1);
    }

    public static void show(Shell s, Book b, File curImage) {
        assert (b != null);

        // With assertions disabled, a null book returns quietly instead of failing.
        if (b == null) return;


        GetInfoDialog p = new GetInfoDialog(s, b, curImage);
        // JFace opens dialogs blocking by default, so by the next line the dialog has closed and
        // its flags are final.
        p.open();

        // Both flags are needed: saveChanges means the user agreed to save, and changed means
        // fetch found a real difference.
        if (p.saveChanges) {
            if (p.changed) {
                boolean done = false;
                while (!done) {
                    try {

                        log.info("Calling updateBookAndRetag");
                        // Passes the edited clone as new data and the untouched original for
                        // comparison, along with the image chosen in the dialog.
                        ProgressDialog.doProgressTask("UPDATING_BOOK", (IProgressTask t) -> {
                            Audible.instance.updateBookAndRetag(p.updatedBook, p.existingBook, p.imageFile, true, t);
                        });
                        done = true;
                    } catch (Exception e) {
                        log.error("Error updating book", e);
                        String err = "Error updating book: \n" + e.getMessage() + " \n\nTry again?";
                        // Yes repeats the same update; no ends the loop without applying it.
                        boolean yn = MessageBoxFactory.showGeneralYesNo(s, "MESSAGE_BOX_TITLE_ERROR", err, false);
                        if (!yn)
                            done = true;
                    }
                }
            }
        }
    }

    public void play() {
        // Delegates to whichever view activeTab names.
        activeView().play();
    }

    /**
     * Needs an API for the book. With an ASIN, from the tag field or an audible info link, it
     * fetches, parses and checks the product, then pushes it into the views. Without one it opens
     * a web search and prompts for an ASIN or URL.
     */
    public void autoFill() {

        API api = APIManager.instance.anyAPI(existingBook);
        if (api == null) {
            log.error("No API found for book: " + existingBook.getFullTitle());
            MessageBoxFactory.showError(getShell(), "NOT_CONNECTED");
            return;
        }

        // Use the ASIN from our tags (or from the info link) to fetch product info.
        // Without one, show a dialog to enter an ASIN or URL.
        TagEditorView tev = (TagEditorView) views[EditorTabs.TAGS.ordinal()];
        // Reads the tag view's current field text rather than the book.
        String asin = tev.fetch(BookElement.asin);
        if (asin.isEmpty()) {
            String link = tev.fetch(BookElement.info_link);
            if (link.contains("audible")) {
                // the ASIN is the last path segment, before any query
                int ch = link.indexOf('?');
                if (ch != -1) link = link.substring(0, ch);
                ch = link.lastIndexOf('/');
                // For a link ending in .../Title/ABC123?ref=x the query is cut first, then the
                // text after the last slash gives ABC123; a link with no slash leaves the ASIN
                // empty.
                if (ch != -1) asin = link.substring(ch + 1);
            }
        }

        if (StringUtils.isNotEmpty(asin)) {
            // Stored on the clone because getProductInfo looks the product up from the book.
            updatedBook.setAsin(asin);
            try {

                JSONObject j = getProductInfo(updatedBook);

                // Parsing uses the region of the API chosen above.
                Book apiBook = APIToBook.instance.parseBook(j, api.getRegion());
                if (apiBook != null) {
                    String compare = BookMerge.instance.compare(apiBook, existingBook);

                    log.info("comparing book1 (new information) with book2 (existing information):\n" + compare);
                    // Guards against a response for a different product; the exception lands in
                    // the catch below and shows an error.
                    if (!apiBook.getAsin().equals(asin))
                        throw new Exception("Expected asin to match:" + asin + " " + apiBook.getAsin());
                    // Each view merges the fetched values into its widgets; updatedBook itself
                    // changes only on a later fetch.
                    for (ITagView t : views)
                        if (t != null)
                            t.autoFill(apiBook);

                    // Lists the elements now differing, so the message shows the user what
                    // auto-fill altered.
                    String changed = isChanged();
                    if (!changed.isEmpty()) {
                        log.info("Changes detected: " + changed);
                        String body = Translate.instance.getTranslation("AUTO_FILL_CHANGED");
                        body += "\nChanged:\n" + changed;

                        MessageBoxFactory.showInformation(getShell(), "BUTTON_AUTO_FILL", body);
                    }
                    return;
                } else {

                    log.info("Unable to get full book info from audible api." + j);
                    MessageBoxFactory.showInformation("Sorry, unable to get audible product information for asin:" + asin + "\n\nCheck to see if the book is (still) available on Audible or if the ASIN is valid.");

                    return;
                }
            } catch (Throwable th) {
                log.error("Error auto filling from audible.com", th);
                MessageBoxFactory.showError(null, "Error", "Error auto filling from audible.com", th);

                return;
            }
        } else {
            // Searches by title plus author, trimmed so an empty author leaves no trailing space.
            String q = existingBook.getFullTitle() + " " + existingBook.getAuthor();
            String url = APIManager.instance.getSearchWebLink(api.getRegion(), q.trim());

            if (!url.isEmpty())
                BrowserFactory.instance.browse(url);


            String text = TextInputDialog.getTextInput(getShell(), "BUTTON_AUTO_FILL", "AUTO_FILL_ASIN", "", 1024, 300);
            if (text != null && !text.isEmpty()) { // null when cancelled
                text = text.trim();
                // A URL goes into the info link field and autoFill runs again; a URL without
                // audible in it yields no ASIN, so that call opens the search and the prompt once
                // more.
                if (text.startsWith("http")) {
                    if (text.contains("?")) text = text.substring(0, text.indexOf('?'));
                    tev.setText(BookElement.info_link, text);
                    autoFill();
                } else if (text.length() == 10) {
                    tev.setText(BookElement.asin, text);
                    autoFill();
                } else {
                    log.error("Invalid text for autofill. Expected ASIN or URL: " + text);
                }
            }
        }
    }

    /**
     * Same lookup as autoFill, but the change notice shows only the translated AUTO_FILL_CHANGED
     * text without the change list, and with no ASIN it opens the search and shows an information
     * box instead of prompting.
     */
    public void autoFill_OLD() {

        API api = APIManager.instance.anyAPI(existingBook);
        if (api == null) {
            log.error("No API found for book: " + existingBook.getFullTitle());
            MessageBoxFactory.showError(getShell(), "NOT_CONNECTED");
            return;
        }

        // Use the ASIN from our tags (or from the info link) to fetch product info.
        TagEditorView tev = (TagEditorView) views[EditorTabs.TAGS.ordinal()];
        String asin = tev.fetch(BookElement.asin);
        if (asin.isEmpty()) {
            String link = tev.fetch(BookElement.info_link);
            if (link.contains("audible")) {
                // the ASIN is the last path segment, before any query
                int ch = link.indexOf('?');
                if (ch != -1) link = link.substring(0, ch);
                ch = link.lastIndexOf('/');
                if (ch != -1) asin = link.substring(ch + 1);
            }
        }

        if (StringUtils.isNotEmpty(asin)) {
            updatedBook.setAsin(asin);
            try {

                JSONObject j = getProductInfo(updatedBook);

                Book apiBook = APIToBook.instance.parseBook(j, api.getRegion());
                if (apiBook != null) {
                    String compare = BookMerge.instance.compare(apiBook, existingBook);

                    log.info("comparing book1 (new information) with book2 (existing information):\n" + compare);
                    if (!apiBook.getAsin().equals(asin))
                        throw new Exception("Expected asin to match:" + asin + " " + apiBook.getAsin());
                    for (ITagView t : views)
                        if (t != null)
                            t.autoFill(apiBook);

                    String changed = isChanged();
                    if (!changed.isEmpty()) {
                        log.info("Changes detected: " + changed);
                        MessageBoxFactory.showInformation(getShell(), "BUTTON_AUTO_FILL", "AUTO_FILL_CHANGED");
                    }
                    return;
                } else {

                    log.info("Unable to get full book info from audible api." + j);
                    MessageBoxFactory.showInformation("Sorry, unable to get audible product information for asin:" + asin + "\n\nCheck to see if the book is (still) available on Audible or if the ASIN is valid.");

                    return;
                }
            } catch (Throwable th) {
                log.error("Error auto filling from audible.com", th);
                MessageBoxFactory.showError(null, "Error", "Error auto filling from audible.com", th);

                return;
            }
        } else {
            String q = existingBook.getFullTitle() + " " + existingBook.getAuthor();
            String url = APIManager.instance.getSearchWebLink(api.getRegion(), q.trim());

            if (!url.isEmpty())
                BrowserFactory.instance.browse(url);

            MessageBoxFactory.showInformation(null, "BUTTON_AUTO_FILL", "AUTO_FILL_ASIN");


        }
    }

    private JSONObject getProductInfo(Book b) {
        // Looks up product info for the book through the API manager.
        return APIManager.instance.getBestProductInfo(b);
    }

    private void populate() {
        // Must run on the GUI thread, because views fill SWT widgets.
        SWTAsync.assertGUI();

        for (ITagView t : views)
            if (t != null)
                t.populate();
    }

    private void fetch() {
        for (ITagView v : views) {
            // Copies each view's edited values into updatedBook; every slot must be filled, as
            // createDialogArea leaves them.
            v.fetch(updatedBook);
        }
        {
            // A newly chosen image replaces imageFile; without one the constructor's image stays.
            File f = imageEditorView.newImage;
            if (f != null)
                imageFile = f;
        }

    }

    /**
     * Joins each view's change report with spaces and trims the result, so reports "title", "" and
     * "cover" give "title cover"; an empty result means no changes.
     */
    private String isChanged() {
        String changes = "";
        for (ITagView t : views)
            if (t != null) {
                String c = t.isChanged();
                if (!c.isEmpty()) {
                    changes += c + " ";
                }
            }
        return changes.trim();
    }

    @Override
    protected void okPressed() {
        askSaveChanges(); // save dialog state + test for changes.
        // Set after the prompt so the close that super.okPressed triggers skips askSaveChanges.
        // With no pending changes, changed stays false and show does nothing.
        saveChanges = true;
        super.okPressed();
    }

    protected void execute(GetInfoCmd c) {
        switch (c) {
            case AUTO_FILL:
                autoFill();
                break;
            case PLAY:
                play();
                break;
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        for (GetInfoCmd c : GetInfoCmd.values()) {
            // Labels come from the BUTTON_ and TIP_ translation keys built from each command's
            // name.
            Button b = createButton(parent, 3, Translate.instance.getTranslation("BUTTON_" + c.name()), false);
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    execute(c);
                }
            });
            b.setToolTipText(Translate.instance.getTranslation("TIP_" + c.name()));
            buttons.add(b);
        }

        String dismiss = Translate.instance.getString("BUTTON_CANCEL");
        String saveChanges = Translate.instance.getString("BUTTON_SAVE_CHANGES");

        createButton(parent, OK, saveChanges, false);
        // Cancel is created as the default button, so Enter dismisses instead of saving.
        createButton(parent, CANCEL, dismiss, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        tabFolder = new CTabFolder(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);

        tabFolder.setLayoutData(gd);
        for (EditorTabs t : EditorTabs.values()) {
            CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);

            tabItem.setText(t.displayName());
            tabItem.setToolTipText(Translate.instance.getString("TOOLTIP_" + t.name()));
            // Stores the enum on the tab item so the selection listener can map the chosen tab
            // back to its view.
            tabItem.setData(t);
            Control tab = null;

            // TAGS and DETAILS sit in a ScrolledComposite whose minimum size is the content's
            // preferred size at creation, so scroll bars appear once the dialog shrinks below it.
            if (needScroll(t)) {
                ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

                scrolledComposite.setExpandHorizontal(true);
                scrolledComposite.setExpandVertical(true);

                scrolledComposite.setAlwaysShowScrollBars(false);
                tab = createTab(t, scrolledComposite);

                scrolledComposite.setMinSize(tab.computeSize(SWT.DEFAULT, SWT.DEFAULT));

                scrolledComposite.setContent(tab);
                tabItem.setControl(scrolledComposite);
            } else {
                tab = createTab(t, tabFolder);
                tabItem.setControl(tab);
            }

            gd = new GridData();

            tab.setLayoutData(gd);
            tab.setData(t);
            // Every tab control must implement ITagView, since the cast would fail otherwise.
            views[t.ordinal()] = (ITagView) tab;

        }


        // SWT sends no selection event for this programmatic call, so activeTab keeps its TAGS
        // default to match.
        tabFolder.setSelection(0);

        tabFolder.setHighlightEnabled(false);
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                CTabItem tab = tabFolder.getSelection();

                Object data = tab.getData();
                String text = tab.getText();
                tabChanged((EditorTabs) data);
                System.out.println(text + " " + tab + " -> " + data);
            }
        });


        // Runs only after every view exists, so each one is filled.
        populate();


        return tabFolder;
    }

    private boolean needScroll(EditorTabs t) {
        // Only TAGS and DETAILS scroll; every other tab fills the folder directly.
        switch (t) {
            case TAGS:
            case DETAILS:
                return true;
        }
        return false;
    }

    /**
     * Programmatic selection fires no listener, so activeTab is updated here; buttons are not
     * refreshed and the view is not activated.
     */
    public void setTab(EditorTabs t) {
        tabFolder.setSelection(t.ordinal());
        activeTab = t;
    }

    ITagView activeView() {
        return views[activeTab.ordinal()];
    }


    public enum EditorTabs {
        /**
         * Declaration order sets both the tab order and each view's index in views.
         */
        TAGS, SUMMARY, NOTES, IMAGE, FILES, CHAPTERS, ANNOTATIONS, DETAILS;

        public String displayName() {

            // Tries the TAB_ key with an empty default and falls back to the bare upper-case name
            // key.
            String f = Translate.instance.getTranslation("TAB_" + name().toUpperCase(), "");
            if (f.isEmpty())
                f = Translate.instance.getTranslation(name().toUpperCase());
            assert (f != null);
            return f;
        }
    }

    public void refreshButtons() {
        for (Button b : buttons) {
            // Maps each button back to its command through its list index, then asks the active
            // view whether that command applies.
            GetInfoCmd c = GetInfoCmd.values()[buttons.indexOf(b)];
            b.setEnabled(activeView().enabled(c));
        }
    }


    /**
     * Called from the tab selection listener: records the tab, updates the command buttons, then
     * tells the newly shown view it is active.
     */
    void tabChanged(EditorTabs e) {
        activeTab = e;
        refreshButtons();
        views[e.ordinal()].activate();
    }

    private Control createTab(EditorTabs t, Composite parent) {
        assert (parent != null);


        // Stores the dialog on the parent's data, where code holding the parent can reach it.
        parent.setData(this);


        switch (t) {
            case TAGS:
                // Every view is built from the untouched existingBook, never from the clone.
                tagEditorView = new TagEditorView(parent, SWT.NORMAL, existingBook);
                return tagEditorView;
            case DETAILS:
                return new DetailsView(parent, existingBook);
            case IMAGE:
                imageEditorView = new ImageEditorView(parent, existingBook);
                return imageEditorView;
            case FILES:
                filesView = new FilesView(parent, existingBook);
                return filesView;
            case CHAPTERS:
                chapterEditorView = new ChapterEditorView(parent, existingBook);
                return chapterEditorView;
            case SUMMARY:
                summaryEditorView = new TextEditorView(parent, existingBook, BookElement.summary);
                return summaryEditorView;
            case NOTES:
                notesEditorView = new TextEditorView(parent, existingBook, BookElement.notes);
                return notesEditorView;
            case ANNOTATIONS:
                return new AnnotationView(parent, existingBook);
            default:
                throw new RuntimeException("could not create tab " + t);
        }
    }


    @Override
    protected Control createContents(Composite parent) {
        // The cast holds for the dialog shell and for the shell that run passes in.
        Shell shell = (Shell) parent;

        shell.setText(Translate.instance.getTranslation("EDIT_BOOK_DIALOG"));
        shell.setMinimumSize(600, 0);

        Rectangle db = shell.getDisplay().getBounds();
        // Caps the dialog at 80 percent of the display in each direction, so a 1920 by 1080
        // display allows at most 1536 by 864; the minimum width is 600.
        shell.setMaximumSize((int) (db.width * 0.8), (int) (db.height * 0.8));

        Control c = super.createContents(parent);

        debug("packing");
        update();

        return c;
    }

    private void update() {
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        update();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {
    }


    /**
     * Builds its own Display and Shell, renders the dialog contents into them, and pumps events
     * until the shell is disposed.
     */
    public void run() {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText("Complex Tabs");

        createContents(shell);

        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }

    /**
     * Standalone entry point: sets up directories, builds a Book from inline JSON and opens the
     * dialog with no parent shell and no image.
     */
    public static void main(String[] args) {

        try {
            Directories.initStandaloneGUI();


            String json = "{\n" +
                    "  \"summary\": \"In \\nThe Righteous Mind, social psychologist Jonathan Haidt explores the origins of our divisions and points the way forward to mutual understanding. His starting point is moral intuition - the nearly instantaneous perceptions we all have about other people and the things they do. These intuitions feel like self-evident truths, making us righteously certain that those who see things differently are wrong. Haidt shows us how these intuitions differ across cultures, including the cultures of the political left and right.\",\n" +
                    "  \"copyright\": \"©2012 Jonathan Haidt (P)2012 Gildan Media LLC\",\n" +
                    "  \"author\": \"Jonathan Haidt\",\n" +
                    "  \"description\": \"In The Righteous Mind, social psychologist Jonathan Haidt explores the origins of our divisions and points the way forward to mutual understanding....\",\n" +
                    "  \"title\": \"The Righteous Mind: Why Good People Are Divided by Politics and Religion\",\n" +
                    "  \"title_short\": \"The Righteous Mind: Why Good People Are Divided by Politics and Religion\",\n" +
                    "  \"duration\": \"11:01:09\",\n" +
                    "  \"filename\": \"The Righteous Mind\",\n" +
                    "  \"narrated_by\": \"Jonathan Haidt\",\n" +
                    "  \"release_date\": \"23-JUL-2012\",\n" +
                    "  \"product_id\": \"BK_GDAN_000759\",\n" +
                    "  \"publisher\": \"Gildan Media, LLC\",\n" +
                    "  \"asin\": \"B008O8964Q\",\n" +
                    "  \"purchase_date\": \"2019-07-03\"\n" +
                    " }";
            JSONObject j = new JSONObject(json);
            Book b = new Book(j);
            GetInfoDialog p = new GetInfoDialog(null, b, null);
            p.open();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Every path in this method returns true, so close and cancel always proceed. It skips the
     * prompt once saving was confirmed, once the dialog is closed, or when no view reports a change.
     */
    boolean askSaveChanges() {

        // A null shell means the dialog is not open, so there is nothing to ask about.
        if (saveChanges || getShell() == null) return true;

        // Dialog closing. We need to ask for saves.
        String changes = isChanged();
        log.info("Changes: " + changes);
        // Without changes the dialog closes with saveChanges still false, so show applies nothing.
        if (changes.isEmpty())
            return true; // nothing to save.

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "UNSAVED_CHANGES_TITLE", "UNSAVED_CHANGES_BODY", false);
        if (yn) {
            try {

                fetch();
                // Recomputed after fetch so changed reflects the values now copied into
                // updatedBook.
                changed = !isChanged().isEmpty();
                if (changed) {
                    log.info("saveChanges: changed=" + changed);
                }
                saveChanges = true;
            } catch (Throwable th) {
                // A failing fetch shows an error and leaves saveChanges false.
                log.error(th);
                MessageBoxFactory.showError(getShell(), th);
            }

        } else {
            saveChanges = false;

            // Discarding calls the parent close directly, bypassing this class's close override so
            // no second prompt appears.
            super.close();
        }


        return true;
    }

    protected void cancelPressed() {
        // Routes Cancel through the same unsaved-changes prompt as close.
        if (!askSaveChanges()) return;
        super.cancelPressed();
    }

    /**
     * Logs the resize event bounds, display bounds and shell maximum size, plus layout inspections
     * of the tab folder and button bar.
     */
    private void logResize(Shell shell, Event e) {

        Rectangle b1 = e.getBounds();
        Rectangle d = getShell().getDisplay().getBounds();
        Point m = getShell().getMaximumSize();

        log.info("Resize event... bounds: " + b1 + " display: " + d + " max=" + m + " packing..");
        log.info("ctabfolde:" + GridComposite.inspect1(tabFolder));
        log.info("buttonBar:" + GridComposite.inspect1(buttonBar));

    }
}
