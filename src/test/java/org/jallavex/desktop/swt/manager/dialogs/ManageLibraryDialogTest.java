/*
 * Drives ManageLibraryDialog without blocking, on a data folder made by GuiTest.init. One test
 * lists two libraries and the saved account, then activates the other library and checks the
 * current record and combo order. The other starts a move into a folder holding a plain file,
 * answers the confirm, chooser and error boxes by staggered timers, and checks nothing was moved.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.jallavex.Audible;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManageLibraryDialogTest {
    @TempDir
    Path tmp;

    @Test
    void listsLibrariesAndAccountsAndActivatesAnother() throws Exception {
        // Written before init so the saved account with nick name "Ann" is there to be listed.
        FileUtils.writeStringToFile(tmp.resolve("data/meta/credentials.json").toFile(), "{\"active_device\": \"D1\", "
                + "\"D1\": {\"refresh_token\": \"Atnr1\", \"access_token\": \"Atna1\", \"nick_name\": \"Ann\"}}", "UTF-8");
        GuiTest.init(tmp.resolve("data"));
        LibraryManager m = LibraryManager.instance;
        LibraryRecord first = m.getCurrent();
        // newLibrary makes the new one current, so the next line makes the first current again.
        LibraryRecord other = m.newLibrary(tmp.resolve("other").toFile());
        m.setLibrary(first);

        // The keys are spelled as the translations spell them.
        ManageLibraryDialog d = new ManageLibraryDialog(null, "MANANGE_LIBRARY_TITLE", "MANANGE_LIBRARY_BODY", 300,
                new Command[]{Command.New_Library, Command.Open_Library}, 0);
        // Without blocking, open returns and the checks can act on the dialog.
        d.setBlockOnOpen(false);
        d.open();
        try {
            assertArrayEquals(new String[]{first.toString(), other.toString()}, d.libraryCombo.getItems());
            assertEquals(0, d.libraryCombo.getSelectionIndex());
            // The current library is selected, so Activate starts disabled.
            assertFalse(d.getButton(ManageLibraryDialog.LibraryCmd.ACTIVATE).isEnabled());
            String all = Translate.instance.getTranslation("ALL_ACCOUNTS");
            // The account combo is the one holding the all-accounts entry; "Ann" comes third, at
            // index 2.
            Combo accounts = GuiTest.find(d.getShell(), Combo.class, c -> c.indexOf(all) != -1);
            assertEquals("Ann", accounts.getItem(2));

            d.libraryCombo.select(1);
            // A programmatic select sends no event, so Selection is sent by hand to update the
            // path and buttons.
            d.libraryCombo.notifyListeners(SWT.Selection, new Event());
            assertEquals(other.getLibrary_path(), d.libraryPath.getText());
            assertTrue(d.getButton(ManageLibraryDialog.LibraryCmd.ACTIVATE).isEnabled());

            d.getButton(ManageLibraryDialog.LibraryCmd.ACTIVATE).notifyListeners(SWT.Selection, new Event());
            assertEquals(other, m.getCurrent());
            assertEquals(new File(other.getLibrary_path()), new File(Audible.instance.libraryRecord().getLibrary_path()));
            // After activation the combo is rebuilt with the current library first, so other moves
            // to index 0.
            assertEquals(other.toString(), d.libraryCombo.getItem(0));
            assertEquals(0, d.libraryCombo.getSelectionIndex());
            // Lets the deferred layout run before the dialog goes.
            GuiTest.pump(500, () -> false);
        } finally {
            d.close();
        }
        // Closing without a choice leaves no result.
        assertNull(d.result);
    }

    @Test
    void moveStopsAtAFullFolderThatIsNoLibrary() throws Exception {
        GuiTest.init(tmp.resolve("data"));
        File dest = tmp.resolve("dest").toFile();
        FileUtils.writeStringToFile(new File(dest, "notes.txt"), "mine", "UTF-8");
        // The folder chooser opens on dest, so accepting it picks that folder.
        ManageLibraryDialog.lastDir = dest.getAbsolutePath();

        ManageLibraryDialog d = new ManageLibraryDialog(null, "MANANGE_LIBRARY_TITLE", "MANANGE_LIBRARY_BODY", 300,
                new Command[]{}, 0);
        d.setBlockOnOpen(false);
        d.open();
        try {
            // Staggered timers answer in turn: yes to the first question at 300 ms, the chooser at
            // 600 ms, the error at 900 ms.
            GuiTest.answerMessageBox(300, SWT.YES);
            GuiTest.acceptFolderChooser(600);
            AtomicReference<String> error = GuiTest.answerMessageBox(900, SWT.OK);
            // Whatever asks next, after the error, is declined.
            AtomicReference<String> next = GuiTest.answerMessageBox(5000, SWT.NO);
            d.getButton(ManageLibraryDialog.LibraryCmd.MOVE).notifyListeners(SWT.Selection, new Event());
            // Waits up to six seconds, ending early only if another question is answered.
            GuiTest.pump(6000, () -> next.get() != null);

            assertTrue(error.get().contains("doesn't appear to be"), error.get());
            // No question follows the error, and dest still holds only its own file.
            assertNull(next.get());
            assertArrayEquals(new String[]{"notes.txt"}, dest.list());
        } finally {
            d.close();
        }
    }
}
