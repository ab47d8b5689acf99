/*
 * Lets the user edit a book's chapter titles in an inline-editable ChapterTable inside the info
 * dialog. The constructor keeps the book's chapters as orig_chapters, queues filling the table
 * with their flattened list, and wires row clicks to the dialog's button refresh. When the dialog
 * asks, isChanged() and fetch() compare each table title with the original at the same row. If any
 * differ, a copy with the new titles is written into the updated book. play() starts playback at
 * the selected chapter's start offset.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;

public class ChapterEditorView extends GridComposite implements ITagView, SelectionListener {

    final Book book;
    private static final Log log = LogFactory.getLog(ChapterEditorView.class);
    final Chapters orig_chapters;

    /**
     * Sized to hold one button per CHAP_CMDS value.
     */
    final Button[] buttons = new Button[CHAP_CMDS.values().length];
    final ChapterTable chapterTable;
    final boolean useChapterTitleEditor = true;
    final boolean useEditButtons = false;
    boolean changed = false;

    public ChapterEditorView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        book = b;
        orig_chapters = book.getChapters();
        // Outside production builds, the loaded chapters are dumped to the log for inspection.
        if (!Version.isProd)
            log.info("Inspect chapters:\n" + ChaptersUtils.instance.inspect(orig_chapters));

        GridData gd = getGridData();
        int height = 550;
        gd.heightHint = height;

        chapterTable = new ChapterTable(this, false);
        chapterTable.init();
        chapterTable.installEditor();

        gd = (GridData) chapterTable.getTable().getLayoutData();
        gd.heightHint = height;

        chapterTable.addRowListener((evt, row) -> refreshButtons());

        // Table filling is queued through SWTAsync. If the book has no chapters, the table stays
        // empty and change checks return null.
        SWTAsync.queueRun(new SWTAsync("pop") {
            @Override
            public void task() {
                if (orig_chapters != null)
                    chapterTable.setItems(orig_chapters.flatten());
            }
        });

        createButtonBar();
    }

    protected void setChapters(List<Chapter> chapters) {

        ChapterTable chapterTable = new ChapterTable(this, false);
        chapterTable.init();
        chapterTable.installEditor();
        GridData gd = (GridData) chapterTable.getTable().getLayoutData();
        int height = 550;
        gd.heightHint = height;

        chapterTable.addRowListener((evt, row) -> refreshButtons());

        SWTAsync.queueRun(new SWTAsync("pop") {
            @Override
            public void task() {

                if (chapters != null)
                    chapterTable.setItems(chapters);
            }
        });

    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        if (selectionEvent.widget instanceof Button) {
            Button b = (Button) selectionEvent.widget;
            // Each command button carries its CHAP_CMDS value as widget data, and that value
            // selects the action.
            CHAP_CMDS cmd = (CHAP_CMDS) b.getData();
            doCommand(cmd);
        }
    }

    private void doCommand(CHAP_CMDS cmd) {
        log.info(cmd);

        // Only CHAP_TOGGLE_SECONDS acts here; it switches how the time columns are shown.
        switch (cmd) {

            case CHAP_TOGGLE_SECONDS:
                chapterTable.toggleSeconds();
                break;
            case CHAP_DELETE:
                break;
            case CHAP_INSERT_BEFORE:
                break;
            case CHAP_INSERT_AFTER:

                break;

        }
    }

    private boolean isEnabled(CHAP_CMDS cmd) {
        return true;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {

    }

    enum CHAP_CMDS {CHAP_DELETE, CHAP_INSERT_BEFORE, CHAP_INSERT_AFTER, CHAP_TOGGLE_SECONDS}

    private void createButtonBar() {
    }

    @Override
    public void populate() {
        System.currentTimeMillis();
    }


    @Override
    public String isChanged() {


        // A non-empty string means changed, and this text is what the caller receives.
        if (getModifiedChaptersOrNull() != null)
            return "chapters modified";
        return "";
    }

    /**
     * Returns null unless at least one row's title is non-empty and differs from the original at
     * the same index. A differing row count also gives null, so edits are dropped rather than
     * matched up. Example: originals A, B, C with table titles A, Bee, C give updated = 1 and a
     * copy whose titles are A, Bee, C. An empty cell does not count as a change, but its empty
     * title is still copied.
     */
    private Chapters getModifiedChaptersOrNull() {
        if (orig_chapters == null) return null;

        if (chapterTable.size() != orig_chapters.size()) {
            log.info("Chapter Table count and Original Chapters counts are not equal. " + chapterTable.size() + " and " + orig_chapters.size());
            return null;
        }

        int updated = 0; // # of chapters updated.

        Chapters modified = new Chapters(orig_chapters);
        for (int x = 0; x < orig_chapters.size(); x++) {
            String title = chapterTable.getTitle(x);

            if (!title.isEmpty() && !title.equals(orig_chapters.get(x).getTitle())) {
                ++updated;
            }
            // Every row's title is copied, changed or not, so the result mirrors the table.
            modified.get(x).setTitle(title);

        }

        if (updated > 0) {
            log.info("Modified chapters: \nOriginal: " + ChaptersUtils.instance.compareChapters(orig_chapters, modified));
            return modified;
        }

        return null;
    }

    @Override
    public void fetch(Book updatedBook) {
        // Only a real change replaces the chapters on updatedBook; otherwise the book keeps what
        // it had.
        Chapters modified = getModifiedChaptersOrNull();
        if (modified != null) {
            updatedBook.setChapters(modified);
        }
    }


    @Override
    public void autoFill(Book apiBook) {
    }

    @Override
    public boolean enabled(GetInfoCmd c) {

        switch (c) {
            case AUTO_FILL:
                return false;
            // Playing needs exactly one selected chapter and an existing playable file for the
            // book.
            case PLAY:
                TableItem[] sel = chapterTable.getSelection();
                if (sel.length == 1) {
                    File f = Audible.instance.getPlayableFile(book);
                    return f != null && f.exists();
                }
                return false;
        }
        return false;
    }

    @Override
    public void play() {
        TableItem[] sel = chapterTable.getSelection();
        if (sel.length == 1) {
            File f = Audible.instance.getPlayableFile(book);
            if (f != null && f.exists()) {
                // Playback starts at the selected chapter's start_offset_ms within the book's
                // file.
                Chapter c = chapterTable.getFirstSelected();
                AudibleGUI.instance.play(book, f, c.start_offset_ms);
            }
        }
    }

    @Override
    public void refreshButtons() {
        // Button state lives in the GetInfoDialog stored as the parent's data, and row clicks end
        // up here.
        if (getParent().getData() instanceof GetInfoDialog) {
            GetInfoDialog d = (GetInfoDialog) getParent().getData();
            d.refreshButtons();
        }
    }

}
