/*
 * Builds an in-memory tree of FileEntry nodes for one FileRoot and gives each directory in it a
 * DirectoryType. The constructor works in a fixed order. First, scanDirectory lists the disk
 * recursively and fills both the parent-child links and the flat set all. Next comes
 * root.scanned(), and then account assigns each directory its type. That step must follow the
 * scan, because a directory's type is chosen from its children. Dev builds then validate every
 * entry against the disk. The other methods query the finished tree or set by kind or extension.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;

public class DirectoryEntries {

    private static final Log log = LogFactory.getLog(DirectoryEntries.class);
    final FileRoot root;
    /**
     * Flat set of every entry accepted during the scan, held alongside the tree. Membership uses
     * FileEntry.equals, which compares absolute paths, so a second entry for the same path is
     * rejected.
     */
    private final HashSet<FileEntry> all = new HashSet<FileEntry>();
    /**
     * When false, only the root's direct children are listed. Subdirectories still become entries,
     * but they get no children.
     */
    final boolean enableSubdirectories;
    /**
     * When non-null, this type is used for every directory except the root and directories under a
     * podcasts root, with no look at contents.
     */
    final DirectoryType directoryTypeHint;

    /**
     * Wraps a plain directory in a FileRoot of kind BOOKS.
     */
    private DirectoryEntries(File d, boolean allowSubdirectories, DirectoryType directoryTypeHint, IProgressTask task) {
        this(new FileRoot(d, FileRootKind.BOOKS), allowSubdirectories, directoryTypeHint, task);


    }




    /**
     * All work happens here, so a new instance is always fully scanned and classified. The task
     * only receives progress text.
     */
    public DirectoryEntries(FileRoot d, boolean allowSubdirectories, DirectoryType directoryTypeHint, IProgressTask task) {
        root = d;
        task.setTask("Scanning " + d);
        enableSubdirectories = allowSubdirectories;
        this.directoryTypeHint = directoryTypeHint;

        scanDirectory(root, task);

        root.scanned();

        task.setSubTask("accounting");

        account(root, task);

        // FileEntry.validate re-lists each directory from disk, so this pass is slow. It collects
        // every non-empty message into one log entry.
        if (Version.isDev) {
            String errs = "";
            // validate everything.
            for (FileEntry fe : all) {
                String e = fe.validate();
                if (!e.isEmpty()) errs = errs + e + "\n";
            }
            if (!errs.isEmpty()) log.error("Errors in directory entries:\n" + errs);
        }
    }


    /**
     * The checks run in priority order. The root is subdirectory. A directory under a podcasts
     * root is podcast. A non-null hint wins next. Then a child whose name starts with "." plus a
     * type name decides it, so ".audiobook" gives audiobook, and the first such child found
     * returns at once. Otherwise any audio child gives audiobook, and anything else, including an
     * empty directory, gives subdirectory. The result for a directory is never unknown, which is
     * only an intermediate value.
     */
    DirectoryType determineDirectoryType(FileEntry e) {
        DirectoryType typ = null;
        assert (e.isDir());

        if (e.isDebug()) System.currentTimeMillis();
        if (e.isDir()) {
            if (e.getParentEntry() == null) {
                // The root directory is treated as a subdirectory.
                return DirectoryType.subdirectory;
            }


            FileRootKind rootKind = e.getFileRootKind();
            if (rootKind == FileRootKind.PODCASTS) return DirectoryType.podcast;
            if (directoryTypeHint != null) return directoryTypeHint;

            if (e.getChildren().size() > 0) {
                typ = DirectoryType.unknown;
                HashSet<Kind> kindSet = new HashSet<Kind>();
                for (FileEntry c : e.getChildren()) {

                    // a marker file named after a directory type decides the type
                    for (DirectoryType d : DirectoryType.values()) {
                        if (c.getName().startsWith("." + d.name())) {
                            return d;
                        }
                    }
                    kindSet.add(c.kind);
                }
                // Example: children "ch1.mp3" and "cover.jpg" give the kinds {audio, image}, which
                // makes the directory an audiobook. Children "notes.txt" and "Vol1/" give
                // subdirectory.
                if (kindSet.contains(Kind.audio)) typ = DirectoryType.audiobook;
                else typ = DirectoryType.subdirectory;
            } else {
                // empty directory

                typ = DirectoryType.subdirectory;

            }
        }


        if (typ == DirectoryType.unknown) {

        }

        return typ;
    }

    public FileEntry getRoot() {
        return root;
    }

    /**
     * Scans a fixed path with subdirectories enabled and no type hint, then prints the tree. It
     * throws if the path is not a directory.
     */
    public static void main(String args[]) throws Exception {
        File test = new File("D:\\lib_new\\books");
        if (!test.isDirectory()) {
            throw new Exception("fnf " + test.getAbsolutePath());
        }
        DirectoryEntries d = new DirectoryEntries(test, true, null, new NullProgressTask());


        d.inspect();
    }

    /**
     * Returns the live field, not a copy, so changes made by the caller alter this object's set.
     */
    public Set<FileEntry> getAll() {
        return all;
    }

    /**
     * Pre-order, depth-first walk that stores a computed type on each directory. Files are only
     * checked by assertion to have no type, and the walk recurses only into directory children.
     */
    private void account(FileEntry entry, IProgressTask task) {

        if (entry.isDir()) {
            task.setSubTask("Accounting " + entry);

            DirectoryType dt = determineDirectoryType(entry);

            entry.setDirectoryType(dt);

        } else {
            assert (entry.getDirectoryType() == null);
        }
        for (FileEntry e : entry.getChildren()) {
            if (e.isDir())
                account(e, task);
        }

    }

    /**
     * A null result from listFiles (the path is not a directory, or an I/O error occurred) is
     * logged and leaves parent with no children. Each listed file is classified through
     * ExtensionMap, wrapped, added to both all and parent, and descended into if it is a directory
     * and subdirectories are enabled.
     */
    private void scanDirectory(FileEntry parent, IProgressTask task) {
        assert (parent.isDir());
        assert (ExtensionMap.instance != null);
        task.setSubTask("Scanning " + parent);

        if (parent != null && parent.isDir()) {


            File files[] = parent.listFiles();
            if (files == null) {
                log.warn("Unable to get files from directory: " + parent.getAbsolutePath() + "  Check case? exists=" + parent.exists());
                return; // something weird from OS we don't understand.
            }
            int count = 0;
            for (File f : files) {

                Kind kind = ExtensionMap.instance.determineKind(f);
                FileType fileType = ExtensionMap.instance.determineFileType(f);
                FileEntry e = new FileEntry(f, parent, kind, fileType);
                // A duplicate path is skipped entirely. It is not counted, linked or recursed
                // into, so the set and the tree stay in step.
                if (all.contains(e)) {
                    log.warn("Duplicate file entry: " + e);
                } else {
                    count++;
                    // Progress is reported on every 100th accepted entry, for example "200/350
                    // /lib/books/x.m4b". The total is the raw listing length, including any
                    // duplicates.
                    if (count % 100 == 0) task.setSubTask(count + "/" + files.length + " " + e);

                    all.add(e);
                    parent.addChild(e);

                    if (e.getName().contains("An Immense World")) {
                        System.currentTimeMillis();
                    }

                    if (e.isDir() && enableSubdirectories) {
                        scanDirectory(e, task);
                    }
                }
            }


        } else {
            log.warn("Error with input to scanDirectory. " + parent);
            assert (false);
        }

    }


    /**
     * Alternative to scanDirectory built on Files.walkFileTree. visitFile handles regular files,
     * and preVisitDirectory handles subdirectories, descending into them only when
     * enableSubdirectories is set. A duplicate directory skips its whole subtree. An IOException
     * is logged and ends the walk.
     */
    private void walkDirectory(FileEntry parent, IProgressTask task) {
        assert (parent.isDir());

        task.setSubTask("Scanning " + parent);


        if (parent != null && parent.isDir()) {

            try {
                Path startPath = parent.toPath();
                Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {
                    int count = 0;

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

                        Kind kind = ExtensionMap.instance.determineKind(file.toFile());
                        FileType fileType = ExtensionMap.instance.determineFileType(file.toFile());
                        FileEntry e = new FileEntry(file.toFile(), parent, kind, fileType);
                        if (all.contains(e)) {
                            log.warn("Duplicate file entry: " + e);
                            return FileVisitResult.CONTINUE;
                        }
                        // The check happens before the increment, so progress is shown at counts
                        // 0, 100, 200 and so on.
                        if (count % 100 == 0) task.setSubTask(count + " " + e);
                        count++;

                        all.add(e);
                        parent.addChild(e);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

                        // called when starting a subdirectory
                        if (dir.equals(startPath)) return FileVisitResult.CONTINUE;
                        Kind kind = ExtensionMap.instance.determineKind(dir.toFile());
                        FileType dirType = ExtensionMap.instance.determineFileType(dir.toFile());
                        FileEntry e = new FileEntry(dir.toFile(), parent, kind, dirType);
                        if (all.contains(e)) {
                            log.warn("Duplicate file entry: " + e);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        all.add(e);
                        parent.addChild(e);

                        if (e.isDir() && enableSubdirectories) {
                            return FileVisitResult.CONTINUE;

                        }
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                });
            } catch (IOException e) {
                log.warn("Unable to get files from directory: " + parent.getAbsolutePath() + "  Check case? exists=" + parent.exists());
                return; // something weird from OS we don't understand.
            }

        } else {
            log.warn("Error with input to scanDirectory. " + parent);
            assert (false);
        }

    }


    public void inspect() {
        System.out.println("Inspecting: " + root.getAbsolutePath());

        InspectEntries.inspect(root, true, 0);
    }

    /**
     * Counts the entries of kind k in list and in all descendant lists. Directories themselves
     * count when k is dir. Example: [a.mp3, d/] where d holds [b.mp3] gives 2 for audio and 1 for
     * dir.
     */
    int getCount(Kind k, Collection<FileEntry> list) {
        int c = 0;
        for (FileEntry e : list) {
            if (e.getKind() == k) c++;
            if (e.isDir()) c += getCount(k, e.getChildren());
        }
        return c;
    }

    /**
     * Starts from the root's children, so the root entry itself is never counted.
     */
    public int getCount(Kind k) {
        return getCount(k, getRoot().getChildren());
    }

    /**
     * Compares the lower-cased name against s exactly as given, so s must be lower case and start
     * with a dot. A query for ".MP3" matches nothing.
     */
    public List<FileEntry> getByExtension(String s) {
        assert (s.startsWith("."));
        List<FileEntry> c = new ArrayList<FileEntry>();
        for (FileEntry e : all) {
            if (e.getName().toLowerCase().endsWith(s)) c.add(e);
        }
        return c;
    }

    /**
     * Gathers the distinct extensions of Kind.other entries and returns them in Set.toString form,
     * for example "[.pdf, .nfo]", in HashSet order. A name without a dot contributes "".
     */
    public String unknownTypes() {
        HashSet<String> ext = new HashSet<>();

        for (FileEntry e : all) {
            if (e.getKind() == Kind.other) {
                ext.add(e.getExtensionWithDot());
            }
        }
        return ext.toString();
    }

}
