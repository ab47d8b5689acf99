package org.jallavex.library;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDestinationTest {
    @TempDir
    File base;

    @Test
    void nonEmptyLegacyFoldersKeepTheirTypeAndTheRestGoToTheNewRoots() throws Exception {
        FileUtils.touch(new File(base, "mp3/Old/Old.mp3"));
        new File(base, "m4b").mkdirs();

        FileDestination d = new FileDestination(base);

        assertEquals(new File(base, "mp3"), d.getDirectory(FileType.MP3));
        assertTrue(d.getDirectory(FileType.MP3).isLegacy);
        assertEquals(new File(base, "books"), d.getDirectory(FileType.M4B));
        assertFalse(d.getDirectory(FileType.M4B).isLegacy);
        assertEquals(new File(base, "books"), d.getDirectory(FileType.PDF));
        assertEquals(new File(base, "aax"), d.getDirectory(FileType.AAX));
        assertEquals(new File(base, "art"), d.getDirectory(FileType.ART));
        assertTrue(d.getRoots().contains(new File(base, "podcasts")));
        assertTrue(new File(base, "podcasts").isDirectory());

        Book b = new Book();
        b.setFilename("Author/Title");
        assertEquals(new File(base, "books/Author/Title.m4b"), d.getFileDest(FileType.M4B, b));
        assertEquals(new File(base, "mp3/Author/Title.mp3"), d.getFileDest(FileType.MP3, b));
        assertEquals(new File(base, "art/Author/Title.jpg"), d.getFileDest(FileType.ART, b));

        b.set(BookElement.podcast, "true");
        assertEquals(new File(base, "podcasts/Author/Title.m4b"), d.getFileDest(FileType.M4B, b));
        assertEquals(new File(base, "aax/Author/Title.aax"), d.getFileDest(FileType.AAX, b));
    }
}
