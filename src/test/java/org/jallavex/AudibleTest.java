/*
 * JUnit tests that build a small library on disk with ffmpeg, load it through Audible, and check
 * the loaded book and a retag. Each test gets a new temp directory. Before each test, jallavex.dir
 * points at a data folder inside it and read-only mode is turned off, since LibraryPrefs.save
 * writes nothing while read-only. ffmpeg is started by bare name, so it must be on the path.
 */
package org.jallavex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapters;
import org.jallavex.convert.FFProbe;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudibleTest {
    @TempDir
    Path tmp;

    /**
     * A library with books/An Author/Sines/ holding two tones of two seconds, made with ffmpeg.
     */
    LibraryRecord sinesLibrary() throws Exception {
        // The library lives under tmp/lib, apart from the data folder set in data().
        File lib = tmp.resolve("lib").toFile();
        for (String name : new String[]{"01 Low", "02 High"}) {
            // The number prefixes fix the order of the parts and give the chapter titles the first
            // test expects.
            File f = new File(lib, "books/An Author/Sines/" + name + ".mp3");
            f.getParentFile().mkdirs();
            // The lavfi sine source with d=2 makes a two-second tone, the .mp3 extension picks the
            // output format, and inheritIO sends ffmpeg's messages to the test output.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", f.getPath()).inheritIO().start();
            // A failed ffmpeg run fails the test here, before any library code runs.
            assertEquals(0, p.waitFor());
        }
        LibraryRecord r = new LibraryRecord();
        // Only the library path is set; every other field keeps its default.
        r.setLibrary_path(lib.getAbsolutePath());
        return r;
    }

    @BeforeEach
    void data() {
        System.setProperty("jallavex.dir", tmp.resolve("data").toString());
        Directories.setReadOnly(false);
    }

    @Test
    void audiobookFolderOfTwoFilesLoadsAsOneBookWithTwoChapters() throws Exception {
        LibraryRecord r = sinesLibrary();
        Audible a = Audible.load(r, new NullProgressTask());

        assertSame(a, Audible.instance);
        assertEquals(1, a.getBooks().size());
        Book b = a.getBooks().get(0);
        assertEquals("Sines", b.get(BookElement.title));
        Chapters c = b.getChapters();
        assertEquals(2, c.size());
        assertEquals("01 Low", c.get(0).getTitle());
        assertEquals("02 High", c.get(1).getTitle());
        // Chapters are laid end to end: the second starts at the first one's length, about 2000 ms
        // here.
        assertEquals(c.get(0).length_ms, c.get(1).start_offset_ms);
        assertEquals(Audible.BookState.Converted, a.getBookState(b));
        assertEquals(new File(r.getLibrary_path(), "books/An Author/Sines/01 Low.mp3"), a.getPlayableFile(b));
        // Loading wrote books.json; the reload below reads it back and must not add the folder as
        // a second book.
        assertTrue(r.getBooksJson().exists());

        // Loaded again, books.json holds the folder's book, so no second book is made.
        assertEquals(1, Audible.load(r, new NullProgressTask()).getBooks().size());
    }

    @Test
    void retagPutsEditsIntoTheLibraryBookAndEachPartGetsItsChapter() throws Exception {
        LibraryRecord r = sinesLibrary();
        Audible a = Audible.load(r, new NullProgressTask());
        Book existing = a.getBooks().get(0);
        // Edits go to a deep copy, so the loaded book changes only through updateBookAndRetag,
        // which must return that same object.
        Book edited = existing.cloneDeep();
        edited.set(BookElement.author, "Ann Author");
        edited.getChapters().get(1).setTitle("Second");
        File chosen = tmp.resolve("chosen.jpg").toFile();
        // A single 32x32 frame from the lavfi color source, saved as JPEG.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=s=32x32", "-frames:v", "1", chosen.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        assertSame(existing, a.updateBookAndRetag(edited, existing, chosen, true, new NullProgressTask()));
        // the chosen image is the book's cover file now
        File cover = a.getImageFileOrNull(existing);
        // The cover is a copy of the chosen image at another path, with the same bytes.
        assertNotEquals(chosen, cover);
        assertTrue(FileUtils.contentEquals(chosen, cover));
        assertEquals("Ann Author", existing.getAuthor());
        assertEquals("Second", existing.getChapters().get(1).getTitle());
        assertTrue(FileUtils.readFileToString(r.getBooksJson(), "UTF-8").contains("Ann Author"));

        // Probes the second part's file: its artist tag must hold the edited author, and it must
        // carry exactly one chapter, titled with the edited name.
        JSONObject probe = FFProbe.probe(new File(r.getLibrary_path(), "books/An Author/Sines/02 High.mp3"));
        assertEquals("Ann Author", probe.getJSONObject("format").getJSONObject("tags").getString("artist"));
        assertEquals(1, probe.getJSONArray("chapters").length());
        assertEquals("Second", probe.getJSONArray("chapters").getJSONObject(0).getJSONObject("tags").getString("title"));
    }
}
