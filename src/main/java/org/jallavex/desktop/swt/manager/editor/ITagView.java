package org.jallavex.desktop.swt.manager.editor;

import java.io.File;

import org.eclipse.swt.widgets.Control;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.AudibleGUI;

/**
 * One tab of the book info dialog. Implementations are Controls; they reach the dialog through
 * getParent().getData().
 */
public interface ITagView {

    /**
     * Fills the widgets from the book.
     */
    void populate();

    /**
     * A non-empty string names what was modified; "" means unchanged.
     */
    String isChanged();

    /**
     * Writes the edits into the dialog's copy of the book.
     */
    void fetch(Book updatedBook);

    /**
     * Fills the widgets from the book read from the API, without writing any book.
     */
    void autoFill(Book apiBook);

    boolean enabled(GetInfoCmd c);

    void play();

    /**
     * Tells the dialog, which the view reaches through getParent().getData(), to re-evaluate its
     * buttons.
     */
    default void refreshButtons() {
        if (((Control) this).getParent().getData() instanceof GetInfoDialog d)
            d.refreshButtons();
    }

    /**
     * The book's playable file when it exists, else null.
     */
    static File playable(Book b) {
        File f = Audible.instance.getPlayableFile(b);
        return f != null && f.exists() ? f : null;
    }

    /**
     * Plays the book's playable file from its start, when it exists.
     */
    static void playFromStart(Book b) {
        File f = playable(b);
        if (f != null)
            AudibleGUI.instance.play(b, f, 0);
    }

    /**
     * Called when the tab becomes the selected one.
     */
    default void activate() {
    }
}
