package org.jallavex.desktop.swt.gui.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.desktop.swt.i8n.Translate;

/**
 * A Table of row objects T with one column per constant of E that is visible. The subclass calls
 * initColumns() in its constructor; the owner calls init() afterwards, which builds the Table.
 * Clicking a header sorts by that column's text, and clicking it again reverses the order.
 */
public abstract class EnumTable<T, E extends Enum<E>> {

    /**
     * fixed keeps the ColumnInfo widths. packAways re-packs every column to its content after each
     * redraw, never narrower than the ColumnInfo width.
     */
    public enum PackMode {
        fixed, packAways
    }

    public interface RowListener<T> {
        void rowSelected(Event evt, T row);
    }

    protected Table table;
    /**
     * The column that takes the table's spare width; -1 for none.
     */
    protected int grabExcessWidthColumnIndex = -1;
    protected boolean allowReverseSort = true;
    protected boolean sortDisabled = false;

    private final Composite parent;
    private final E[] columns;
    private final Map<E, ColumnInfo> columnInfo = new HashMap<>();
    private final List<RowListener<T>> rowListeners = new ArrayList<>();
    private PackMode packMode = PackMode.fixed;
    /**
     * The rows in display order.
     */
    private List<T> items = new ArrayList<>();
    private E sortColumn = null;
    /**
     * TableColumn data key of the width a column returns to when the table shrinks.
     */
    private static final String baseWidth = "baseWidth";
    private boolean sortReverse = false;

    protected EnumTable(Composite parent, E[] columns) {
        this.parent = parent;
        this.columns = columns;
    }

    protected void initColumns() {
        for (E c : columns)
            columnInfo.put(c, initColumnInfo(new ColumnInfo(), c));
    }

    /**
     * Default: the header is the translated upper-case constant name.
     */
    public ColumnInfo initColumnInfo(ColumnInfo i, E c) {
        i.displayName = Translate.instance.getTranslation(c.name().toUpperCase());
        i.id = c.name();
        return i;
    }

    public abstract String getColumnDisplayable(E column, T row);

    protected void setPackMode(PackMode m) {
        packMode = m;
    }

    public ColumnInfo getColumnInfo(E col) {
        return columnInfo.get(col);
    }

    /**
     * Builds the Table in the parent with GridData FILL_BOTH and a column for each visible
     * ColumnInfo.
     */
    public void init() {
        table = new Table(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        for (E c : columns) {
            ColumnInfo i = getColumnInfo(c);
            if (!i.visible)
                continue;
            TableColumn tc = new TableColumn(table, SWT.LEFT);
            tc.setText(i.displayName);
            tc.setWidth(i.width);
            tc.setData(c);
            tc.setData(baseWidth, i.width);
            tc.addListener(SWT.Selection, e -> sortBy(c, tc));
        }

        table.addListener(SWT.Selection, e -> {
            @SuppressWarnings("unchecked")
            T row = e.item == null ? null : (T) e.item.getData();
            for (RowListener<T> l : new ArrayList<>(rowListeners))
                l.rowSelected(e, row);
        });
        table.addListener(SWT.Resize, e -> grabExcessWidth());
    }

    public Table getTable() {
        return table;
    }

    public void addRowListener(RowListener<T> l) {
        rowListeners.add(l);
    }

    /**
     * Replaces all rows, in the current sort order when one is set.
     */
    public void setItems(Collection<T> rows) {
        List<T> list = new ArrayList<>(rows);
        if (sortColumn != null)
            list.sort(comparator(sortColumn, sortReverse));
        redrawItems(list);
    }

    /**
     * Shows these rows in this order and renders every cell again. Rows that were selected stay
     * selected.
     */
    public void redrawItems(List<T> rows) {
        List<T> selected = getSelectedItems();
        items = new ArrayList<>(rows);

        table.setRedraw(false);
        try {
            while (table.getItemCount() > items.size())
                table.getItem(table.getItemCount() - 1).dispose();
            while (table.getItemCount() < items.size())
                new TableItem(table, SWT.NONE);

            table.deselectAll();
            for (int r = 0; r < items.size(); r++) {
                T row = items.get(r);
                TableItem ti = table.getItem(r);
                ti.setData(row);
                for (int x = 0; x < table.getColumnCount(); x++) {
                    @SuppressWarnings("unchecked")
                    E c = (E) table.getColumn(x).getData();
                    ti.setText(x, getColumnDisplayable(c, row));
                }
                if (selected.contains(row))
                    table.select(r);
            }
            packColumns();
        } finally {
            table.setRedraw(true);
        }
    }

    /**
     * The rows in display order.
     */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    public T get(int row) {
        return items.get(row);
    }

    public int size() {
        return items.size();
    }

    public TableItem[] getSelection() {
        return table.getSelection();
    }

    /**
     * The first selected row in display order, or null when none is selected.
     */
    public T getFirstSelected() {
        int[] sel = table.getSelectionIndices();
        if (sel.length == 0)
            return null;
        int first = sel[0];
        for (int i : sel)
            first = Math.min(first, i);
        return items.get(first);
    }

    /**
     * The selected rows in display order.
     */
    public List<T> getSelectedItems() {
        List<T> list = new ArrayList<>();
        for (int r = 0; r < items.size(); r++) {
            if (table.isSelected(r))
                list.add(items.get(r));
        }
        return list;
    }

    /**
     * Removes the row holding this object (by equals); nothing happens when there is none.
     */
    public void deleteItem(T row) {
        int r = items.indexOf(row);
        if (r == -1)
            return;
        items.remove(r);
        table.remove(r);
    }

    public void selectNone() {
        table.deselectAll();
    }

    /**
     * A header click: sorts by that column, ascending. A second click on the same column reverses
     * the order when allowed.
     */
    private void sortBy(E c, TableColumn tc) {
        if (sortDisabled)
            return;
        if (c == sortColumn)
            sortReverse = allowReverseSort && !sortReverse;
        else
            sortReverse = false;
        sortColumn = c;

        table.setSortColumn(tc);
        table.setSortDirection(sortReverse ? SWT.DOWN : SWT.UP);
        List<T> list = new ArrayList<>(items);
        list.sort(comparator(c, sortReverse));
        redrawItems(list);
    }

    /**
     * Compares the cell texts: numerically when both are whole numbers, otherwise ignoring case.
     */
    private Comparator<T> comparator(E c, boolean reverse) {
        Comparator<T> cmp = (a, b) -> compareText(getColumnDisplayable(c, a), getColumnDisplayable(c, b));
        return reverse ? cmp.reversed() : cmp;
    }

    private static int compareText(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private void packColumns() {
        if (packMode == PackMode.packAways) {
            for (TableColumn tc : table.getColumns()) {
                @SuppressWarnings("unchecked")
                E c = (E) tc.getData();
                tc.pack();
                tc.setWidth(Math.max(tc.getWidth(), getColumnInfo(c).width));
                tc.setData(baseWidth, tc.getWidth());
            }
        }
        grabExcessWidth();
    }

    /**
     * Sizes the grab column to fill the table's client width, but never below its base width (the
     * ColumnInfo width, or the packed width).
     */
    private void grabExcessWidth() {
        if (grabExcessWidthColumnIndex < 0 || grabExcessWidthColumnIndex >= table.getColumnCount())
            return;
        TableColumn grab = table.getColumn(grabExcessWidthColumnIndex);
        int others = 0;
        for (TableColumn tc : table.getColumns()) {
            if (tc != grab)
                others += tc.getWidth();
        }
        int spare = table.getClientArea().width - others;
        grab.setWidth(Math.max(spare, (Integer) grab.getData(baseWidth)));
    }
}
