package org.jallavex.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryEntries;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.progress.IProgressTask;

/**
 * The file cache of a library: the scanned trees of its FileDestination roots, and the files that
 * belong to each book.
 */
public class BookFiles {
    private static final Log log = LogFactory.getLog(BookFiles.class);
    final FileDestination destination;
    final boolean enableSubdirectories;
    private List<DirectoryEntries> scans = new ArrayList<>();

    public BookFiles(FileDestination destination, boolean enableSubdirectories) {
        this.destination = destination;
        this.enableSubdirectories = enableSubdirectories;
    }

    /**
     * Scans every root again. Each scan gets fresh roots, because a scan adds children to its root.
     */
    public void updateFileCache(IProgressTask task, String reason) {
        log.info("Updating file cache: " + reason);
        List<FileRoot> roots = new ArrayList<>(destination.getRoots());
        roots.sort(Comparator.naturalOrder());
        List<DirectoryEntries> out = new ArrayList<>();
        for (FileRoot r : roots) {
            FileRoot root = new FileRoot(r, r.getFileRootKind());
            root.isLegacy = r.isLegacy;
            out.add(new DirectoryEntries(root, enableSubdirectories, null, task));
        }
        synchronized (this) {
            scans = out;
        }
    }

    /**
     * Forgets a deleted file until the next updateFileCache.
     */
    public void fileDeleted(FileEntry f) {
        f.getRoot().forget(f);
    }

    private synchronized List<FileRoot> roots() {
        List<FileRoot> out = new ArrayList<>();
        for (DirectoryEntries d : scans)
            out.add((FileRoot) d.getRoot());
        return out;
    }

    /**
     * The book's filename with '/' separators. A directory book's key ends with '/'.
     */
    static String key(Book b) {
        String k = b.getFilename().replace('\\', '/');
        if (b.getDirectoryType() != null && !k.endsWith("/"))
            k += "/";
        return k;
    }

    /**
     * The book's directory in the first root that has it, or null for a book that is not
     * directory based.
     */
    public FileEntry getDirectory(Book b) {
        String k = key(b);
        if (!k.endsWith("/"))
            return null;
        for (FileRoot r : roots()) {
            FileEntry e = r.find(k).getFirst();
            if (e != null)
                return e;
        }
        return null;
    }

    /**
     * The files on disk that answer to the book's filename in every root; for a directory book,
     * the files in its directories, which are also those FileDestination names after the last
     * part of its path ("author/Book/" gives "Book/").
     */
    public SortedFileEntryList getMediaFiles(Book b) {
        SortedFileEntryList out = new SortedFileEntryList();
        String k = key(b);
        if (k.isEmpty() || k.equals("/"))
            return out;
        List<String> keys = new ArrayList<>(List.of(k));
        int i = k.lastIndexOf('/', k.length() - 2);
        if (k.endsWith("/") && i >= 0)
            keys.add(k.substring(i + 1));
        for (FileRoot r : roots()) {
            for (String key : keys) {
                for (FileEntry e : r.find(key)) {
                    if (!e.isDir())
                        out.add(e);
                    else {
                        for (FileEntry c : e.getChildren()) {
                            if (!c.isDir())
                                out.add(c);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * The directories the scan typed as audiobook directories that none of the books holds, in
     * path order. A book holds a directory when its filename names it or when one of the
     * directory's files is among the book's files.
     */
    public List<FileEntry> getNewAudiobookDirectories(Collection<Book> books) {
        HashSet<String> keys = new HashSet<>();
        HashSet<FileEntry> held = new HashSet<>();
        for (Book b : books) {
            keys.add(key(b));
            held.addAll(getMediaFiles(b));
        }
        List<DirectoryEntries> list;
        synchronized (this) {
            list = scans;
        }
        SortedFileEntryList out = new SortedFileEntryList();
        for (DirectoryEntries d : list) {
            for (FileEntry e : d.getAll()) {
                if (e.isDir() && e.getDirectoryType() == DirectoryType.audiobook && !keys.contains(FileRoot.nameKey(e))
                        && e.getChildren().stream().noneMatch(held::contains))
                    out.add(e);
            }
        }
        return new ArrayList<>(out);
    }
}
