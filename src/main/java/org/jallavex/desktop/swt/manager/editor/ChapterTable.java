/*
 * Shows a book's chapters in an unsortable table whose title column can be edited in place.
 * installEditor() sets up one TableEditor and listens for row selection. Each selection, or Tab
 * and Shift+Tab from an open editor, puts a fresh Text over that row's title cell, and typing
 * writes the trimmed text straight into the cell. Other code reads the edits back by row through
 * getTitle(). Time columns are formatted by displayMS() in one of three modes, which
 * toggleSeconds() cycles through while redrawing all rows.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jallavex.books.Chapter;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.util.Util;

public class ChapterTable extends EnumTable<Chapter, ChapterColumn> {
    private static final Log log = LogFactory.getLog(ChapterTable.class);

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, ChapterColumn c) {
        i.displayName = c.displayName();

        switch (c) {
            case title:
                i.width = 400;
                i.visible = true;
                break;
            case notes:
                i.visible = !playerMode;
                i.width = 200;
                break;
            case start_offset_ms:
            case length_ms:
                i.visible = !playerMode;
                i.width = 80;
                break;
            default:
                assert (false);
        }
        i.id = c.name();
        return i;
    }

    /**
     * Sorting and reverse sorting are off, the first (title) column takes spare width, and second
     * values round up when formatted.
     */
    public ChapterTable(Composite p, boolean playerMode) {
        super(p, ChapterColumn.values());
        this.playerMode = playerMode;
        initColumns();
        setPackMode(PackMode.packAways);
        grabExcessWidthColumnIndex = 0;
        allowReverseSort = false;
        sortDisabled = true;
        df.setRoundingMode(RoundingMode.CEILING);
    }

    /**
     * Finds the row index of item, moves by delta and clamps the result to the table. With five
     * rows, Tab from row 4 stays on row 4 and Shift+Tab from row 0 stays on row 0. An item not in
     * the table gives null.
     */
    TableItem getRow(TableItem i, int delta) {
        int row = -1;
        TableItem[] items = table.getItems();
        for (int x = 0; x < items.length; x++) {
            if (items[x] == i) row = x;
        }
        if (row == -1) return null;

        row = row + delta;
        if (row < 0) row = 0;
        if (row >= items.length) row = items.length - 1;
        return items[row];
    }

    /**
     * Requires the TableEditor made by installEditor() to exist first. Any current editor control
     * is disposed before the new one is made, and a null item just ends editing.
     */
    void installEditor(final TableItem item) {

        Control oldEditor = editor.getEditor();
        if (oldEditor != null) {
            oldEditor.dispose();
        }

        if (item == null) return;

        // The control that will be the editor must be a child of the Table
        final Text textEditor = new Text(table, SWT.NONE);

        textEditor.setBackground(Theme.instance.getColor(Style.background2));
        textEditor.setForeground(Theme.instance.getColor(Style.interactive));
        String origText = item.getText(EDITABLECOLUMN);
        textEditor.setText(origText);
        // Each keystroke trims the text and stores it in the item, so the table already holds the
        // edit when the editor closes.
        textEditor.addModifyListener(me -> {
            Text text = (Text) editor.getEditor();
            editor.getItem().setText(EDITABLECOLUMN, text.getText().trim());
        });

        textEditor.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {

                Control curEditor = editor.getEditor();
                if (curEditor.isDisposed()) return;
                System.out.println("traverse: " + e);
                // Escape puts the original title back and closes the editor; Return closes it and
                // keeps the edit. Clearing doit cancels the normal traversal for both keys. The
                // Tab keys move editing to the neighbouring row.
                switch (e.detail) {
                    case SWT.TRAVERSE_ESCAPE:
                        System.out.println("escape, restore to " + origText);
                        if (textEditor != null && !textEditor.isDisposed()) {
                            item.setText(EDITABLECOLUMN, origText);
                            textEditor.dispose();
                        }
                        e.doit = false;
                        break;
                    case SWT.TRAVERSE_RETURN:
                        System.out.println("return");
                        e.doit = false;
                        if (textEditor != null && !textEditor.isDisposed()) {
                            textEditor.dispose();
                        }
                        break;
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                        installEditor(getRow(item, -1));

                        break;
                    case SWT.TRAVERSE_TAB_NEXT:
                        installEditor(getRow(item, 1));

                        break;

                }
            }
        });


        textEditor.selectAll();

        textEditor.setFocus();
        editor.setEditor(textEditor, item, EDITABLECOLUMN);
    }

    void installEditor() {
        // Must run once per table, because a second call trips this assertion when assertions are
        // enabled.
        assert (editor == null);

        editor = new TableEditor(table);
        // Left aligned, at least as wide as the title column.
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = false;
        editor.minimumWidth = getColumnInfo(ChapterColumn.title).width;


// Add a handler to install the "Text" editor - triggered when a row is clicked.
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                installEditor((TableItem) e.item);
            }
        });
    }


    /**
     * Returns the title cell text as it stands, including any edit; row must lie inside the table.
     */
    public String getTitle(int row) {
        TableItem ti = table.getItem(row);
        return ti.getText(EDITABLECOLUMN);
    }

    final int EDITABLECOLUMN = 0;
    TableEditor editor;
    final DecimalFormat df = new DecimalFormat("#.####");
    final boolean playerMode;

    public String getColumnName(ChapterColumn col) {
        return col.displayName();
    }

    enum DurationFormat {
        milliseconds, seconds, hms
    };

    DurationFormat format = DurationFormat.hms;


    /**
     * Steps through the modes in declaration order and wraps: hms, then milliseconds, then
     * seconds, then hms again. The rows are collected from the table and redrawn so the time
     * columns reformat.
     */
    void toggleSeconds() {
        format = DurationFormat.values()[(format.ordinal() + 1) % DurationFormat.values().length];
        List<Chapter> list = fetch();
        redrawItems(list);
    }


    private List<Chapter> fetch() {
        ArrayList<Chapter> list = new ArrayList<>();

        for (int x = 0; x < this.getTable().getItems().length; x++) {

            Chapter c = get(x);
            list.add(c);

        }
        return list;
    }

    /**
     * Formats a duration given in milliseconds for the current mode. In seconds mode, 61500 shows
     * as 61.5 and 60000 as 60, because the pattern drops trailing zeros; hms mode uses
     * Util.timeString.
     */
    String displayMS(long l) {
        switch (format) {

            case milliseconds:
                return "" + l;
            case seconds:
                return df.format(l / 1000.0);
            case hms:
                return Util.instance.timeString(l, true, true);

        }
        assert (false);

        return "";
    }

    @Override
    public String getColumnDisplayable(ChapterColumn column, Chapter e) {
        switch (column) {
            case title:
                return e.getTitle();
            case notes:
                // Notes gain a subchapter count when the chapter has a subchapter list. With empty
                // notes and three subchapters, the cell reads "(Contains 3 subchapters)" after
                // trimming.
                String notes = e.notes;
                List<Chapter> subs = e.getSubchapters();
                if (subs != null) notes = notes + " (Contains " + subs.size() + " subchapters)";

                return notes.trim();
            case start_offset_ms:
                return displayMS(e.start_offset_ms);
            case length_ms:
                return displayMS(e.length_ms);
        }
        assert (false);
        return "";
    }
}
