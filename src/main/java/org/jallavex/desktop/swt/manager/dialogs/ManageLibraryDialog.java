/*
 * Shows a dialog for managing libraries: it lists the libraries known to LibraryManager, shows
 * details of the selected one and offers per-library actions, plus top-level command buttons whose
 * press closes the dialog with that command as the result. createTop builds the selector and calls
 * populateCombo. Each selection change goes through populateSelectedLibrary, which saves the
 * previously shown library's feature settings, disables the controls, computes details under a
 * progress dialog and then re-enables each action through getEnabled. Actions run through
 * doAction, which first checks for running jobs. On close the dialog saves again and offers to
 * activate a selected library that is not current.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.views.librarysettings.FeaturesView;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.util.DirectoryInfo;

public class ManageLibraryDialog extends RadioOptionDialog {
    /**
     * Placeholder put in the size label at creation; populateSelectedLibrary only blanks the label
     * when it holds something else, so the dashes stay until real details replace them.
     */
    private final String sizeIndicator = "------------------------------------------------------------------";
    /**
     * When true, the SETTINGS button is shown and no FeaturesView is built; when false, SETTINGS
     * is hidden and feature settings are edited inline and saved by saveIf.
     */
    public boolean advancedFileNaming = Version.isDev;
    /**
     * Stays null when advancedFileNaming was true at createLibGUI time; saveIf and
     * populateSelectedLibrary test for that.
     */
    private FeaturesView featuresView;


    public ManageLibraryDialog(Shell parentShell, String title, String body, int min_width, Object[] options, int initialRadio) {
        super(parentShell, title, body, min_width, options, initialRadio);
    }

    private static final Log log = LogFactory.getLog(ManageLibraryDialog.class);
    /**
     * Kept in the same order as the combo items, because the combo's selection index is used
     * directly as an index into this list.
     */
    final List<LibraryRecord> libraryRecords = new ArrayList<>();
    final LibraryManager libraryManager = LibraryManager.instance;

    /**
     * Library whose details are on screen; remembered so its feature settings can be saved when
     * the selection changes or the dialog closes.
     */
    LibraryRecord currentLibrary;


    Combo libraryCombo;
    Label libraryPath;
    Label librarySize;
    Label libraryInfo;
    Label libraryModifiedDate;

    /**
     * Builds the command list (Migrate_Library only when needsMigrate() is true), runs the dialog
     * inside SWTAsync.block and returns whatever result the dialog held when open() returned,
     * normally the pressed Command.
     */
    public static Object getLibraryDialogChoice(Shell shell) {


        List<Command> list = new ArrayList<>();

        list.add(Command.New_Library);
        list.add(Command.Open_Library);
        if (LibraryManager.instance.needsMigrate())
            list.add(Command.Migrate_Library);
        final Command[] cmds = list.toArray(new Command[list.size()]);

        // The anonymous task cannot assign a local variable, so the result is carried out through
        // this reference.
        AtomicReference<Object> choice = new AtomicReference<>();
        SWTAsync.block(new SWTAsync("showRadioDialog") {
            @Override
            public void task() {
                ManageLibraryDialog ld = new ManageLibraryDialog(shell, "MANANGE_LIBRARY_TITLE", "MANANGE_LIBRARY_BODY", 300, cmds, 0);
                ld.open();
                choice.set(ld.result);

                // After open() returns, the shell is hidden only if it still exists and is not
                // disposed.
                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed()) {
                    lds.setVisible(false);
                }
            }

        });
        return choice.get();
    }

    /**
     * Uses push buttons instead of radio buttons; each carries its option as data so
     * widgetSelected can match the pressed button back to the option it stands for.
     */
    @Override
    protected void createRadioGroup(GridComposite c) {
        Group group = c.newGroup(body, 1);
        radios = new Button[options.length];

        for (int i = 0; i < options.length; i++) {
            radios[i] = GridComposite.newButton(group, SWT.PUSH, options[i].toString());
            radios[i].setData(options[i]);
            radios[i].addSelectionListener(this);
        }

        // Width matching is deferred by 300 ms.
        SWTAsync.runLater(this::postInit, 300);
    }

    /**
     * Gives the command buttons a common width with 20 extra, and the action buttons a common
     * width with none, then signals that the dialog is ready for a screenshot.
     */
    private void postInit() {
        GridComposite.makeSameWidth(radios, 20);
        GridComposite.makeSameWidth(actionButtons.values().toArray(new Control[0]), 0);
        Screenshot.ready(Screenshot.Target.manage_libraries, getShell());

    }

    /**
     * Only a cancel-ID button is created, so closing from the button bar never goes through
     * okPressed; OK only comes from a command press in widgetSelected.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // single button, labelled "Close"
        Button b = createButton(parent, IDialogConstants.CANCEL_ID, Translate.instance.getTranslation("BUTTON_CANCEL"), false);
        b.setText(Translate.instance.getTranslation("BUTTON_CLOSE"));

    }

    /**
     * Standalone entry point: directories, display, icons, fonts and theme are set up before the
     * dialog opens, which has no parent shell here; any failure is printed.
     */
    public static void main(String[] args) {
        try {
            Directories.initStandalone();
            Display display = new Display();
            PaintShop.initIcons(display);
            new FontShop(display);
            Theme.init();
            ManageLibraryDialog.getLibraryDialogChoice(null);

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * The listener maps the combo's selection index straight onto libraryRecords.
     */
    void createLibraryCombo(GridComposite composite) {
        libraryCombo = composite.newCombo("CHANGE_LIBRARY");
        libraryCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                log.info(e.toString());

                populateSelectedLibrary(libraryRecords.get(libraryCombo.getSelectionIndex()));
            }
        });
    }

    protected void createLibrarySelector(GridComposite c) {
        Group group = c.newGroup("SELECT_LIBRARY", 1);

        final int gds = GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL;

        GridComposite composite = new GridComposite(group, SWT.NONE, 2, false, gds);
        createLibraryCombo(composite);

        createLibGUI(group);
    }

    /**
     * The selector must exist before populateCombo, which writes into the combo and the detail
     * labels.
     */
    @Override
    protected void createTop(GridComposite composite) {

        createLibrarySelector(composite);
        populateCombo();
    }


    /**
     * Declaration order sets the order of the action buttons and, through getLibraryCommands, the
     * button row's column count.
     */
    enum LibraryCmd {SETTINGS, ACTIVATE, REVEAL, COPY, MOVE, DELETE}

    Map<LibraryCmd, Button> actionButtons = new HashMap<>();

    /**
     * Returns every command in declaration order, dropping SETTINGS when advancedFileNaming is
     * false.
     */
    List<LibraryCmd> getLibraryCommands() {
        List<LibraryCmd> list = new ArrayList<>();
        for (LibraryCmd type : LibraryCmd.values()) {
            if (!advancedFileNaming && type == LibraryCmd.SETTINGS) continue;
            list.add(type);
        }
        return list;
    }

    Button getButton(LibraryCmd type) {
        return actionButtons.get(type);
    }

    void createLibGUI(Composite parent) {
        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, 0);

        libraryPath = composite.newLabelPair("PATH");
        libraryInfo = composite.newLabelPair("INFO");
        librarySize = composite.newLabelPair("SIZE");
        libraryModifiedDate = composite.newLabelPair("MODIFIED");

        librarySize.setText(sizeIndicator);

        final List<LibraryCmd> cmds = getLibraryCommands();

        // One column per command, so all action buttons sit in a single equal-width row spanning
        // both columns.
        GridComposite buttons = new GridComposite(composite, SWT.NONE, cmds.size(), true, GridData.FILL_HORIZONTAL);

        for (final LibraryCmd type : cmds) {
            if (!advancedFileNaming && type == LibraryCmd.SETTINGS) continue;

            Button b = buttons.newButton(type.toString());
            b.setData(type);
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doAction(type);
                }
            });
            b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // Keyed by command; a hidden SETTINGS has no entry, so lookups through getButton can
            // return null.
            actionButtons.put(type, b);
        }

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        buttons.setLayoutData(gd);

        if (!advancedFileNaming) {

            featuresView = new FeaturesView(composite);
            featuresView.gridData.horizontalSpan = 2;
        }
    }

    /**
     * Computes details under a progress dialog; a confirmation is asked only when the directory is
     * not empty, so an empty library directory is deleted without a prompt.
     */
    void deleteLibrary(LibraryRecord r) throws Exception {
        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo info = details.dirInfo;

        String body = Translate.instance.getTranslation("DELETE_LIBRARY_BODY");
        body += "\n\n" + details;
        boolean yn = true;
        if (!info.isEmpty())
            yn = MessageBoxFactory.showWarnYesNo(getShell(), "DELETE_LIBRARY_TITLE", body);

        if (yn) {
            libraryManager.deleteLibrary(r, info);
        }

    }

    /**
     * Returns quietly when nothing is selected (index -1); any failure in an action is shown in an
     * error box rather than thrown.
     */
    private void doAction(LibraryCmd type) {
        try {
            int index = libraryCombo.getSelectionIndex();
            if (index == -1) return;
            final LibraryRecord r = libraryRecords.get(index);

            // REVEAL skips the running-jobs check; every other command asks, and may cancel all
            // jobs, before going ahead.
            boolean cont = type == LibraryCmd.REVEAL ? true : checkTasksInProgress(r);
            if (cont) {
                switch (type) {

                    case SETTINGS: {
                        showSettings(r);
                        break;
                    }
                    // Activation changes which record is current, so the combo is reloaded, which
                    // puts the current library first and selects it.
                    case ACTIVATE:
                        libraryManager.setLibrary(r);
                        populateCombo();
                        getShell().setActive();
                        break;
                    // Reveals the library's books.json when it exists, otherwise the library
                    // directory itself.
                    case REVEAL: {
                        File b = r.getBooksJson();
                        if (!b.exists()) {
                            b = new File(r.getLibrary_path());
                        }
                        Reveal.reveal(b);
                        break;
                    }
                    // Copy leaves the listed libraries unchanged, so unlike move and delete it
                    // does not reload the combo.
                    case COPY:
                        copyLibrary(r);
                        break;
                    case MOVE:
                        moveLibrary(r);
                        populateCombo();
                        break;
                    case DELETE:
                        deleteLibrary(r);
                        populateCombo();
                        break;
                }
            }
        } catch (Throwable th) {
            MessageBoxFactory.showError(getShell(), th);

        }
    }

    /**
     * Details are recomputed after the settings dialog closes, since the settings may have changed
     * them.
     */
    private void showSettings(LibraryRecord r) {
        LibrarySettingsDialog d = new LibrarySettingsDialog(getShell(), r);
        d.open();
        populateSelectedLibrary(r);
    }

    /**
     * An empty jobsInProgress string means nothing is running; otherwise declining returns false
     * and aborts the action, while accepting cancels all jobs.
     */
    private boolean checkTasksInProgress(LibraryRecord r) {
        String s = Audible.instance.queues.jobsInProgress();
        if (!s.isEmpty()) {
            log.info("Jobs in progress: " + s);
            boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "CANCEL_JOBS_TITLE", "CANCEL_JOBS_BODY");


            if (!yn) return false;
            AudibleGUI.instance.cancelAllJobs("checkTasksInProgress called after confirm dialog");
        }
        return true;
    }

    /**
     * Reloads records from LibraryManager and selects the first, which the assert expects to be
     * the current library; an empty list would make get(0) throw.
     */
    private void populateCombo() {
        libraryRecords.clear();
        libraryRecords.addAll(LibraryManager.instance.getLibraries());
        assert (libraryRecords.get(0).isCurrent());
        LibraryRecord r = libraryRecords.get(0);
        GridComposite.setComboItems(libraryCombo, libraryRecords, r);

        populateSelectedLibrary(r);
    }

    /**
     * The progress task writes into the reference, which is read after doProgressTask returns, so
     * this relies on that call running the task to completion first.
     */
    LibraryManager.LibraryDetails getLibraryDetails(LibraryRecord r) throws Exception {
        AtomicReference<LibraryManager.LibraryDetails> result = new AtomicReference<>();
        ProgressDialog.doProgressTask("CALC_LIB_STATS", (task) -> {
            task.setTask(r.getLibrary_path());

            result.set(libraryManager.getLibraryDetails(r, task));

        });
        return result.get();

    }

    /**
     * Works out which files to copy, then asks for confirmation showing source path, file count
     * and total size, and destination path and free space; returns null when the user says No.
     */
    LibraryManager.CopyTasks getCopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) throws Exception {
        AtomicReference<LibraryManager.CopyTasks> result = new AtomicReference<>();
        ProgressDialog.doProgressTask("Calculate Files", (task) ->
                result.set(libraryManager.getCopyTasks(srcInfo, dstInfo)));

        LibraryManager.CopyTasks tasks = result.get();

        String body = Translate.instance.getTranslation("GET_CONFIRMATION_BODY");
        String details = String.format("%s: %s, %d %s (%s)\n%s: %s (%s %s)",
                Translate.instance.getTranslation("SOURCE"),
                srcInfo.dir.getAbsolutePath(),
                tasks.filesToCopy.size(),
                Translate.instance.getTranslation("FILES"),
                tasks.totalString,
                Translate.instance.getTranslation("DESTINATION"),
                dstInfo.dir.getAbsolutePath(),
                tasks.freeString,
                Translate.instance.getTranslation("AVAILABLE_DISK_SPACE"));

        body += "\n\n" + details;

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "GET_CONFIRMATION_TITLE", body);
        if (!yn) return null;
        else return tasks;
    }

    /**
     * Static, so the last chosen destination is shared across dialog instances; it starts empty.
     */
    static String lastDir = "";

    /**
     * Asks for confirmation, picks a destination that must be empty, confirms the file list, then
     * copies under a progress dialog.
     */
    private void copyLibrary(LibraryRecord r) throws Exception {
        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo srcInfo = details.dirInfo;

        String body = Translate.instance.getString("COPY_LIBRARY_BODY");
        body += "\n\n" + details;

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "COPY_LIBRARY_TITLE", body);
        if (!yn) return;
        DirectoryInfo dstInfo = getDestinationDirectory();
        if (dstInfo == null) return;
        if (!dstInfo.isEmpty()) {
            MessageBoxFactory.showError(getShell(), "Destination directory must be empty");
            return;

        }

        LibraryManager.CopyTasks tasks = getCopyTasks(srcInfo, dstInfo);
        if (tasks == null) return;

        ProgressDialog.doProgressTask("Copying Library", (task) -> {
            // The library is saved first so the files copied hold its current state.
            Audible.instance.save(task); // force save library before copy //
            libraryManager.doCopyTasks(tasks, task);

        });

    }


    /**
     * Same flow as copyLibrary, except that a non-empty destination is allowed when it already
     * contains books.json.
     */
    private void moveLibrary(LibraryRecord r) throws Exception {

        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo srcInfo = details.dirInfo;

        String body = Translate.instance.getString("MOVE_LIBRARY_BODY");
        body += "\n\n" + details;

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "MOVE_LIBRARY_TITLE", body);
        if (!yn) return;
        DirectoryInfo dstInfo = getDestinationDirectory();
        if (dstInfo == null) return;
        if (!dstInfo.isEmpty()) {
            File f = new File(dstInfo.dir, "books.json");
            if (!f.exists()) {
                MessageBoxFactory.showError(getShell(), "Destination directory is not empty and doesn't appear to be an JallaVex library.\n\n" + dstInfo);
                return;
            }
        }
        LibraryManager.CopyTasks tasks = getCopyTasks(srcInfo, dstInfo);
        if (tasks == null) return;

        ProgressDialog.doProgressTask("Moving Library", (task) -> {
            Audible.instance.save(task); // force save library before copy //
            libraryManager.moveLibrary(r, tasks, task);
        });
    }

    /**
     * Returns null when the chooser is cancelled; otherwise records the choice in lastDir, creates
     * the directory if missing and wraps it in a DirectoryInfo that callers test with isEmpty.
     */
    private DirectoryInfo getDestinationDirectory() {

        File dstDir = ChooseFile.chooseDirectory(getShell(),
                "Choose the destination directory",
                lastDir);

        if (dstDir == null) return null;
        lastDir = dstDir.getAbsolutePath();
        if (!dstDir.exists()) dstDir.mkdir();
        DirectoryInfo dstInfo = new DirectoryInfo(dstDir);
        dstInfo.add(dstDir);

        return dstInfo;
    }


    /**
     * Only runs when the inline FeaturesView exists: copies its values into the record, then saves
     * it; save errors are logged and shown, not rethrown.
     */
    private void saveIf(LibraryRecord r) {
        if (featuresView != null) {
            featuresView.fetch(r);

            try {
                libraryManager.save(r);
            } catch (Exception e) {
                log.error(e);
                MessageBoxFactory.showError(getShell(), e);
            }
        }
    }

    private void populateSelectedLibrary(LibraryRecord r) {

        // The outgoing library's settings are saved before the view is repopulated with another
        // record; reselecting the same record skips the save.
        if (currentLibrary != null && !r.equals(currentLibrary)) {
            saveIf(currentLibrary);
        }

        currentLibrary = r;

        libraryPath.setText(r.getLibrary_path());
        libraryInfo.setText("");
        if (!librarySize.getText().equals(sizeIndicator))
            librarySize.setText("");

        libraryPath.setText(r.getLibrary_path());
        {
            // The combo and all action buttons stay disabled while details are computed, so no
            // action can run against a record whose details are not yet known.
            libraryCombo.setEnabled(false);
            for (LibraryCmd type : LibraryCmd.values()) {
                Button b = getButton(type);
                if (b != null) b.setEnabled(false);

            }
        }

        if (featuresView != null) {
            featuresView.populate(r);
        }
        try {
            LibraryManager.LibraryDetails details = getLibraryDetails(r);
            // Controls are re-enabled and labels filled through SWTAsync.run, each button's state
            // coming from getEnabled with the fresh details.
            SWTAsync.run(() -> {
                libraryCombo.setEnabled(true);
                for (LibraryCmd type : LibraryCmd.values()) {
                    Button b = getButton(type);
                    if (b != null) b.setEnabled(getEnabled(type, r, details));
                }
                libraryInfo.setText(details.libraryInfo);
                librarySize.setText(details.librarySize);
                libraryPath.setText(details.path);
                libraryModifiedDate.setText(details.modifiedDate);
            });
        } catch (Exception e) {
            // If details cannot be computed, the error is shown and the whole dialog is cancelled.
            MessageBoxFactory.showError(getShell(), e);
            cancelPressed();
        }
    }

    /**
     * Example: for the current, valid library with many files, REVEAL, SETTINGS, COPY and MOVE are
     * enabled while ACTIVATE and DELETE are not.
     */
    private boolean getEnabled(LibraryCmd type, LibraryRecord r, LibraryManager.LibraryDetails details) {
        boolean enabled = true;
        boolean cur = r.isCurrent();
        String validErr = details.isValidLibrary();
        boolean valid = validErr.isEmpty();
        // A directory listing with one file or none counts as empty, which disables COPY and MOVE.
        boolean empty = details.dirInfo.files.size() <= 1;

        switch (type) {
            // An empty isValidLibrary() string means valid; an invalid library can still be
            // deleted but not revealed, activated, copied or moved.
            case REVEAL:
                if (!valid) enabled = false;
                break;
            case ACTIVATE:
                if (!valid || cur) enabled = false;
                break;
            case SETTINGS:
                enabled = cur;
                break;

            case COPY:
                if (!valid || empty) enabled = false;
                break;
            case MOVE:
                if (!valid || empty) enabled = false;
                break;
            case DELETE:
                if (cur) enabled = false;
                break;
            default:
                assert (false);
                enabled = false;
        }

        return enabled;
    }

    /**
     * Only the command buttons use this listener; the button whose data equals an option sets that
     * option as the result and ends the dialog through okPressed.
     */
    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        super.widgetSelected(selectionEvent);

        for (Object o : options) {
            if (o.equals(selectionEvent.widget.getData())) {
                result = o;
                okPressed();

                return;
            }
        }

    }


    /**
     * Runs on every close, including after a command press: saves the shown library's feature
     * settings, then offers to make the selected library current if it is not already.
     */
    @Override
    public boolean close() {

        saveIf(currentLibrary);

        // offer to activate the selected library if it isn't the current one
        int i = libraryCombo.getSelectionIndex();
        if (i != -1) {
            LibraryRecord r = libraryRecords.get(i);
            if (!r.isCurrent()) {
                final String msg = Translate.instance.format("CONFIRM_LIB", r.getLibrary_path());
                boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(),
                        "CONFIRM", msg);

                if (yn) {
                    libraryManager.setLibrary(r);
                }
            }
        }


        return super.close();
    }
}
