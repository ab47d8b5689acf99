package org.jallavex.convert;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.ChaptersUtils;

/**
 * Compares two versions of a book.
 */
public enum BookMerge {
    instance;

    /**
     * One line per book value that differs ("element: existing -> newer"), then the chapter
     * differences; "" when the books agree. Neither book is changed.
     */
    public String compare(Book newer, Book existing) {
        StringBuilder sb = new StringBuilder();
        for (BookElement e : BookElement.values()) {
            String n = newer.get(e);
            String o = existing.get(e);
            if (!n.equals(o))
                sb.append(e.name()).append(": ").append(o).append(" -> ").append(n).append("\n");
        }
        sb.append(ChaptersUtils.instance.compareChapters(newer.getChapters(), existing.getChapters()));
        return sb.toString();
    }
}
