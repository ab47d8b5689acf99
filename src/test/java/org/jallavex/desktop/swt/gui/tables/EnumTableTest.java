/*
 * Builds a two-column EnumTable of records inside a real SWT shell and checks that the selection
 * follows row objects through delete, redraw and clear. RowTable turns each Col value into the
 * cell text for a row.
 */
package org.jallavex.desktop.swt.gui.tables;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class EnumTableTest {
    enum Col {
        name, size
    }

    record Row(String name, int size) {
    }

    /**
     * Columns come from Col.values(); initColumns is called once super has stored them.
     */
    static class RowTable extends EnumTable<Row, Col> {
        RowTable(Composite parent) {
            super(parent, Col.values());
            initColumns();
        }

        @Override
        public String getColumnDisplayable(Col column, Row row) {
            // The size column shows the int as text, so size 2 becomes "2".
            return column == Col.name ? row.name() : "" + row.size();
        }
    }

    @Test
    void selection() {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new GridLayout());
        try {
            RowTable t = new RowTable(shell);
            t.init();
            Row a = new Row("a", 1), b = new Row("b", 2), c = new Row("c", 3);
            t.setItems(List.of(a, b, c));

            assertNull(t.getFirstSelected());
            assertEquals(List.of(), t.getSelectedItems());

            // Indices are given in reverse order, yet the first selected is a and the list is [a,
            // c], so both follow table order, not selection order.
            t.getTable().select(new int[]{2, 0});
            assertSame(a, t.getFirstSelected());
            assertEquals(List.of(a, c), t.getSelectedItems());

            // Deleting the selected a takes it out of the items and the widget and leaves only c
            // selected.
            t.deleteItem(a);
            assertEquals(List.of(b, c), t.getItems());
            assertEquals("b", t.getTable().getItem(0).getText(0));
            assertEquals(List.of(c), t.getSelectedItems());
            assertSame(c, t.getFirstSelected());

            // Redrawn rows keep the selection on the same row objects.
            t.redrawItems(List.of(c, b));
            // After redrawing in the order [c, b], c is at index 0 and is still the selected row.
            assertEquals(0, t.getTable().getSelectionIndex());
            assertEquals(List.of(c), t.getSelectedItems());

            t.selectNone();
            assertNull(t.getFirstSelected());
            assertEquals(List.of(), t.getSelectedItems());
        } finally {
            // Disposing in finally frees the shell even when an assertion fails.
            shell.dispose();
        }
    }
}
