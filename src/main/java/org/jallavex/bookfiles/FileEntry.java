/*
 * A File subclass, holding an absolute path, that forms one node of a scanned tree. Each node has
 * a parent link (null only at the root) plus a kind and file type fixed at construction. A
 * directory also has a sorted child list and a directory type that can change later. Navigation
 * helpers walk parent links to compute depth, ancestors, the root and paths relative to it. Dev
 * builds check each directory's child count against a fresh disk listing. Equality compares
 * absolute paths against any File, which is what lets DirectoryEntries and FileSetArray detect
 * duplicates.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.util.Platform;

/**
 * FileEntry: represents a file or directory in a scanned tree, with its parent, its kind and file type,
 * and for directories its children.
 */

public class FileEntry extends File {

    private static final Log log = LogFactory.getLog(FileEntry.class);


    public boolean isDebug() {
        if (Version.isProd) return false;
        return getName().equals("Morbid");
    }



    /**
     * Null only for a root. In non-production builds, a null parent on anything but a FileRoot is
     * logged as an error.
     */
    final FileEntry parent;
    /**
     * Non-null exactly when kind is dir.
     */
    private final SortedFileEntryList children;
    private DirectoryType directoryType = null;
    final Kind kind;
    final FileType typ;

    /**
     * The path passed to File is already absolute. kind must be set before children, because isDir
     * reads it. For a non-root directory, getFileRootKind walks up to the root, so the parent
     * chain must already end in a FileRoot. A directory starts as podcast under a podcasts root
     * and as subdirectory otherwise, and DirectoryEntries.account replaces that value later.
     */
    public FileEntry(File file, FileEntry parent, Kind k, FileType typ) {
        super(file.getAbsolutePath());


        this.parent = parent;

        kind = k;
        this.typ = typ;

        if (!Version.isProd) {
            if (parent == null) {

                if (!this.getClass().equals(FileRoot.class)) {

                    log.error("Not file root class:" + file, new Exception("stacktrace"));
                    assert (false);

                }

            } else {
                boolean ok = (file.getAbsolutePath()).startsWith(parent.getAbsolutePath());
                if (!ok) {
                    log.warn("Expected file " + file.getAbsolutePath() + " to start with " + parent.getAbsolutePath());
                }
            }
        }


        children = isDir() ? new SortedFileEntryList() : null;
        if (isDir()) {
            if (isRoot() || getFileRootKind() != FileRootKind.PODCASTS) setDirectoryType(DirectoryType.subdirectory);
            else setDirectoryType(DirectoryType.podcast);
            if (!Version.isProd) {
                FileType ft = FileTypeUtils.getFileType(this);
                if (isDir() && ft != null) {
                    log.error("Expected directory for " + this + " but it is a " + ft);
                }
            }

            assert children != null;
        }
    }

    /**
     * Classifies file through ExtensionMap before delegating. The check that file is not its own
     * parent runs only after the entry has been built.
     */
    public FileEntry(File file, FileEntry parent) {
        this(file, parent, ExtensionMap.instance.determineKind(file), ExtensionMap.instance.determineFileType(file));
        if (file.equals(parent)) {
            log.error("Illegal parent:");
            log.error(parent.getAbsolutePath() + " and " + file.getAbsolutePath());
        }
        assert (!file.equals(parent));

        if (Version.isDev && parent != null) {

        }
    }

    /**
     * Counts the ancestors: 0 for a root, 1 for one of its direct children.
     */
    public int depth() {
        int d = 0;
        FileEntry f = this;
        while (f.parent != null) {
            d++;
            f = f.parent;
        }
        assert (d == getParents().size());
        return d;

    }

    /**
     * Ordered nearest first: parent, grandparent, and so on up to the root.
     */
    public List<FileEntry> getParents() {
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();


        FileEntry f = this;
        while (f.parent != null) {
            list.add(f.parent);
            f = f.parent;
        }
        return list;
    }

    public boolean isDir() {
        return kind == Kind.dir;
    }

    /**
     * Appends the type and child count only for non-empty directories. For a file, directoryType
     * is null, so children is never read. Example: "/lib/Book (Audiobook Directory w/ 3 files)".
     */
    @Override
    public String toString() {

        String out = getAbsolutePath();
        if (directoryType != null && children.size() > 0)
            out += " (" + directoryType.displayName() + " w/ " + children.size() + " files)";
        return out;
    }

    public boolean isAudio() {
        return kind == Kind.audio;
    }

    public boolean isOther() {
        return kind == Kind.other;
    }

    public boolean isImage() {
        return kind == Kind.image;
    }

