package org.jallavex.desktop.swt.manager.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetInfoDialogTest {
    @TempDir
    Path tmp;

    interface Steps {
        void run(GetInfoDialog p) throws Throwable;
    }

    /**
     * Shows Book Info for the library's one book, "Old Title" with two chapters, and runs the steps
     * on the open dialog; a failed step closes it and fails the test.
     */
    void showBook(Steps steps) throws Exception {
        Book b = new Book();
        b.set(BookElement.title, "Old Title");
        b.set(BookElement.author, "An Author");
        b.setFilename("An Author/Old Title");
        Chapters chapters = new Chapters();
        chapters.add(new Chapter("One", 0, 60000));
        chapters.add(new Chapter("Two", 60000, 60000));
        b.setChapters(chapters);
        FileUtils.writeStringToFile(new File(tmp.toFile(), "Library/books.json"), new JSONArray().put(b.toJSON()).toString(), "UTF-8");
        GuiTest.init(tmp);

        AtomicReference<Throwable> error = new AtomicReference<>();
        Display.getDefault().timerExec(1000, () -> {
            GetInfoDialog p = GetInfoDialog.instance;
            try {
                steps.run(p);
            } catch (Throwable th) {
                error.set(th);
                p.saveChanges = true;
                p.close();
            }
        });
        GetInfoDialog.show(null, Audible.instance.getBooks().get(0), null);
        if (error.get() != null) throw new AssertionError(error.get());
    }

    @Test
    void editsTagAndChapterTitleAndHandsBookBack() throws Exception {
        showBook(p -> {
            p.tagEditorView.fields.get(BookElement.title).setText("New Title");

            ChapterTable t = p.chapterEditorView.chapterTable;
            Table table = t.getTable();
            assertEquals(2, table.getItemCount());
            Event click = new Event();
            click.item = table.getItem(1);
            table.notifyListeners(SWT.Selection, click);
            ((Text) t.editor.getEditor()).setText("Second Chapter");
            assertEquals("title", p.tagEditorView.isChanged());
            assertEquals("chapters modified", p.chapterEditorView.isChanged());

            // Save Changes asks to confirm; the answer is Yes.
            GuiTest.answerMessageBox(300, SWT.YES);
            Button save = GuiTest.find(p.getShell(), Button.class, x -> Integer.valueOf(IDialogConstants.OK_ID).equals(x.getData()));
            save.notifyListeners(SWT.Selection, new Event());
            assertTrue(p.changed);
        });

        Book updated = Audible.instance.getBooks().get(0);
        assertEquals("New Title", updated.getFullTitle());
        assertEquals("An Author", updated.getAuthor());
        assertEquals("Second Chapter", updated.getChapters().get(1).getTitle());
        assertEquals("One", updated.getChapters().get(0).getTitle());
    }

    @Test
    void cancelWithoutSavingClosesAndKeepsTheBook() throws Exception {
        // Cancel asks to save the changes; the answer is No.
        AtomicReference<String> asked = new AtomicReference<>();
        showBook(p -> {
            p.tagEditorView.fields.get(BookElement.title).setText("New Title");
            AtomicReference<String> message = GuiTest.answerMessageBox(300, SWT.NO);
            Button cancel = GuiTest.find(p.getShell(), Button.class, x -> Integer.valueOf(IDialogConstants.CANCEL_ID).equals(x.getData()));
            cancel.notifyListeners(SWT.Selection, new Event());
            asked.set(message.get());
        });
        assertNotNull(asked.get());
        assertFalse(GetInfoDialog.instance.saveChanges);
        assertEquals("Old Title", Audible.instance.getBooks().get(0).getFullTitle());
    }
}
