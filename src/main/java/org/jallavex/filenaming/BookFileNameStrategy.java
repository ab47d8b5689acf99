package org.jallavex.filenaming;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.library.LibraryRecord;

/**
 * Builds a book's file path from the books and podcasts templates of a library record. An empty
 * template means the default one. {title_unique} adds the book's id when another book already got
 * the same path from this strategy.
 */
public class BookFileNameStrategy {
    final LibraryRecord record;
    final PathParser books;
    final PathParser podcasts;
    /**
     * Paths handed out so far, lower case, to the book that got each.
     */
    private final HashMap<String, Book> used = new HashMap<>();

    public BookFileNameStrategy(LibraryRecord r) {
        record = r;
        String b = r.getBooksPath();
        String p = r.podcasts_path;
        books = new PathParser(b.isEmpty() ? SampleStrategies.instance.defaultBooksPath() : b);
        podcasts = new PathParser(p.isEmpty() ? SampleStrategies.instance.defaultPodcastPath() : p);
    }

    /**
     * Returns "" when both templates are valid, otherwise what is wrong.
     */
    public String verify() {
        String err = "";
        String e = books.verify();
        if (e.isEmpty() && !books.input.startsWith("books/"))
            e = "Audiobook path must start with books/";
        if (!e.isEmpty())
            err += "Audiobooks: " + e;
        e = podcasts.verify();
        if (e.isEmpty() && !podcasts.input.startsWith("podcasts/"))
            e = "Podcast path must start with podcasts/";
        if (!e.isEmpty())
            err += (err.isEmpty() ? "" : "\n") + "Podcasts: " + e;
        return err;
    }

    /**
     * The path of the book's file of type t, relative to the library folder, or absolute (under
     * the library path) when absolute is set.
     */
    public String getFilePath(Book b, boolean absolute, FileType t) throws IOException {
        PathParser parser = b.isPodcast() ? podcasts : books;
        String err = verify();
        if (!err.isEmpty())
            throw new IOException(err);

        String path = parser.expand(m -> value(b, m, t, false));
        if (parser.input.contains("{title_unique}")) {
            synchronized (used) {
                Book other = used.get(path.toLowerCase());
                if (other != null && other != b)
                    path = parser.expand(m -> value(b, m, t, true));
                used.put(path.toLowerCase(), b);
            }
        }
        if (absolute)
            return new File(record.getLibrary_path(), path).getAbsolutePath();
        return path;
    }

    private static String value(Book b, String macro, FileType t, boolean unique) {
        switch (macro) {
            case "title":
            case "episode":
                return title(b);
            case "title_unique":
                return unique ? title(b) + " [" + id(b) + "]" : title(b);
            case "series_name":
            case "series":
                return b.getSeriesName();
            case "author":
                return b.getAuthor();
            case "author_first":
                return first(b.getAuthor(), "[,;&]");
            case "genre":
                return b.getGenre();
            case "genre_first":
                return first(b.getGenre(), "[,;/>]");
            case "language":
                return b.get(BookElement.language);
            case "asin":
                return b.getAsin();
            case "id":
                return id(b);
            case "ext":
                return t.getExtensionWithDot().substring(1);
        }
        throw new IllegalArgumentException("Unknown macro {" + macro + "}");
    }

    private static String first(String list, String separators) {
        return list.split(separators)[0].trim();
    }

    /**
     * The full title, else the last part of the filename, else the id.
     */
    private static String title(Book b) {
        String t = PathParser.sanitize(b.getFullTitle());
        if (t.isEmpty()) {
            String f = b.getFilename().replace('\\', '/');
            if (f.endsWith("/"))
                f = f.substring(0, f.length() - 1);
            t = PathParser.sanitize(f.substring(f.lastIndexOf('/') + 1));
        }
        return t.isEmpty() ? id(b) : t;
    }

    /**
     * The ASIN, else the product id, else the key, else a hash of the filename.
     */
    private static String id(Book b) {
        for (BookElement e : new BookElement[]{BookElement.asin, BookElement.product_id, BookElement.key}) {
            if (b.has(e))
                return b.get(e);
        }
        return Integer.toHexString(b.getFilename().hashCode());
    }
}
