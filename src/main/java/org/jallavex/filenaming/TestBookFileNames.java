/*
 * Tries out a naming preset by creating one empty placeholder file per book under a temporary
 * directory, laid out by that preset's template. testOne builds a BookFileNameStrategy from the
 * preset's parsed template, deletes and recreates a directory for that preset, and passes both to
 * createTestDirectories. createTestDirectories records each book against the file it created.
 */
package org.jallavex.filenaming;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.library.LibraryRecord;

public class TestBookFileNames {
    final BookFileNameStrategy strategy;

    public static String testOne(SampleStrategy fns, Collection<Book> books) throws IOException {

        PathParser p = SampleStrategies.instance.getPathParser(fns);
        LibraryRecord r = new LibraryRecord();
        r.books_path = p.input;
        r.podcasts_path = "podcasts/{series}/{episode}.{ext}";
        BookFileNameStrategy strategy = new BookFileNameStrategy(r);


        File testDir = new File(Directories.getTmpDir(), "file_name_tests");
        TestBookFileNames test = new TestBookFileNames(strategy);


        // Each preset gets a subdirectory named after the constant, e.g.
        // file_name_tests/author_title under the temp dir. It is deleted first so that files left
        // by an earlier run do not set off the already-exists error in createTestDirectories.
        File dir = new File(testDir, fns.name());
        if (dir.exists())
            FileUtils.deleteDirectory(dir);

        boolean ok = dir.mkdirs();
        if (ok == false)
            throw new IOException("Unable to create dir " + dir.getAbsolutePath());

        test.createTestDirectories(dir, books);

        return fns.name() + " " + dir.getAbsolutePath();
    }

    public static String runTest() throws Exception {
        List<Book> books = AudibleGUI.instance.getSelected();
        if (books.isEmpty())
            books = Audible.instance.getBooks();

        return Audible.instance.fileNameMap.testFileNaming(books);
    }


    TestBookFileNames(BookFileNameStrategy s) {
        this.strategy = s;
    }

    /**
     * dest must already be a directory. If two books resolve to the same path, the second one
     * fails with an IOException instead of overwriting the first, and files created before the
     * failure stay on disk.
     */
    public BookNameMap createTestDirectories(File dest, Collection<Book> books) throws IOException {

        if (!dest.isDirectory())
            throw new IOException("not a dir: " + dest);

        BookNameMap map = new BookNameMap();

        for (Book b : books) {

            String path = strategy.getFilePath(b, false, FileType.MP3); // must be relative
            File file = new File(dest, path);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                boolean ok = parent.mkdirs();
                if (!ok)
                    throw new IOException("Unable to create dir:" + parent.getAbsolutePath());
            }
            if (file.exists())
                throw new IOException("File already exists:" + file.getAbsolutePath());

            file.createNewFile();
            if (file.exists() == false)
                throw new IOException("File not found:" + file.getAbsolutePath());

            map.add(b, file);

        }
        return map;
    }

}
