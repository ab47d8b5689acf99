/*
 * Lets the user choose the size and grid layout of a poster built from book cover images, and then
 * either hands the chosen options back to the caller or draws the poster. A single
 * CoverPosterOptions object is shared by the preset combo, the numeric text fields and both
 * drawing paths. A text edit flows through modifyText into modifyValue, which changes the options;
 * populate then writes the recalculated values back into the other fields and revalidates. The
 * watchModify flag stops the dialog's own setText calls from re-entering that chain. The create
 * button either runs CreatePoster under a progress dialog or, when useMiniProgressBar is set,
 * draws the grid itself with a GC.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.coverposter.CoverPosterOptions;
import org.jallavex.desktop.coverposter.CreatePoster;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.MiniProgressBar;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.StringTools;

/**
 * Registered as the ModifyListener of every numeric field, so one modifyText method handles edits
 * to all five values.
 */
public class CreatePosterDialog extends JFaceDialog implements ModifyListener {
    /**
     * Passed as the second argument when the shared options object is built in the constructor.
     */
    private static final int dialogMinWidth = 600;
    private final static Log log = LogFactory.getLog(CreatePosterDialog.class);


    /**
     * When this is false, createBody builds no progressBar and createPoster never reaches the
     * in-dialog drawing path.
     */
    static boolean useMiniProgressBar = false;// when set, the poster is drawn in the dialog with a mini progress bar instead of a progress dialog

    /**
     * There is one constant per numeric field. Its ordinal indexes text[], and each Text stores
     * its constant as widget data so an edit can be traced back to the value it changes.
     */
    enum Item {
        width, height, size, cols, rows;

        /**
         * Returns the translation key used for the label that createBody places beside the field.
         */
        String key() {
            switch (this) {
                case width:
                    return "LABEL_TOTAL_WIDTH";
                case height:
                    return "LABEL_TOTAL_HEIGHT";
                case size:
                    return "LABEL_COVER_SIZE";
                case cols:
                    return "LABEL_COLUMNS";
                case rows:
                    return "LABEL_ROWS";
                default:
                    assert (false);
                    return name();
            }
        }
    }

    /**
     * Filled by createBody in Item order; populate and fetch read and write it through the same
     * ordinal.
     */
    Text text[] = new Text[Item.values().length];
    StyledText debug;
    /**
     * Shows both status and error messages; info() and error() change only its text and colour.
     */
    Label error;
    Combo presetCombo;
    Button allowBlanks;
    Button shuffle;
    Button logo;

    Button createButton;
    /**
     * Sizes the options, fills the header count and sets the progress maximum in the mini-bar
     * path.
     */
    public final int images;

    MiniProgressBar progressBar;
    /**
     * Edited in place by the presets, the fields and test runs; open hands back this same instance
     * on OK.
     */
    private final CoverPosterOptions option;
    private final List<CoverPosterOptions> presetList;
    /**
     * Never changed here: both drawing paths pad a copy of it, not the list itself.
     */
    public final List<File> fileList;

    // if preset not currently in the list, add it... as proportional to the option.
    boolean addIf(int w, int h, String name) {


        // A preset counts as a duplicate on exact width and height alone, whatever its name, and
        // is then not added.
        for (CoverPosterOptions c : presetList) {
            if (c.width == w && c.height == h) return false;
        }

        // The new preset starts as a copy of the current options and is reshaped to w by h. An
        // empty validate() string means it is kept; anything else is logged and the preset is
        // dropped.
        CoverPosterOptions p = new CoverPosterOptions(option);
        p.changeWidthHeight(w, h);
        p.name = name;

        if (p.validate().isEmpty()) {
            presetList.add(p);
            return true;
        } else {
            log.warn("Error creating " + p);
            return false;
        }

    }

    private CreatePosterDialog(Shell parentShell, int images, List<File> files) {
        super(parentShell);
        // The count is the larger of the two, so main's call with 526 and an empty list yields
        // 526.
        this.images = Math.max(files.size(), images);
        this.option = new CoverPosterOptions(this.images, dialogMinWidth);
        // Monitor presets are appended after the standard ones, so combo indices keep matching
        // presetList indices.
        this.presetList = CoverPosterOptions.getPresets(option);
        this.fileList = files;
        addMonitorPresets();
    }

