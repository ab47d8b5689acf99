/*
 * Builds one Book from a directory that is marked as an audiobook directory, probing each audio
 * file on its own. process sorts the audio children, probes them, and turns each probe into a
 * temporary Book for that file. It copies onto the result only the elements on which all those
 * files agree, and the starting title is the directory name. createChapters then supplies either
 * the single file's own chapters or one chapter per file, placed end to end.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.convert.AudibleProbe;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.progress.IProgressTask;

public class DirectoryToBook {
    private static final Log log = LogFactory.getLog(DirectoryToBook.class);
    final FileEntry dir;
    final IProgressTask task;

    DirectoryToBook(FileEntry dir, IProgressTask task) {
        this.dir = dir;
        this.task = task;
    }

    final String separator = "/";


    // Create audiobook from a directory of files.
    public static Book directoryToBook(FileEntry dir, IProgressTask task) throws Exception {
        DirectoryToBook dtb = new DirectoryToBook(dir, task);
        return dtb.process();
    }

    // returns the first image in the directory, or null
    public static FileEntry getImage(FileEntry dir) {
        assert (dir.isDir());
        FileEntry image = null;
        if (dir.isDir()) {
            for (FileEntry c : dir.getChildren()) {
                if (c.isImage()) {
                    image = c;
                    break;
                }
            }
        }
        return image;
    }


    private Book process() throws Exception {


        if (!dir.isDir())
            throw new Exception("Not a directory: " + dir);
        if (dir.getDirectoryType() != DirectoryType.audiobook)
            throw new Exception("Not set as a audiobook directory: " + dir);

        Book b = new Book();

        String rel = dir.relativePath();

        b.set(BookElement.title, dir.getFile().getName());
        // The filename is the relative path plus a trailing File.separator, e.g. "Author/Book/" on
        // Unix. FileDestination.sanitizeFilename strips that separator again when the book has a
        // directory type.
        String filename = rel + File.separator;
        b.setFilename(filename);
        b.set(BookElement.directory_type, dir.getDirectoryType().name());

        SortedFileEntryList children = dir.getChildren();
        ArrayList<File> files = new ArrayList<>();
        for (FileEntry c : children) {
            if (c.isAudio())
                files.add(c);
        }

        if (files.isEmpty()) {
            throw new Exception("No audio files found in directory: " + dir);
        }
        // The files are sorted before probing; createChapters later lays out chapters in the order
        // of the returned probes.
        Collections.sort(files);

        List<AudibleProbe> probes = FFProbe.audibleProbeFiles(files, task);


        ArrayList<Book> dirBooks = new ArrayList<>();
        for (AudibleProbe p : probes) {
            Book cb = FFProbeToBook.probeToBook(p.probe, new Book());
            // The cast works because the list passed to the probe holds only FileEntry children,
            // added as File.
            FileEntry fe = (FileEntry) p.file;
            String rp = fe.relativePath();
            rp = FileTypeUtils.removeExtension(rp);
            cb.setFilename(rp);
            dirBooks.add(cb);
        }

        // find properties that match between each Book
        for (BookElement e : BookElement.values()) {
            if (e != BookElement.key && e != BookElement.filename) {
                Object v = checkForMatch(e, dirBooks);
                if (v != null)
                    b.set(e, v.toString());
            }
        }

        Chapters chapters = createChapters(probes);
        b.setChapters(chapters);

        return b;
    }

    // if single file, chapters are in a single file.
    // otherwise each probe gets a chapter
    private Chapters createChapters(List<AudibleProbe> probes) {
        long pos = 0;

        if (probes.size() == 1)
            return probes.get(0).getChapters();

        // Chapter start times add up: files of 60000 ms and 90000 ms give chapters starting at 0
        // and 60000 with those lengths. A file with zero duration makes the whole result null
        // instead of a partial list.
        Chapters chapters = new Chapters();
        for (AudibleProbe p : probes) {
            String title = p.file.getName();
            if (title.contains(".")) {
                title = title.substring(0, title.lastIndexOf("."));
            }
            long duration = FFProbeToBook.durationMilliseconds(p.probe);
            assert (duration != 0);
            if (duration == 0)
                return null;
            Chapter c = new Chapter(title, pos, duration);
            pos += duration;
            chapters.add(c);
        }
        return chapters;
    }

    /**
     * Returns the value of e that all books share, or null at the first mismatch. A null from the
     * first book leaves current null, so the next book's value is taken: null, "A", "A" gives "A",
     * while "A", null returns null through the mismatch branch.
     */
    private Object checkForMatch(BookElement e, ArrayList<Book> dirBooks) {
        Object current = null;
        for (Book b : dirBooks) {
            if (current == null) {
                current = b.getObject(e);
            } else {
                Object other = b.getObject(e);
                if (!current.equals(other)) {
                    log.info("Mismatched " + e + "  " + current + " != " + other);
                    return null;
                }
            }
        }
        return current;
    }
}
