package org.jallavex;

import com.google.common.base.Charsets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.BookNotifier;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.UpdateMetaData;
import org.jallavex.filenaming.BookNameMap;
import org.jallavex.library.BookFiles;
import org.jallavex.library.DirectoryToBook;
import org.jallavex.library.FileDestination;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.queues.JobQueue;

/**
 * The open library: its record, its books (books.json in the library folder), the files of each
 * book, and the job queue. Null until a library is loaded.
 */
public class Audible {
    private static final Log log = LogFactory.getLog(Audible.class);
    public static Audible instance;

    public final JobQueue queues;
    public final BookFiles bookFiles;
    public final BookNameMap fileNameMap = new BookNameMap();
    final LibraryRecord record;
    final FileDestination fileDestination;
    private final List<Book> books = new ArrayList<>();

    /**
     * What is on disk for a book.
     */
    public enum BookState {
        Converted, NotConverted, NoFiles
    }

    private Audible(LibraryRecord r, JobQueue queues) {
        record = r;
        this.queues = queues;
        fileDestination = new FileDestination(new File(r.getLibrary_path()));
        bookFiles = new BookFiles(fileDestination, r.getEnableDirectories());
    }

    /**
     * Reads books.json, scans the library's folders and adds a book for each audiobook folder
     * that no book holds yet, then makes the library the instance. The job queue carries over.
     */
    public static Audible load(LibraryRecord r, IProgressTask task) throws Exception {
        task.setTask("Loading " + r);
        Audible a = new Audible(r, instance != null ? instance.queues : new JobQueue());
        File json = r.getBooksJson();
        if (json.exists()) {
            JSONArray arr = new JSONArray(FileUtils.readFileToString(json, Charsets.UTF_8));
            for (int i = 0; i < arr.length(); i++)
                a.books.add(new Book(arr.getJSONObject(i)));
        }
        a.bookFiles.updateFileCache(task, "load " + r);

        int added = 0;
        for (FileEntry dir : a.bookFiles.getNewAudiobookDirectories(a.books)) {
            task.throwCanceled();
            try {
                a.books.add(DirectoryToBook.directoryToBook(dir, task));
                added++;
            } catch (Exception e) {
                log.error("Unable to read audiobook folder " + dir, e);
            }
        }
        log.info("Loaded " + a.books.size() + " books from " + r + ", " + added + " new");
        if (added > 0 || !json.exists())
            a.save(task);
        instance = a;
        return a;
    }