    /**
     * Adds a preset for each monitor size that is new, then one for the bounding rectangle of all
     * monitors.
     */
    private void addMonitorPresets() {
        Rectangle combinedBounds = new Rectangle(0, 0, 0, 0);


        // generate presets
        int m = 1;
        for (Monitor monitor : Display.getDefault().getMonitors()) {
            Rectangle bounds = monitor.getBounds();
            combinedBounds = combinedBounds.union(bounds);
            // m moves on only when a preset is really added. Two 1920x1080 monitors therefore
            // produce just "Monitor 1", and the numbering has no gaps.
            boolean added = addIf(bounds.width, bounds.height, "Monitor " + m);
            if (added) m++;
        }
        // preset covering all monitors combined
        addIf(combinedBounds.width, combinedBounds.height, "combined monitors");
    }


    /**
     * Collects cover image files, one per distinct book. It returns an empty list when no GUI
     * instance exists.
     */
    public static List<File> getCoverFiles() {

        if (AudibleGUI.instance == null) return new ArrayList<File>();
        List<Book> books = AudibleGUI.instance.getSelected();
        // Fewer than five selected books is not enough for a poster, so the whole sorted table is
        // used instead.
        if (books.size() < 5) books = BookTable.instance.sortList();


        ArrayList<File> list = new ArrayList<>();
        HashSet<String> keys = new HashSet<>();
        for (Book b : books) {

            // Skip books sharing any key with a book already listed.
            BookElement keyList[] = {BookElement.asin, BookElement.title, BookElement.product_id, BookElement.filename};
            boolean skip = false;
            // Keys are recorded as they are checked, so a book skipped on a later key still leaves
            // its earlier unseen keys behind. Example: B shares only A's title, so B is skipped
            // but B's asin is now recorded.
            for (BookElement e : keyList) {

                String n = b.get(e);
                // Empty values are never compared, so two books that both lack an asin are not
                // taken as duplicates.
                if (n.isEmpty()) continue;

                if (!keys.contains(n)) {
                    keys.add(n);
                    continue;
                }
                skip = true;
                break;
            }

            if (skip) {
                continue;
            }

            File f = Audible.instance.getImageFileOrNull(b);

            // Books with no image file add nothing, so the list can be shorter than the number of
            // books.
            if (f != null) list.add(f);
        }

        return list;
    }

    /**
     * While this is false, modifyText ignores events. It starts false so the setText calls made
     * while building the dialog change nothing.
     */
    boolean watchModify = false;


    /**
     * open
     */
    public static CoverPosterOptions open(Shell shell, int images, List<File> files) {

        // The lambda can capture only effectively final variables, so the result travels out of
        // syncExec in this holder. It stays null unless the dialog closes with OK.
        AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        // The dialog is built and opened inside a runnable run on the default display's UI
        // thread, which waits for it. choice is set only when the dialog closes with OK.
        Display.getDefault().syncExec(() -> {

            CreatePosterDialog dialog = new CreatePosterDialog(shell, images, files);
            dialog.open();


            if (dialog.getReturnCode() == Window.OK) {
                // The same options object the dialog edited is returned, not a copy.
                choice.set(dialog.option);
            }

        });

        return choice.get();
    }

    public static CoverPosterOptions open(Shell shell) {
        // The cover files are gathered before entering the UI runnable, and the image count is
        // simply their number.
        List<File> images = getCoverFiles();
        AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        Display.getDefault().syncExec(() -> {

            CreatePosterDialog dialog = new CreatePosterDialog(shell, images.size(), images);
            dialog.open();


            if (dialog.getReturnCode() == Window.OK) {
                choice.set(dialog.option);
            }

        });

        return choice.get();
    }


    @Override
    protected Control createDialogArea(Composite parent) {

        // parent shell for dialog

        getShell().setText(Translate.instance.getString("CREATE_POSTPOSTER_DIALOG"));

        // Order matters: populate writes into text[] and validate enables createButton, and both
        // are created by createBody.
        Composite area = (Composite) super.createDialogArea(parent);

        GridComposite gridComposite = new GridComposite(area, SWT.NONE);
        gridComposite.initLayoutFillMax();
        createHeader(gridComposite);
        createBody(gridComposite);
        populate();

        SWTAsync.runLater(() -> {
            watchModify = true;
        });

        return area;
    }


