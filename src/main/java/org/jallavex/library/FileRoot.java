package org.jallavex.library;

import java.io.File;
import java.util.HashMap;

import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.Kind;

/**
 * The top of a scanned tree: one of the library's top-level directories (books/, aax/, ...). Its
 * parent is null. After a scan it looks entries up by the book filename they answer to.
 */
public class FileRoot extends FileEntry {
    private final FileRootKind rootKind;
    /**
     * True for a legacy mp3/, m4b/, m4a/ or pdf/ directory.
     */
    public boolean isLegacy = false;
    private final HashMap<String, SortedFileEntryList> names = new HashMap<>();

    public FileRoot(File dir, FileRootKind kind) {
        super(dir, null, Kind.dir, null);
        rootKind = kind;
    }

    @Override
    public FileRootKind getFileRootKind() {
        return rootKind;
    }

    /**
     * Called by DirectoryEntries once the tree is built: indexes every entry below the root by
     * its name key.
     */
    public void scanned() {
        synchronized (names) {
            names.clear();
            index(this);
        }
    }

    private void index(FileEntry dir) {
        for (FileEntry e : dir.getChildren()) {
            names.computeIfAbsent(nameKey(e), k -> new SortedFileEntryList()).add(e);
            if (e.isDir())
                index(e);
        }
    }

    /**
     * The book filename an entry answers to: its path below the root without extension, or with a
     * trailing '/' for a directory. "Author/Title.m4b" gives "Author/Title", directory "Title"
     * gives "Title/".
     */
    static String nameKey(FileEntry e) {
        String rel = e.relativePath();
        return e.isDir() ? rel + "/" : FileTypeUtils.removeExtension(rel);
    }

    /**
     * The entries answering to the key; empty when none.
     */
    SortedFileEntryList find(String key) {
        synchronized (names) {
            SortedFileEntryList list = names.get(key);
            return list == null ? SortedFileEntryList.empty : list.copy();
        }
    }

    void forget(FileEntry e) {
        synchronized (names) {
            SortedFileEntryList list = names.get(nameKey(e));
            if (list != null)
                list.remove(e);
        }
    }
}
