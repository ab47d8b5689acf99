/*
 * Sets up one table column per AnnotationColumn and works out each cell's text from an Annotation.
 * Positions are formatted through Util.timeString, and the note text is flattened to one line. The
 * text column takes the spare width.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Annotation;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.util.Util;

/**
 * Table of a book's annotations. The ids and modification times are kept hidden.
 */
public class AnnotationTable extends EnumTable<Annotation, AnnotationColumn> {

    public AnnotationTable(Composite parent) {
        super(parent, AnnotationColumn.values());
        initColumns();
        setPackMode(PackMode.packAways);
        // The text column absorbs any extra width as the table is resized.
        grabExcessWidthColumnIndex = AnnotationColumn.text.ordinal();
    }

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, AnnotationColumn c) {
        i.displayName = c.displayName();
        i.id = c.name();
        // Hidden columns still get a width, which they use when made visible.
        switch (c) {
            case text:
                i.width = 300;
                i.visible = true;
                break;
            case annotationId:
            case lastModificationTime:
                i.width = 100;
                i.visible = false;
                break;
            default:
                i.width = 100;
                i.visible = true;
                break;
        }
        return i;
    }

    @Override
    public String getColumnDisplayable(AnnotationColumn column, Annotation a) {
        switch (column) {
            case date:
                return a.date;
            case startPosition:
                return Util.instance.timeString(a.startPosition, true, true);
            case type:
                return a.type;
            case text:
                // One line per row; the view shows the full text below the table.
                return a.text.replace('\n', ' ');
            case creationTime:
                return a.creationTime;
            case endPosition:
                return Util.instance.timeString(a.endPosition, true, true);
            case lastModificationTime:
                return a.lastModificationTime;
            case annotationId:
                return a.annotationId;
        }
        // Any column without a case above gets an empty cell.
        return "";
    }
}
