package org.jallavex.filenaming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.library.LibraryRecord;
import org.junit.jupiter.api.Test;

class PathParserTest {

    @Test
    void presetsAndMacrosVerify() {
        for (PathParser p : SampleStrategies.instance.getSamples())
            assertEquals("", p.verify(), p.input);
        assertEquals("", new PathParser(SampleStrategies.instance.defaultPodcastPath()).verify());
        assertEquals("", new PathParser("podcasts/{series}/{episode}.{ext}").verify());
        assertEquals("", new PathParser("books/{genre_first}/{author}/{language}/{asin} {title}.{ext}").verify());
    }

    @Test
    void verifyNamesWhatIsWrong() {
        assertTrue(new PathParser("books/{titel}.{ext}").verify().contains("Unknown macro {titel}"));
        assertTrue(new PathParser("books/{title.{ext}").verify().contains("Unbalanced braces"));
        assertTrue(new PathParser("books/title}.{ext}").verify().contains("Unbalanced braces"));
        assertTrue(new PathParser("audio/{title}.{ext}").verify().contains("books/ or podcasts/"));
        assertTrue(new PathParser("books/{title}").verify().contains("Missing {ext}"));
        assertTrue(new PathParser("books//{title}.{ext}").verify().contains("Empty path component"));
        assertEquals("Empty path", new PathParser("").verify());
    }

    @Test
    void strategyDropsEmptyFoldersAndMakesNamesSafe() throws Exception {
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path("/lib");
        r.setBooksPath("books/{author_first}/{series_name}/{title_unique}.{ext}");
        BookFileNameStrategy s = new BookFileNameStrategy(r);
        assertEquals("", s.verify());

        Book b = new Book();
        b.set(BookElement.title, "What/If: Part 1.");
        b.set(BookElement.author, "Ann Author, Bob Writer");
        assertEquals("books/Ann Author/What_If_ Part 1.mp3", s.getFilePath(b, false, FileType.MP3));
        assertEquals(new File("/lib/books/Ann Author/What_If_ Part 1.m4b").getAbsolutePath(), s.getFilePath(b, true, FileType.M4B));

        r.setBooksPath("podcasts/{title}.{ext}");
        r.setPodcastsPath("podcasts/{nope}.{ext}");
        s = new BookFileNameStrategy(r);
        assertTrue(s.verify().contains("Audiobook path must start with books/"));
        assertTrue(s.verify().contains("Podcasts: Unknown macro {nope}"));
        BookFileNameStrategy bad = s;
        assertThrows(IOException.class, () -> bad.getFilePath(b, false, FileType.MP3));
    }
}
