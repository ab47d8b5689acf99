package org.jallavex.library;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.DirectoryEntries;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.DirectoryInfo;

/**
 * The library records (saved by LibraryPrefs) and the work on library folders: new, open,
 * activate, migrate, copy, move and delete. Exactly one record is current, and Audible holds it.
 */
public enum LibraryManager {
    instance;
    private static final Log log = LogFactory.getLog(LibraryManager.class);
    private Libraries libraries;
    /**
     * The file the records were loaded from; they are loaded again when the data folder changes.
     */
    private File loadedFrom;

    private synchronized Libraries libs() {
        File f = LibraryPrefs.instance.getFile();
        if (libraries == null || !f.equals(loadedFrom)) {
            loadedFrom = f;
            try {
                libraries = LibraryPrefs.instance.load();
            } catch (Exception e) {
                log.error("Unable to load library records", e);
                libraries = new Libraries();
            }
        }
        return libraries;
    }

    /**
     * The current library. The first run makes one at Library in the data folder and saves it.
     */
    public synchronized LibraryRecord getCurrent() {
        Libraries libs = libs();
        LibraryRecord r = libs.getCurrent();
        if (r == null) {
            List<LibraryRecord> all = new ArrayList<>(libs.libraries.values());
            if (all.isEmpty()) {
                File dir = new File(Directories.getDataDir(), "Library");
                if (!dir.isDirectory() && !dir.mkdirs())
                    log.warn("Unable to create " + dir);
                r = new LibraryRecord();
                r.setLibrary_path(dir.getAbsolutePath());
            } else {
                Collections.sort(all);
                r = all.get(0);
            }
            libs.setActive(r);
            try {
                libs.save();
            } catch (Exception e) {
                log.error("Unable to save library records", e);
            }
        }
        return r;
    }

    /**
     * All records, the current one first.
     */
    public List<LibraryRecord> getLibraries() {
        getCurrent();
        return libs().libraryRecords();
    }

    /**
     * Stores the edited record, when it is listed, and saves all records.
     */
    public void save(LibraryRecord r) throws Exception {
        if (libs().get(r.key()) == null)
            return;
        libs().add(r);
        libs().save();
    }

    /**
     * Makes r current, saves the records and loads r into Audible; errors are logged.
     */
    public void setLibrary(LibraryRecord r) {
        try {
            switchTo(r, new NullProgressTask());
        } catch (Exception e) {
            log.error("Unable to open library " + r, e);
        }
    }

    private void switchTo(LibraryRecord r, IProgressTask task) throws Exception {
        synchronized (this) {
            libs().setActive(r);
        }
        try {
            libs().save();
            Audible.load(r, task);
        } finally {
            if (AudibleGUI.instance != null)
                AudibleGUI.instance.libraryChanged();
        }
    }

    /**
     * Makes a new library in an empty folder, current and loaded.
     */
    public LibraryRecord newLibrary(File emptyDir) throws Exception {
        String[] list = emptyDir.list();
        if (list != null && list.length > 0)
            throw new Exception("Not an empty folder: " + emptyDir.getAbsolutePath());
        if (!emptyDir.isDirectory() && !emptyDir.mkdirs())
            throw new IOException("Unable to create " + emptyDir.getAbsolutePath());
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(emptyDir.getAbsolutePath());
        libs().add(r);
        switchTo(r, new NullProgressTask());
        return r;
    }

    /**
     * Adds the library in a folder holding books.json, current and loaded.
     */
    public LibraryRecord openLibrary(File dir) throws Exception {
        if (!new File(dir, "books.json").exists())
            throw new Exception("Not a library, no books.json in " + dir.getAbsolutePath());
        LibraryRecord r = libs().get(dir);
        if (r == null) {
            r = new LibraryRecord();
            r.setLibrary_path(dir.getAbsolutePath());
            libs().add(r);
        }
        switchTo(r, new NullProgressTask());
        return r;
    }

    private List<FileRoot> legacyRoots(LibraryRecord r) {
        List<FileRoot> out = new ArrayList<>();
        for (FileRoot root : new FileDestination(new File(r.getLibrary_path())).getRoots()) {
            if (root.isLegacy)
                out.add(root);
        }
        return out;
    }

    /**
     * True when the current library still has non-empty legacy mp3/, m4b/, m4a/ or pdf/ folders.
     */
    public boolean needsMigrate() {
        return !legacyRoots(getCurrent()).isEmpty();
    }

    /**
     * Moves the files of the legacy folders to the same place under books/, removes the emptied
     * folders and reloads the library.
     */
    public void migrate(IProgressTask task) throws Exception {
        LibraryRecord r = getCurrent();
        File books = new File(r.getLibrary_path(), FileRootKind.BOOKS.name().toLowerCase());
        for (FileRoot root : legacyRoots(r)) {
            task.setTask("Migrating " + root);
            DirectoryEntries entries = new DirectoryEntries(root, true, null, task);
            for (FileEntry e : new SortedFileEntryList(entries.getAll())) {
                if (e.isDir())
                    continue;
                task.throwCanceled();
                String rel = e.relativePath();
                task.setSubTask(rel);
                File dest = new File(books, rel);
                dest.getParentFile().mkdirs();
                Files.move(e.toPath(), dest.toPath());
            }
            deleteEmptyDirectories(root);
        }
        switchTo(r, task);
    }

