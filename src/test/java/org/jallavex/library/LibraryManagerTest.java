package org.jallavex.library;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.DirectoryInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryManagerTest {
    @TempDir
    Path tmp;
    final LibraryManager m = LibraryManager.instance;
    final NullProgressTask task = new NullProgressTask();

    @BeforeEach
    void data() {
        System.setProperty("jallavex.dir", tmp.resolve("data").toString());
        Directories.setReadOnly(false);
    }

    File dir(String name) {
        return tmp.resolve(name).toFile();
    }

    @Test
    void recordsSavedReloadedCopiedMovedAndDeleted() throws Exception {
        LibraryRecord first = m.getCurrent();
        assertEquals(new File(dir("data"), "Library").getAbsolutePath(), first.getLibrary_path());

        LibraryRecord a = m.newLibrary(dir("a"));
        assertTrue(a.isCurrent());
        assertFalse(first.isCurrent());
        assertSame(a, Audible.instance.libraryRecord());
        assertEquals("", m.getLibraryDetails(a, task).isValidLibrary());

        List<LibraryRecord> saved = LibraryPrefs.instance.load().libraryRecords();
        assertEquals(List.of(a, first), saved);
        assertTrue(saved.get(0).isCurrent());

        LibraryManager.LibraryDetails details = m.getLibraryDetails(a, task);
        dir("copy").mkdirs();
        m.doCopyTasks(m.getCopyTasks(details.dirInfo, new DirectoryInfo(dir("copy"))), task);
        assertTrue(new File(dir("copy"), "books.json").exists());
        assertTrue(new File(dir("a"), "books.json").exists());

        dir("moved").mkdirs();
        m.moveLibrary(a, m.getCopyTasks(details.dirInfo, new DirectoryInfo(dir("moved"))), task);
        assertFalse(dir("a").exists());
        assertEquals(dir("moved").getAbsolutePath(), a.getLibrary_path());
        assertSame(a, Audible.instance.libraryRecord());
        assertEquals(List.of(first, a), LibraryPrefs.instance.load().libraryRecords().stream()
                .sorted((x, y) -> x.getLibrary_path().compareTo(y.getLibrary_path())).toList());

        DirectoryInfo movedInfo = m.getLibraryDetails(a, task).dirInfo;
        assertThrows(Exception.class, () -> m.deleteLibrary(a, movedInfo));
        assertTrue(dir("moved").exists());

        m.setLibrary(first);
        assertSame(first, Audible.instance.libraryRecord());
        m.deleteLibrary(a, m.getLibraryDetails(a, task).dirInfo);
        assertFalse(dir("moved").exists());
        assertEquals(List.of(first), m.getLibraries());
        assertEquals(List.of(first), LibraryPrefs.instance.load().libraryRecords());
        // saving the deleted record, as the library dialog does on leaving it, does not bring it back
        m.save(a);
        assertEquals(List.of(first), LibraryPrefs.instance.load().libraryRecords());
    }

    @Test
    void migrateMovesLegacyFilesIntoBooks() throws Exception {
        File lib = dir("legacy");
        FileUtils.writeStringToFile(new File(lib, "books.json"), "[{\"filename\": \"Author/Title\", \"title\": \"Title\"}]", "UTF-8");
        FileUtils.writeStringToFile(new File(lib, "mp3/Author/Title.mp3"), "not really audio", "UTF-8");
        new File(lib, "m4b").mkdirs();
        m.openLibrary(lib);
        assertTrue(m.needsMigrate());
        assertEquals(new File(lib, "mp3/Author/Title.mp3"), Audible.instance.getPlayableFile(Audible.instance.getBooks().get(0)));

        m.migrate(task);

        assertFalse(m.needsMigrate());
        assertFalse(new File(lib, "mp3").exists());
        assertEquals(1, Audible.instance.getBooks().size());
        assertEquals(new File(lib, "books/Author/Title.mp3"), Audible.instance.getPlayableFile(Audible.instance.getBooks().get(0)));
    }
}
