/*
 * A single shared notifier whose bookUpdated passes the changed book to every listener that
 * getListeners returns, on the caller's thread.
 */
package org.jallavex.books;

import java.util.function.Consumer;

import org.jallavex.util.EventNotifier;

/**
 * Tells listeners that a book has changed.
 */
public class BookNotifier extends EventNotifier<Consumer<Book>> {
    private static final BookNotifier instance = new BookNotifier();

    public static BookNotifier getInstance() {
        return instance;
    }

    public void bookUpdated(Book b) {
        for (Consumer<Book> l : getListeners())
            l.accept(b);
    }
}