    private static void deleteEmptyDirectories(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteEmptyDirectories(f);
        }
        String[] left = dir.list();
        if (left != null && left.length == 0 && !dir.delete())
            log.warn("Unable to delete " + dir);
    }

    /**
     * Deletes the listed files of a library that is not current, and its record.
     */
    public void deleteLibrary(LibraryRecord r, DirectoryInfo info) throws Exception {
        if (r.isCurrent())
            throw new Exception("The current library can't be deleted: " + r);
        List<File> files = new ArrayList<>(info.files);
        // Directories are listed before their contents.
        Collections.reverse(files);
        for (File f : files) {
            if (f.exists() && !f.delete())
                log.warn("Unable to delete " + f);
        }
        libs().remove(r);
    }

    public LibraryDetails getLibraryDetails(LibraryRecord r, IProgressTask task) {
        File dir = new File(r.getLibrary_path());
        task.setSubTask("Listing " + dir);
        DirectoryInfo info = new DirectoryInfo(dir);
        if (dir.exists())
            info.add(dir);
        return new LibraryDetails(r, info);
    }

    /**
     * The files to copy from src to dst, their total size and the free space at dst.
     */
    public CopyTasks getCopyTasks(DirectoryInfo src, DirectoryInfo dst) {
        CopyTasks t = new CopyTasks(src.dir, dst.dir);
        long total = 0;
        for (File f : src.files) {
            if (f.isFile()) {
                t.filesToCopy.add(f);
                total += f.length();
            }
        }
        t.totalString = FileUtils.byteCountToDisplaySize(total);
        t.freeString = FileUtils.byteCountToDisplaySize(dst.dir.getUsableSpace());
        return t;
    }

    /**
     * Copies every planned file to the same place under the destination.
     */
    public void doCopyTasks(CopyTasks tasks, IProgressTask task) throws Exception {
        int n = 0;
        for (File f : tasks.filesToCopy) {
            task.throwCanceled();
            String rel = FileEntry.relativePath(tasks.src, f);
            task.setSubTask(++n + "/" + tasks.filesToCopy.size() + " " + rel);
            FileUtils.copyFile(f, new File(tasks.dst, rel));
        }
    }

    /**
     * Copies the library, points its record at the destination (reloading it when current) and
     * removes the source folder.
     */
    public void moveLibrary(LibraryRecord r, CopyTasks tasks, IProgressTask task) throws Exception {
        if (tasks.dst.getAbsolutePath().startsWith(tasks.src.getAbsolutePath() + File.separator))
            throw new Exception("Can't move a library into itself: " + tasks.dst.getAbsolutePath());
        doCopyTasks(tasks, task);
        Libraries libs = libs();
        synchronized (libs.libraries) {
            libs.libraries.remove(r.key());
            r.setLibrary_path(tasks.dst.getAbsolutePath());
            libs.libraries.put(r.key(), r);
        }
        if (r.isCurrent())
            switchTo(r, task);
        else
            libs.save();
        task.setSubTask("Removing " + tasks.src);
        FileUtils.deleteDirectory(tasks.src);
    }

    /**
     * What getLibraryDetails found in a library folder.
     */
    public static class LibraryDetails {
        public final DirectoryInfo dirInfo;
        public final String libraryInfo;
        public final String librarySize;
        public final String path;
        public final String modifiedDate;
        final File booksJson;

        LibraryDetails(LibraryRecord r, DirectoryInfo info) {
            dirInfo = info;
            booksJson = r.getBooksJson();
            path = info.dir.getAbsolutePath();
            librarySize = FileUtils.byteCountToDisplaySize(info.totalSize);
            long files = info.files.stream().filter(File::isFile).count();
            libraryInfo = countBooks() + ", " + files + " files";
            File m = booksJson.exists() ? booksJson : info.dir;
            modifiedDate = m.exists() ? DateFormat.getDateTimeInstance().format(new Date(m.lastModified())) : "";
        }

        private String countBooks() {
            if (!booksJson.exists())
                return "no books.json";
            try {
                return new JSONArray(FileUtils.readFileToString(booksJson, Charsets.UTF_8)).length() + " books";
            } catch (Exception e) {
                log.warn("Unable to read " + booksJson, e);
                return "unreadable books.json";
            }
        }

        /**
         * "" for a folder holding books.json, otherwise what is missing.
         */
        public String isValidLibrary() {
            if (!dirInfo.dir.isDirectory())
                return "Library folder not found: " + path;
            if (!booksJson.exists())
                return "No books.json in " + path;
            return "";
        }

        @Override
        public String toString() {
            String out = "Path: " + path + "\nInfo: " + libraryInfo + "\nSize: " + librarySize + "\nModified: " + modifiedDate;
            String err = isValidLibrary();
            if (!err.isEmpty())
                out += "\n" + err;
            return out;
        }
    }

    /**
     * A copy plan: the files under src, to be copied to the same place under dst.
     */
    public static class CopyTasks {
        public final List<File> filesToCopy = new ArrayList<>();
        public String totalString = "";
        public String freeString = "";
        final File src;
        final File dst;

        CopyTasks(File src, File dst) {
            this.src = src;
            this.dst = dst;
        }
    }
}
