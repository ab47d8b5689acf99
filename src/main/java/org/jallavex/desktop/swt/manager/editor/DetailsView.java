package org.jallavex.desktop.swt.manager.editor;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * Read-only details tab: every element the book has (summary and notes have their own tabs) and
 * the state of its files.
 */
public class DetailsView extends GridComposite implements ITagView {

    final Book book;
    final Map<BookElement, Label> values = new EnumMap<>(BookElement.class);
    final Label state;

    public DetailsView(Composite parent, Book b) {
        super(parent, SWT.NONE, 2, false, GridData.FILL_BOTH);
        book = b;
        for (BookElement e : BookElement.values()) {
            if (e == BookElement.summary || e == BookElement.notes || !book.has(e)) continue;
            values.put(e, newLabelPair(TagEditorView.label(e)));
        }
        state = newLabelPair("State");
        // Filled now, so the scrolled tab is sized to the values.
        populate();
    }

    @Override
    public void populate() {
        for (Map.Entry<BookElement, Label> v : values.entrySet())
            v.getValue().setText(StringUtils.abbreviate(book.get(v.getKey()), 100));
        state.setText(Audible.instance.getBookState(book).toString());
    }

    @Override
    public String isChanged() {
        return "";
    }

    /**
     * Read only: nothing to write back.
     */
    @Override
    public void fetch(Book updatedBook) {
    }

    /**
     * Read only: the details always show the library's book.
     */
    @Override
    public void autoFill(Book apiBook) {
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        return c == GetInfoCmd.PLAY ? ITagView.playable(book) != null : false;
    }

    /**
     * Plays the book from its start.
     */
    @Override
    public void play() {
        ITagView.playFromStart(book);
    }
}