    /**
     * Writes books.json. Nothing is written in read-only mode.
     */
    public void save(IProgressTask task) throws Exception {
        if (Directories.getReadOnly())
            return;
        File json = record.getBooksJson();
        task.setSubTask("Saving " + json);
        JSONArray arr = new JSONArray();
        for (Book b : getBooks())
            arr.put(b.toJSON());
        File tmp = new File(json.getPath() + ".tmp");
        FileUtils.writeStringToFile(tmp, arr.toString(1), Charsets.UTF_8);
        Files.move(tmp.toPath(), json.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public LibraryRecord libraryRecord() {
        return record;
    }

    public List<Book> getBooks() {
        synchronized (books) {
            return new ArrayList<>(books);
        }
    }

    public FileEntry getDirectory(Book b) {
        return bookFiles.getDirectory(b);
    }

    public Collection<? extends FileEntry> getMediaFiles(Book b) {
        return bookFiles.getMediaFiles(b);
    }

    /**
     * Where FileDestination puts the book's file of type t.
     */
    public File getMediaFileDest(FileType t, Book b) {
        return fileDestination.getFileDest(t, b);
    }

    /**
     * The book's first playable (M4B, else M4A, else MP3) file, or null.
     */
    public File getPlayableFile(Book b) {
        List<FileEntry> p = bookFiles.getMediaFiles(b).getPlayable();
        return p.isEmpty() ? null : p.get(0);
    }

    /**
     * The converted file of the book, which is its playable file; null when it has none.
     */
    public File getConvertDestination(Book b) {
        return getPlayableFile(b);
    }

    /**
     * The book's cover: its file in art/, else the first image in its directory; or null.
     */
    public File getImageFileOrNull(Book b) {
        File art = bookFiles.getMediaFiles(b).getFirst(FileType.ART);
        if (art != null)
            return art;
        FileEntry dir = getDirectory(b);
        return dir != null ? DirectoryToBook.getImage(dir) : null;
    }

    public BookState getBookState(Book b) {
        SortedFileEntryList files = new SortedFileEntryList();
        for (FileEntry f : bookFiles.getMediaFiles(b)) {
            if (f.exists())
                files.add(f);
        }
        if (files.hasAnyConverted())
            return BookState.Converted;
        if (files.hasAAX())
            return BookState.NotConverted;
        return BookState.NoFiles;
    }

    private Book findBook(Book b) {
        synchronized (books) {
            for (Book o : books) {
                if (o == b)
                    return o;
            }
            for (Book o : books) {
                if (o.getFilename().equals(b.getFilename()))
                    return o;
            }
        }
        return null;
    }

    /**
     * Applies the edits (what differs between updated and existing) to the book and rewrites its
     * converted audio files with the new tags, chapters and the image. With updateLibrary the
     * library's own book is changed, a newly chosen image saved as its cover, the library saved and
     * listeners told; without it (a test) a copy of existing is changed and returned, and the
     * library's book is left as it was.
     */
    public Book updateBookAndRetag(Book updated, Book existing, File imageFile, boolean updateLibrary, IProgressTask task) throws Exception {
        Book book = updateLibrary ? findBook(existing) : null;
        if (book == null)
            book = existing.cloneDeep();

        for (BookElement e : BookElement.values()) {
            if (!updated.get(e).equals(existing.get(e)))
                book.set(e, updated.get(e));
        }
        if (!ChaptersUtils.instance.compareChapters(updated.getChapters(), existing.getChapters()).isEmpty())
            book.setChapters(updated.getChapters() == null ? null : new Chapters(updated.getChapters()));

        SortedFileEntryList files = bookFiles.getMediaFiles(book);
        for (FileType t : FileType.values()) {
            if (!t.isConverted())
                continue;
            List<FileEntry> parts = new ArrayList<>();
            for (FileEntry f : files) {
                if (f.getFileType() == t)
                    parts.add(f);
            }
            for (int i = 0; i < parts.size(); i++)
                retag(partBook(book, i, parts.size()), parts.get(i), imageFile, task);
        }

        if (updateLibrary) {
            // A newly chosen image becomes the book's cover file too.
            if (imageFile != null && !imageFile.equals(getImageFileOrNull(book))) {
                FileUtils.copyFile(imageFile, getMediaFileDest(FileType.ART, book));
                bookFiles.updateFileCache(task, "new cover of " + book);
            }
            save(task);
            BookNotifier.getInstance().bookUpdated(book);
        }
        return book;
    }

    /**
     * The book as tagged into one of its parts. A book of several files has one chapter a file,
     * which becomes the part's only chapter; without such chapters the parts get none.
     */
    private static Book partBook(Book book, int i, int count) {
        if (count == 1)
            return book;
        Book part = book.cloneDeep();
        Chapters chapters = null;
        if (book.getChapters() != null) {
            List<Chapter> list = book.getChapters().flatten();
            if (list.size() == count) {
                chapters = new Chapters();
                chapters.add(new Chapter(list.get(i).getTitle(), 0, list.get(i).length_ms));
            }
        }
        part.setChapters(chapters);
        return part;
    }

    private void retag(Book book, File f, File imageFile, IProgressTask task) throws Exception {
        task.throwCanceled();
        task.setSubTask("Retagging " + f.getName());
        UpdateMetaData u = new UpdateMetaData(book, f, imageFile, null, task);
        u.takeProbeData(FFProbe.probe(f));
        File out = u.retagAudioFile();
        Files.move(out.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.info("Retagged " + f);
    }
}
