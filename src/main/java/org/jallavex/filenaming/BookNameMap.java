package org.jallavex.filenaming;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;

/**
 * The files generated for books by a naming strategy; one file belongs to one book. Audible's
 * instance runs the file naming test.
 */
public class BookNameMap {
    private static final Log log = LogFactory.getLog(BookNameMap.class);
    private final HashMap<File, Book> files = new HashMap<>();

    /**
     * Records the file made for the book. Throws when the file already belongs to another book.
     */
    public void add(Book b, File f) throws IOException {
        Book other = files.putIfAbsent(f.getAbsoluteFile(), b);
        if (other != null && other != b)
            throw new IOException("Both " + other.getFilename() + " and " + b.getFilename() + " map to " + f.getAbsolutePath());
    }

    /**
     * Writes the placeholder files of every sample strategy for the books and returns one report
     * line per strategy.
     */
    public String testFileNaming(List<Book> books) throws Exception {
        StringBuilder out = new StringBuilder();
        for (SampleStrategy s : SampleStrategy.values()) {
            try {
                out.append(TestBookFileNames.testOne(s, books));
            } catch (IOException e) {
                log.error("File naming test " + s + " failed", e);
                out.append(s.name()).append(" failed: ").append(e.getMessage());
            }
            out.append("\n");
        }
        return out.toString();
    }
}
