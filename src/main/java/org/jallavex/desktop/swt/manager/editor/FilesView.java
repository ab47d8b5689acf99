/*
 * Shows one book's directory and media files in a table, with a read-only summary text and a
 * button bar below it, as one view of a book info dialog. Table row events and every command run
 * refreshButtons, which enables the buttons from the current selection and tells the enclosing
 * GetInfoDialog to refresh its own buttons. populate fills the table and the summary from the
 * book's current files. delete asks the user to confirm, removes the files, rebuilds the file
 * cache and notifies book listeners.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.InspectEntries;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.NullProgressTask;

public class FilesView extends GridComposite implements ITagView {
    private static final Log log = LogFactory.getLog(FilesView.class);
    final Book book;
    FilesTable table;
    StyledText summary;

    List<Button> buttons;

    /**
     * Each value becomes one button, in declaration order, and the button's data holds its value,
     * which refreshButtons casts back.
     */
    enum CMD {
        Refresh, Reveal, Open, Delete
    }


    public FilesView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        this.book = b;
        table = new FilesTable(this);
        table.init();
        table.addRowListener((evt, row) -> {
            refreshButtons();
        });


        // The buttons must exist before the refreshButtons call below, because it loops over this
        // list.
        buttons = createButtonBar(SWT.NONE, CMD.values(), (c) -> {
            cmd(c);
        });

        refreshButtons();
        summary = createStyledText(this);
        summary.setLayoutData(new GridData(GridData.FILL_BOTH));
        summary.setEditable(false);

        System.out.println(getLayout());
        GridComposite.addKeyListener(summary);
    }

    /**
     * An empty list returns before any dialog is shown. The paths are joined with newlines, so two
     * entries give "pathA\npathB" in both the confirmation body and the log line.
     */
    private void delete(List<FileEntry> list) {
        if (list.size() == 0) return;
        String names = "";
        for (FileEntry entry : list) {
            if (!names.isEmpty()) {
                names += "\n";
            }
            names += entry.getAbsolutePath();
        }
        String body =
                Translate.instance.format("CONFIRM_DELETE_FILE_BODY", names);
        // The book state is read before deleting so the log can show it before and after.
        String startState = Audible.instance.getBookState(book).toString();
        boolean yn = MessageBoxFactory.showWarnYesNo(getShell(),
                "CONFIRM_DELETE_FILE_TITLE", body);
        if (yn) {
            for (FileEntry f : list) {
                // Only a successful delete removes the table row, but the file service is told
                // about each entry either way.
                boolean ok = f.delete();
                if (ok) {
                    table.deleteItem(f);
                    table.selectNone();
                }
                Audible.instance.bookFiles.fileDeleted(f);
            }

            // The cache is rebuilt once after the whole batch, with a progress task that reports
            // nothing.
            Audible.instance.bookFiles.updateFileCache(new NullProgressTask(), "Deleted " + names);

            BookNotifier.getInstance().bookUpdated(book);

            String endState = Audible.instance.getBookState(book).toString();

            log.info("Deleted " + names + " " + startState + " " + endState);
        }
    }

    public void cmd(CMD c) {
        log.info(c);
        FileEntry f = table.getFirstSelected();
        switch (c) {
            case Reveal:
                Reveal.reveal(f);
                break;
            case Delete:
                delete(table.getSelectedItems());
                break;
        }
        refreshButtons();
    }

    @Override
    public void autoFill(Book apiBook) {
    }

    /**
     * The directory, when there is one, goes into the sorted list along with the media files, and
     * that list both fills the table and is inspected for the summary text.
     */
    public void populate() {
        SortedFileEntryList list = new SortedFileEntryList();
        FileEntry dir = Audible.instance.getDirectory(book);
        if (dir != null) {
            list.add(dir);
        }
        list.addAll(Audible.instance.getMediaFiles(book));

        String text = InspectEntries.inspect(list);
        table.setItems(list);

        // Dev builds append each file type's expected destination and whether it exists, flagging
        // an existing destination that the book's list does not contain.
        if (Version.isDev) {
            text += "\n\nBook File Name: " + book.getFilename();
            text += "\n\nExpected Destinations\n";

            for (FileType t : FileType.values()) {
                File f = Audible.instance.getMediaFileDest(t, book);
                boolean e = f.exists();
                text += t + " " + f.getAbsolutePath() + " exists=" + e;
                if (e) {
                    if (!list.containsFile(f)) {
                        text += " NOT IN BOOK LIST";
                    }
                }
                text += "\n";
            }
        }
        summary.setText(text);
    }

    public void fetch(Book updatedBook) {
    }

    public String isChanged() {
        return "";
    }

    /**
     * PLAY is enabled only for exactly one selected row that is audio, not AAX, and still on disk;
     * every other command returns false.
     */
    public boolean enabled(GetInfoCmd cmd) {
        switch (cmd) {
            case PLAY:
                TableItem[] sel = table.getSelection();
                if (sel.length == 1) {
                    FileEntry f = table.getFirstSelected();
                    if (f.isAudio() && f.getFileType() != FileType.AAX) return f.exists();
                }
                break;
            case AUTO_FILL:
                return false;
        }
        return false;
    }

    @Override
    public void play() {
        FileEntry f = table.getFirstSelected();
        if (f != null) {
            AudibleGUI.instance.play(null, f);
        }
    }

    public void refreshButtons() {
        // The enclosing dialog is found through the parent's data; any other data skips this step.
        if (getParent().getData() instanceof GetInfoDialog) {
            GetInfoDialog d = (GetInfoDialog) getParent().getData();
            d.refreshButtons();
        }

        FileEntry fe = table.getFirstSelected();
        // A selected entry missing from disk counts as no selection, so every button except
        // Refresh is disabled.
        if (fe != null && !fe.exists()) fe = null;

        for (Button b : buttons) {
            CMD c = (CMD) b.getData();
            switch (c) {

                case Refresh:
                    b.setEnabled(true);
                    break;
                default:
                    b.setEnabled(fe != null);
                    break;
            }
        }
    }
}
