package org.jallavex.desktop.swt.manager.views;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.desktop.swt.i8n.Translate;

/**
 * The main window's table of the current library's books, one column per listed element.
 */
public class BookTable extends EnumTable<Book, BookElement> {
    public static BookTable instance;

    static final BookElement[] columns = {BookElement.title, BookElement.author, BookElement.narrated_by,
            BookElement.series_name, BookElement.release_date};

    public BookTable(Composite parent) {
        super(parent, columns);
        initColumns();
        grabExcessWidthColumnIndex = 0;
        init();
        instance = this;
    }

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, BookElement c) {
        // A readable header from the element name, e.g. narrated_by gives "Narrated By".
        String[] words = c.name().split("_");
        for (int x = 0; x < words.length; x++)
            words[x] = StringUtils.capitalize(words[x]);
        i.displayName = Translate.instance.getTranslation(String.join(" ", words));
        i.id = c.name();
        i.visible = true;
        i.width = c == BookElement.title ? 350 : 150;
        return i;
    }

    @Override
    public String getColumnDisplayable(BookElement column, Book b) {
        return b.get(column);
    }

    public void setBooks(List<Book> books) {
        setItems(books);
    }

    /**
     * All books in the table's current sort order.
     */
    public List<Book> sortList() {
        return getItems();
    }
}