    private void createBody(GridComposite parent) {

        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayout(2, false, GridData.FILL_HORIZONTAL);
        presetCombo = c.newCombo("Presets");

        // Names are added in presetList order so the combo's selection index can be used directly
        // as a list index.
        for (CoverPosterOptions p : presetList) {
            presetCombo.add(p.name);
        }
        presetCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                int i = presetCombo.getSelectionIndex();
                // An index of -1 means nothing is selected. Otherwise the preset's values are
                // copied into the shared options object rather than replacing it, so open still
                // returns the same instance.
                if (i >= 0) {
                    CoverPosterOptions p = presetList.get(i);
                    option.copy(p);
                    String err = option.validate();
                    assert (err.isEmpty());
                    populate();
                }


            }
        });

        // widget data resolvers

        for (Item i : Item.values()) {
            // newTextPair creates a label and its field. The Item stored as data lets modifyText
            // tell which value was edited.
            Text t = text[i.ordinal()] = c.newTextPair(i.key());
            t.setData(i);
            t.addModifyListener(this);
            GridData gd = new GridData();
            // Sized to fit about eight characters.
            gd.widthHint = GridComposite.stringWidth(t, 8);
            t.setLayoutData(gd);
        }

        GridComposite buttons = new GridComposite(c, SWT.NONE);
        buttons.initLayout(3, false, GridData.FILL_HORIZONTAL);
        buttons.gridData.horizontalSpan = 3;

        allowBlanks = buttons.newCheck("ALLOW_BLANKS");

        shuffle = buttons.newCheck("SHUFFLE");
        shuffle.setSelection(true);

        logo = buttons.newCheck("ADD_LOGO");
        logo.setSelection(true);
        // On a demo license the box is disabled while still checked, so the logo is always added.
        logo.setEnabled(!AppLicense.instance.isDemo());


        /*
         *  ------ error message  -----
         */

        c.newHorizontalSeparator();


        // error message area
        error = c.newLabel("");
        error.setForeground(Theme.instance.getColor(Style.error));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spans both columns so longer messages are not cut to one cell.
        gd.horizontalSpan = 2;
        error.setLayoutData(gd);


        // "create poster" button action
        createButton = c.newButton("BUTTON_CREATE", this::createPoster);

        if (useMiniProgressBar) {
            // Created only for the in-dialog drawing path; elsewhere progressBar stays null, which
            // info() checks for.
            progressBar = new MiniProgressBar(c, false, false, SWT.BORDER);


            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 1;
            progressBar.setLayoutData(gd);
        }
        // Picks the second preset once the dialog is built. With fewer than two presets SWT
        // ignores the out-of-range index.
        SWTAsync.runLater(() -> presetCombo.select(1));
    }

    private void cancelTask() {
    }

    /**
     * The field currently being typed in. populate leaves it alone so the user's text is not
     * rewritten mid-edit.
     */
    Item modifiedItem = null;

    /**
     * Returns an error message, or whatever the matching change method returns. Empty text gives
     * "no value". Unparseable text gives "not integer", and so does a typed -1, because parseInt
     * uses -1 for failure.
     */
    private String modifyValue(Item i) {
        Text t = text[i.ordinal()];
        String text = t.getText();
        if (text.isEmpty()) return "no value";

        int value = parseInt(text);
        if (value == -1) return "not integer";

        switch (i) {
            case width:
                return option.changeWidthHeight(value, option.height);
            case height:
                return option.changeWidthHeight(option.width, value);
            case rows:
                return option.changeRows(value);
            case size:
                return option.changeSize(value);
            case cols:
                return option.changeCols(value);
            default:
                assert false;
        }
        return null;
    }


    @Override
    public void modifyText(ModifyEvent e) {
        // This drops the events fired by populate's own setText calls as well as those fired
        // during construction.
        if (!watchModify) return;

        if (e.widget != null && e.widget instanceof Text) {
            Text t = (Text) e.widget;
            modifiedItem = (Item) t.getData();
            assert modifiedItem != null;
            String err = modifyValue(modifiedItem);
            log.info("modifyValue=" + t + " -> " + err);

            // Only a null result leads fetch() to read every field back into the options. Any
            // other result just repopulates from the options, rewriting every field except the one
            // being typed.
            if (err == null) {
                fetch();
                populate();
            } else
                populate();
            // Cleared so that later populate calls, such as those after a preset change, rewrite
            // all fields.
            modifiedItem = null;
        }
        log.info("modify " + e + " " + option);

    }


    public void createPoster() {
        // This path draws in the dialog and never uses CreatePoster.
        if (useMiniProgressBar) {
            createPosterWithProgressBar();
            return;
        }


        // The drawing itself is passed to the UI thread with SWTAsync.blockGet, because
        // createPoster(task, option) asserts it runs there.
        class CreatePosterTask extends ProgressTask {
            public CreatePosterTask() {
                super("Create Poster");
            }

            public File getLastFile() {
                if (poster == null) return null;
                return poster.output;
            }

            public CreatePoster poster = null;

            @Override
            public void run() {

                setTask("Create Poster", "");

                // In test mode every preset is rendered in turn. poster keeps only the last one,
                // so only that output is shown afterwards.
                boolean isTest = option.width == test_magic;
                try {

                    if (isTest) {
                        for (CoverPosterOptions preset : CreatePosterDialog.this.presetList) {
                            assert (preset.width != test_magic);
                            log.info("Starting " + preset.name);

                            this.poster = SWTAsync.blockGet(() -> createPoster(this, preset));

                        }
                    } else {
                        poster = SWTAsync.blockGet(() -> createPoster(this, option));
                    }

                } catch (Throwable e) {
                    // The error is stored on the task instead of escaping, and it is shown after
                    // doProgressTask returns.
                    setError(e);
                    log.error("Error creating poster", e);
                }
            }

        }

        CreatePosterTask createPosterTask = new CreatePosterTask();
        ProgressDialog.doProgressTask(createPosterTask);

        File f = createPosterTask.getLastFile();
        if (createPosterTask.getError() != null) {
            MessageBoxFactory.showError(getShell(), createPosterTask.getError());
        } else {
            log.info("Completed");
            if (f != null) {
                info("Displaying Image");
                ImageViewerWindow.open(getShell(), f);
                info("");
            }
        }
    }

    public CreatePoster createPoster(IProgressTask task, CoverPosterOptions option) throws Exception {
        SWTAsync.assertGUI();


        CreatePoster p = new CreatePoster(option);
        // The name is made only from width and height, so two posters of the same size get the
        // same path.
        File dest = new File(Directories.getPostersDir(), "JallaVex_" + option.width + "x" + option.height + ".png");


        // The list is padded and shuffled as a copy, so fileList keeps its original contents.
        ArrayList<File> copy = new ArrayList<>(this.fileList);
        boolean useLogo = logo.getSelection();
        boolean blanks = allowBlanks.getSelection();

        // remain is the number of free cells and is negative when there are more files than cells.
        // When the files exactly fill the grid, no cell is left for a logo, so the logo is
        // dropped.
        int remain = option.cols * option.rows - copy.size();
        if (remain == 0 && useLogo) useLogo = false;

        if (remain > 0 && !blanks) {
            if (useLogo) remain--;
            log.info("Inserting " + remain + " images into the list...");
            for (int i = 0; i < remain && !fileList.isEmpty(); i++) {
                // Free cells are filled with random repeats of the input files, one fewer when a
                // logo cell is reserved; with no input files they stay blank. Example: 4x3 = 12
                // cells, 9 files, logo on and blanks off gives remain 3, so 2 repeats plus the logo
                // fill all 12.
                int r = (int) (Math.random() * fileList.size());
                copy.add(fileList.get(r));
            }
        }

        // Shuffling happens before the logo entry is added, so that null entry is always the last
        // element.
        if (shuffle.getSelection()) Collections.shuffle(copy);

        if (useLogo) copy.add(null);

        Image logo = PaintShop.getImage("images/cover.png");
        p.create(dest, copy, logo, task);
        return p;
    }

    // a width equal to this runs a test over all presets
    int test_magic = 12345;

    /**
     * Draws, scales and saves the poster on the UI thread, reporting progress through the mini
     * bar.
     */
    public void createPosterWithProgressBar() {


        // Test mode saves the options, renders each other preset by calling createPoster(), which
        // with useMiniProgressBar set comes back here with the preset's width, and then restores
        // the saved values.
        if (option.width == test_magic) {

            CoverPosterOptions save = new CoverPosterOptions(option);

            for (CoverPosterOptions p : presetList) {
                if (p.width == test_magic) continue;

                option.copy(p);

                if (debug != null) {
                    debug.setText(option + "\n" + debug.getText() + "\n");
                }
                info("Creating poster: " + p.name);

                createPoster();
            }
            option.copy(save);

            return;
        }

        progressBar.reset();
        Image logo = PaintShop.getImage("images/cover.png");
        assert (logo != null);
        // Reads the fields into the options first, so a poster is drawn only from values that
        // passed validation.
        String err = fetch();
        if (logo == null) {
            err = "missing logo image";
        }
        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return;
        }

        log.info("Create Poster: " + option.inspect());

        info("Creating poster...");

        // There is one step per image plus one each for scaling and saving; the selection is set
        // to maximum-1 after scaling and to the maximum after saving.
        progressBar.setMaximum(images + 2);
        progressBar.setMinimum(0);
        progressBar.setState(SWT.NORMAL);
        progressBar.setVisible(true);

        log.info(GridComposite.inspectControl(progressBar.getParent()));
        ArrayList<File> files = new ArrayList<>();

        files.addAll(fileList);
        int remain = option.cols * option.rows - files.size();

        // Unlike the CreatePoster path, the logo cell is added here only when free cells are
        // padded. Example: 12 cells and 9 files give one null logo entry and 2 random repeats, 12
        // entries in all.
        if (remain > 0 && !allowBlanks.getSelection()) {
            log.info("Inserting " + remain + " images into the list...");
            files.add(null);
            remain--;

            for (int i = 0; i < remain && !fileList.isEmpty(); i++) {
                int r = (int) (Math.random() * fileList.size());
                files.add(fileList.get(r));
            }
        }

        if (shuffle.getSelection()) Collections.shuffle(files);


        Image posterImage = null;
        GC gc = null;

        try {
            // This is the grid's natural size with no outer padding. Example: 4 columns, size 100
            // and xpadding 10 give 4*110-10 = 430.
            int width = option.cols * (option.size + option.xpadding) - option.xpadding;
            int height = option.rows * (option.size + option.ypadding) - option.ypadding;

            posterImage = new Image(getShell().getDisplay(), width, height);

            gc = new GC(posterImage);

            try {
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
            } catch (Throwable th) {
                log.error("Error setting antialias", th);
            }

            // set margins
            option.left_margin = 0;
            option.top_margin = 0;

            // TODO: test margins

            // draw all images
            for (int i = 0; i < files.size(); i++) {

                // Cancelling throws, so the catch shows the message and finally releases the GC
                // and the image.
                progressBar.throwCanceled();

                Image image = null;

                File f = i < files.size() ? files.get(i) : null;

                if (f != null) image = PaintShop.loadImage(f);

                // Cells are filled row by row. Example: i=5 with 4 columns gives column 1, row 1,
                // at x0 = size+xpadding.
                int x = i % option.cols;
                int y = i / option.cols;
                int x0 = option.left_margin + x * (option.size + option.xpadding);
                int y0 = option.top_margin + y * (option.size + option.ypadding);
                // A null entry or a file that did not load draws the logo, scaled to size by size.
                if (image == null) {
                    gc.drawImage(logo, 0, 0, logo.getBounds().width, logo.getBounds().height, x0, y0, option.size, option.size);
                } else {
                    gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, x0, y0, option.size, option.size);
                    // Each cover is released right after it is drawn, so only one is held in
                    // memory at a time.
                    image.dispose();
                }
                progressBar.setTask("Creating Poster", "Adding image " + (i + 1) + " of " + files.size());


                progressBar.setSelection(i + 1);
            }

            gc.dispose();
            // Nulled so the finally block does not dispose it a second time.
            gc = null;

            // When the natural grid differs from the requested size, the whole image is stretched
            // to width by height. The aspect ratio is not kept: 430x320 stretched to 1920x1080
            // scales x and y by different amounts.
            if (width != option.width || height != option.height) {

                // Resize - free memory first.


                info("Resizing poster from " + width + "x" + height + " to " + option.width + "x" + option.height);
                Image img = new Image(getShell().getDisplay(), option.width, option.height);

                gc = new GC(img);
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
                gc.drawImage(posterImage, 0, 0, posterImage.getBounds().width, posterImage.getBounds().height, 0, 0, option.width, option.height);

                gc.dispose();

                // The unscaled image is released before the scaled one takes its place.
                posterImage.dispose();
                posterImage = img;
                System.gc();


                progressBar.setSelection(progressBar.getMaximum() - 1);
                progressBar.throwCanceled();
            }


            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{posterImage.getImageData()};

            // Saved to the tmp directory, not the posters directory used by the CreatePoster path.
            File destFile = new File(Directories.getTmpDir(), "poster_" + option.width + "x" + option.height + ".png");


            info("Saving to " + destFile.getAbsolutePath());
            progressBar.throwCanceled();


            loader.save(destFile.getAbsolutePath(), SWT.IMAGE_PNG);


            System.out.println("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());

            progressBar.setSelection(progressBar.getMaximum());
            info("Revealing: " + destFile.getAbsolutePath());

            progressBar.setVisible(false);
            ImageViewerWindow.open(getShell(), destFile);

        } catch (Throwable t) {
            log.error("Error creating poster", t);
            MessageBoxFactory.showError(getShell(), t.getMessage());
        } finally {
            // Runs on success, failure and cancel alike. The viewer has already been given the
            // saved file, so releasing the image here is not a problem.
            if (gc != null) gc.dispose();
            if (posterImage != null) posterImage.dispose();
            progressBar.setVisible(false);
        }

    }

    /**
     * Shows s in the normal colour, repeats it on the progress bar when there is one, and logs it.
     */
    private void info(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getForeground());
        if (progressBar != null) progressBar.setTask(s);
        log.info(s);
    }

    private void error(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getError());
    }

    /**
     * The widget updates are handed to SWTAsync.run, while the error string is returned straight
     * away. The create button is enabled only when the error is empty.
     */
    public String validate() {
        String err = option.validate();
        SWTAsync.run(() -> {

            if (err.isEmpty()) {
                info(Translate.instance.getTranslation("CLICK_CREATE_POSTER"));
            } else {
                error(err);
            }

            createButton.setEnabled(err.isEmpty());

            if (debug != null) {
                String txt = option.toString();
                txt = StringTools.wrap(txt, 100);
                debug.setText(txt);
            }


        });
        return err;
    }

    private void populate() {
        // Events are muted while setText runs so that writing values does not trigger modifyText
        // and loop.
        watchModify = false;

        for (Item i : Item.values()) {
            if (i != modifiedItem) {
                int value = 0;
                switch (i) {
                    case width:
                        value = option.width;
                        break;
                    case height:
                        value = option.height;
                        break;
                    case size:
                        value = option.size;
                        break;
                    case cols:
                        value = option.cols;
                        break;
                    case rows:
                        value = option.rows;
                        break;
                }
                text[i.ordinal()].setText("" + value);
            }
        }
        validate();
        watchModify = true;

    }

    /**
     * Every failure becomes -1, so a typed -1 cannot be told apart from bad input.
     */
    private int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Throwable th) {
        }
        return -1;
    }


    private void createHeader(GridComposite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayout(1, false, GridData.FILL_HORIZONTAL);

        // The header shows the image count, which for open(shell, images, files) can be larger
        // than the number of files.
        c.newLabel(Translate.instance.format("HEADER_LABEL", images));

    }


    /**
     * fetch values from widgets and validate them.
     */
    public String fetch() {
        // Fields whose text does not parse store -1 in the options, and the validate() result
        // decides whether that is accepted.
        for (Item i : Item.values()) {
            int v = parseInt(text[i.ordinal()].getText());

            switch (i) {
                case width:
                    option.width = v;
                    break;
                case height:
                    option.height = v;
                    break;
                case size:
                    option.size = v;
                    break;
                case cols:
                    option.cols = v;
                    break;
                case rows:
                    option.rows = v;
                    break;
            }
        }
        return validate();
    }

    // we do our own button...
    @Override
    protected Control createButtonBar(Composite parent) {
        // Returning null means no standard OK/Cancel bar is created; the body's create button
        // takes its place.
        return null;
    }

    @Override
    protected void okPressed() {

        // On a validation error the dialog stays open and the return code does not become OK.
        String err = fetch();
        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return;
        }

        super.okPressed();
    }

    /**
     * Runs the dialog on its own with a new display, 526 images and no files. open's
     * Display.getDefault() returns this display because it was created on this thread.
     */
    public static void main(String[] args) {
        try {
            Display display = new Display();

            Directories.initStandalone();
            PaintShop.initIcons(display);
            new FontShop(display);
            Theme.init();

            CoverPosterOptions options = open(null, 526, new ArrayList<>());
            if (options != null)
                log.info("Selected options: " + options);
            else
                log.info("Dialog cancelled");
            display.dispose();
        } catch (Throwable t) {
            log.error("err", t);
        }
    }
}
