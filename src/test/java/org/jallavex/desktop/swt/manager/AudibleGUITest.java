/*
 * Starts the whole application once on a temporary data folder holding one two-track audiobook,
 * then runs ordered tests against the live window. Each test builds on the library state the
 * previous one left: the first library is current again before migrate adds a book, and the theme
 * changes last.
 */
package org.jallavex.desktop.swt.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.ThemePalette;
import org.jallavex.library.LibraryManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters because the tests share the libraries and the one running application.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AudibleGUITest {
    /**
     * Static so that start can use it; every test then works in the same folder.
     */
    @TempDir
    static Path tmp;
    static Display display;

    @BeforeAll
    static void start() throws Exception {
        // The first run makes its library in the data folder; one audiobook folder is already there.
        File data = tmp.resolve("data").toFile();
        System.setProperty("jallavex.dir", data.getPath());
        // The book's folder name is what the first test expects as its title, "A Book".
        File book = new File(data, "Library/books/An Author/A Book");
        book.mkdirs();
        for (String name : new String[]{"01.mp3", "02.mp3"}) {
            // ffmpeg makes a one-second sine tone for each track, so ffmpeg must be on the path,
            // and an exit code other than 0 fails the set-up.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1",
                    new File(book, name).getPath()).inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        display = new Display();
        // start must return for the tests to run; they then act on the window it made.
        AudibleGUI.start(display);
    }

    @AfterAll
    static void stop() {
        display.dispose();
    }

    /**
     * Collects the text of every Label in the tree, depth first, into out.
     */
    static List<String> labels(Composite c, List<String> out) {
        for (Control k : c.getChildren()) {
            if (k instanceof Label l) out.add(l.getText());
            if (k instanceof Composite sub) labels(sub, out);
        }
        return out;
    }

    @Test
    @Order(1)
    void startShowsTheLibraryBookAndTheDemoLicence() {
        List<Book> books = BookTable.instance.getItems();
        assertEquals(1, books.size());
        assertEquals("A Book", books.get(0).get(BookElement.title));
        // The start window shows the demo licence label.
        assertTrue(labels(AudibleGUI.instance.getShell(), new ArrayList<>()).contains("License: Demo"));
    }

    @Test
    @Order(2)
    void newAndOpenLibraryMakeItCurrentAndReloadTheTable() throws Exception {
        File first = new File(LibraryManager.instance.getCurrent().getLibrary_path());
        File empty = tmp.resolve("second").toFile();
        empty.mkdirs();

        // newLibrary makes the empty folder current, adds a second record, and the table empties;
        // Audible points at the very same record.
        LibraryManager.instance.newLibrary(empty);
        assertEquals(empty.getAbsolutePath(), LibraryManager.instance.getCurrent().getLibrary_path());
        assertEquals(2, LibraryManager.instance.getLibraries().size());
        assertSame(LibraryManager.instance.getCurrent(), Audible.instance.libraryRecord());
        assertTrue(BookTable.instance.getItems().isEmpty());

        // Opening the first library by path switches back and reloads its one book.
        LibraryManager.instance.openLibrary(first);
        assertEquals(first.getAbsolutePath(), LibraryManager.instance.getCurrent().getLibrary_path());
        assertEquals(1, BookTable.instance.getItems().size());
    }

    @Test
    @Order(3)
    void migrateUnderTheProgressDialogReloadsTheTable() throws Exception {
        // The work runs off the UI thread, and the library reload it ends with updates the table.
        File lib = new File(LibraryManager.instance.getCurrent().getLibrary_path());
        // A copy under mp3/An Author/B Book gives migrate a second book to bring in.
        FileUtils.copyFile(new File(lib, "books/An Author/A Book/01.mp3"), new File(lib, "mp3/An Author/B Book/01.mp3"));
        ProgressDialog.doProgressTask("Migrate Library", t -> LibraryManager.instance.migrate(t));
        // Waits up to five seconds, since the migrate finishes off the UI thread.
        GuiTest.pump(5000, () -> BookTable.instance.getItems().size() == 2);
        assertEquals(2, BookTable.instance.getItems().size());
    }

    @Test
    @Order(4)
    void bookInfoAndSplitWithNothingSelectedSayToSelectABook() {
        for (Command c : new Command[]{Command.Book_Info, Command.Split}) {
            // Set up before run because the message box blocks run; the timer answers it from
            // inside the box's own loop after 500 ms.
            AtomicReference<String> message = GuiTest.answerMessageBox(500, SWT.OK);
            AudibleGUI.instance.run(c);
            assertEquals(Translate.instance.getTranslation("SELECT_BOOK"), message.get());
        }
    }

    @Test
    @Order(5)
    void anotherThemeShowsItsPalette() {
        ThemePalette palette = GuiTest.find(AudibleGUI.instance.getShell(), ThemePalette.class);
        // The palette is hidden at start and shows once another theme is set.
        assertFalse(palette.getVisible());
        AudibleGUI.instance.setTheme("dark");
        assertTrue(palette.getVisible());
    }
}