    /**
     * Follows parent links to the topmost entry and returns it as the FileRoot.
     */
    public FileRoot getRoot() {
        FileEntry f;

        f = this;
        while (f.parent != null) {
            f = f.parent;
        }
        if (!(f instanceof FileRoot)) {

            FileEntry p = f.getParentEntry();
            Class pc = p.getClass();

            log.error("file root not correct! " + inspect() + " pe=" + p.inspect() + " pc=" + pc);

            f = this;
            while (f.parent != null) {
                f = f.parent;
                if (f instanceof FileRoot) {
                    return (FileRoot) f;
                }
            }
        }

        return (FileRoot) f;
    }

    /**
     * Returns child's path below root, using '/' separators on Windows. The result is "" when the
     * paths are equal and null when root is not a textual prefix. The +1 skips the separator: root
     * /lib and child /lib/a/b.m4b give "a/b.m4b". A root that already ends with it, such as /, has
     * nothing more to skip.
     */
    public static String relativePath(File root, File child) {
        String p = root.getAbsolutePath();
        String f = child.getAbsolutePath();
        if (!f.startsWith(p)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }
        if (f.equals(p)) return "";

        String s = f.substring(p.endsWith(File.separator) ? p.length() : p.length() + 1);
        assert (!s.startsWith("/"));
        if (Platform.isWindows()) {
            s = s.replace('\\','/');
        }

        return s;
    }



    // this is a valid filesystem.URI, not an jallavex one.
    public static String relativeURI(File root, File child) {
        // File.toURI adds a trailing "/" for an existing directory, so the prefix strips cleanly.
        // The result keeps URI escaping: root file:/lib/ and child file:/lib/My%20Book/a.m4b give
        // "My%20Book/a.m4b".
        String p = root.toURI().toString();
        String f = child.toURI().toString();
        if (!f.startsWith(p)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }
        String s = f.substring(p.length());
        assert (!s.startsWith("/"));
        return s;
    }

    /**
     * The result is relative to this entry's own tree root.
     */
    public String relativePath() {
        return relativePath(getRoot(), this);
    }

    public File getFile() {
        return this;
    }


    public FileEntry getParentEntry() {
        return parent;
    }

    /**
     * Calls validate on every access, which in dev builds re-lists the directory from disk.
     * Returns null for a file.
     */
    public SortedFileEntryList getChildren() {
        validate();
        assert (children != null || !isDir());
        return children;
    }

    public DirectoryType getDirectoryType() {
        return directoryType;
    }


    public Kind getKind() {
        return kind;
    }

    public FileType getFileType() {
        return typ;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * On a non-directory, this logs an error but still stores the value.
     */
    public void setDirectoryType(DirectoryType dt) {
        if (!isDir()) {
            log.error("Expected directory for " + this + " setting dt to " + dt);
        }

        directoryType = dt;
    }


    /**
     * e must already name this entry as its parent. The list type decides the order of children.
     */
    public void addChild(FileEntry e) {
        assert (isDir());


        assert e != null;
        assert e.getParentEntry().equals(this);

        children.add(e);
    }

    /**
     * Checks only in dev builds, and otherwise returns "". It compares the current disk listing's
     * length with the number of children, so skipped duplicates or files changed since the scan
     * show up here. Any message is also logged.
     */
    public String validate() {
        String err = "";
        if (Version.isDev) {
            if (isDir()) {


                if (children == null) {
                    err += "children is null";
                }
                File files[] = listFiles(); // this is slow. used to check stuff.
                if(files != null) {
                    if (files.length != children.size()) {
                        err += "files.length " + files.length + " not equal to children.size() " + children.size();
                    }
                } else {
                    err += "files is null";
                }
            }
        }
        if (!err.isEmpty()) {
            log.error("validate error for " + this + ":" + err);
        }
        return err;
    }

    public String inspect() {

        String out = getAbsolutePath();
        out += " kind=" + kind;
        out += " typ=" + typ;
        out += " exists=" + exists();

        out += " isDir=" + isDir();


        if (directoryType != null) {
            out += " (" + directoryType.displayName() + " w/ " + children.size() + " files)";
        }

        return out;

    }

    public boolean isConverted() {
        return FileTypeUtils.isOutputFormat(typ);
    }

    /**
     * Takes the text from the last dot and keeps its case: "a.tar.GZ" gives ".GZ". A name without
     * a dot gives "".
     */
    public String getExtensionWithDot() {
        int i = getName().lastIndexOf('.');
        if (i < 0) return "";
        return getName().substring(i);
    }

    /**
     * Walks to the root on every call.
     */
    public FileRootKind getFileRootKind() {
        return getRoot().getFileRootKind();
    }

    /**
     * A plain File with the same absolute path counts as equal here. Hash-based sets then use
     * File.hashCode of the stored path.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (o instanceof File) {
            File f = (File) o;
            return getAbsolutePath().equals(f.getAbsolutePath());
        }
        return super.equals(o);
    }
}
