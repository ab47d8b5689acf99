package org.jallavex.filenaming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookNameMapTest {
    @TempDir
    Path tmp;

    @Test
    void namingTestWritesThePlaceholderFilesOfEachStrategy() throws Exception {
        System.setProperty("jallavex.dir", tmp.resolve("data").toString());
        File lib = tmp.resolve("lib").toFile();
        FileUtils.writeStringToFile(new File(lib, "books.json"), """
                [{"filename": "a", "title": "Dune", "author": "Frank Herbert", "asin": "B1"},
                 {"filename": "b", "title": "Dune", "author": "Other Writer", "asin": "B2", "series_name": "Sands"},
                 {"filename": "c", "title": "Ep 1", "series_name": "Show", "podcast": "true"}]
                """, "UTF-8");
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        Audible a = Audible.load(r, new NullProgressTask());

        String report = a.fileNameMap.testFileNaming(a.getBooks());

        File t = new File(Directories.getTmpDir(), "file_name_tests");
        for (SampleStrategy s : SampleStrategy.values()) {
            assertTrue(report.contains(s.name() + " " + new File(t, s.name()).getAbsolutePath()), report);
            assertTrue(new File(t, s.name() + "/podcasts/Show/Ep 1.mp3").exists(), s.name());
        }
        assertTrue(new File(t, "title/books/Dune.mp3").exists());
        assertTrue(new File(t, "title/books/Dune [B2].mp3").exists());
        assertTrue(new File(t, "asin/books/Dune [B1]/Dune.mp3").exists());
        assertTrue(new File(t, "author_title/books/Frank Herbert/Dune.mp3").exists());
        assertTrue(new File(t, "author_series_title/books/Other Writer/Sands/Dune.mp3").exists());
        assertTrue(new File(t, "genre_author_series_title/books/Frank Herbert/Dune.mp3").exists());
    }
}
