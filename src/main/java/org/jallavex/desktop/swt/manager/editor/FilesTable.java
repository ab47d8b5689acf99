/*
 * Shows one FileEntry per row in five columns. The path column takes the spare width, and each
 * cell's text is worked out from the entry whenever it is asked for.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;

/**
 * Table of a book's folder and files.
 */
public class FilesTable extends EnumTable<FileEntry, FilesTable.FileColumn> {

    enum FileColumn {
        name, type, size, modified, path
    }

    public FilesTable(Composite parent) {
        super(parent, FileColumn.values());
        initColumns();
        setPackMode(PackMode.packAways);
        grabExcessWidthColumnIndex = FileColumn.path.ordinal();
    }

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, FileColumn c) {
        // The header is the constant's name with a capital first letter, for example "modified"
        // becomes "Modified".
        i.displayName = c.name().substring(0, 1).toUpperCase() + c.name().substring(1);
        i.id = c.name();
        i.visible = true;
        // Name and path are 250 wide; type, size and modified are 80.
        i.width = c == FileColumn.name || c == FileColumn.path ? 250 : 80;
        return i;
    }

    @Override
    public String getColumnDisplayable(FileColumn column, FileEntry f) {
        switch (column) {
            case name:
                return f.getName();
            case type:
                // Directories and unknown extensions have no file type; their kind is shown.
                return f.getFileType() != null ? f.getFileType().name() : String.valueOf(f.getKind());
            case size:
                // Directories show no size. byteCountToDisplaySize rounds down to whole units, so
                // 1536 bytes shows "1 KB".
                return f.isDir() ? "" : FileUtils.byteCountToDisplaySize(f.length());
            case modified:
                // A missing file shows no date; an existing one shows a medium date with a short
                // time.
                return f.exists() ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(f.lastModified())) : "";
            case path:
                // Shows the containing folder, not the full file path.
                return f.getParent();
        }
        return "";
    }
}
