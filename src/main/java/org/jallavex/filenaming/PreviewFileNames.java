/*
 * Runs a naming strategy over a list of books and collects two reports: one "filename -> path"
 * line per book, and a newline-separated list of errors. An invalid template is the only error,
 * and no book is tried.
 */
package org.jallavex.filenaming;

import java.util.HashMap;
import java.util.List;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;

/**
 * The paths a naming strategy gives the books of the library, with the errors found: an invalid
 * template, or two books on one path.
 */
public class PreviewFileNames {
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder error = new StringBuilder();

    public PreviewFileNames(BookFileNameStrategy s, List<Book> books) {
        String err = s.verify();
        if (!err.isEmpty()) {
            error.append(err);
            return;
        }
        HashMap<String, Book> paths = new HashMap<>();
        for (Book b : books) {
            try {
                // M4B is the sample file type, so {ext} shows as "m4b".
                String path = s.getFilePath(b, false, FileType.M4B);
                // Paths are compared in lower case, so two books whose paths differ only in case
                // are reported as duplicates. Both still get an output line.
                Book other = paths.put(path.toLowerCase(), b);
                if (other != null)
                    addError("Duplicate path " + path + " for " + other.getFilename() + " and " + b.getFilename());
                out.append(b.getFilename()).append(" -> ").append(path).append("\n");
            } catch (Exception e) {
                addError(b.getFilename() + ": " + e.getMessage());
            }
        }
    }

    private void addError(String s) {
        if (error.length() > 0)
            error.append("\n");
        error.append(s);
    }

    public String getError() {
        return error.toString();
    }

    public String getOut() {
        return out.toString();
    }
}
