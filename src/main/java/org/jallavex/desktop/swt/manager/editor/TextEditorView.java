/*
 * Binds one multi-line area to a single book element: populate copies the book's value in,
 * isChanged compares the text with it, and fetch writes the text to the dialog's copy only when
 * they differ. Until populate runs the area holds "", so isChanged reports a change whenever the
 * book's value is non-empty.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * Multi-line editor of one text element of the book, such as the summary or the notes.
 */
public class TextEditorView extends GridComposite implements ITagView {

    final Book book;
    final BookElement element;
    final StyledText text;

    public TextEditorView(Composite parent, Book b, BookElement element) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        book = b;
        this.element = element;
        text = newTextArea(true, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, "");
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 400;
        gd.widthHint = 600;
        text.setLayoutData(gd);
        GridComposite.addKeyListener(text);
    }

    @Override
    public void populate() {
        text.setText(book.get(element));
    }

    @Override
    public String isChanged() {
        // Exact string comparison, so added or removed whitespace alone counts as a change.
        if (!text.getText().equals(book.get(element)))
            return element.name();
        return "";
    }

    @Override
    public void fetch(Book updatedBook) {
        // Reuses isChanged, so an unchanged element is never set on the copy.
        if (!isChanged().isEmpty())
            updatedBook.set(element, text.getText());
    }

    @Override
    public void autoFill(Book apiBook) {
        String v = apiBook.get(element);
        // An empty API value leaves the current text in place.
        if (!v.isEmpty())
            text.setText(v);
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        // AUTO_FILL is always offered; PLAY only while the book's playable file exists.
        return c == GetInfoCmd.PLAY ? ITagView.playable(book) != null : true;
    }

    /**
     * Plays the book from its start.
     */
    @Override
    public void play() {
        ITagView.playFromStart(book);
    }
}
