package org.jallavex.desktop.swt.manager.views.librarysettings;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.jallavex.desktop.swt.manager.dialogs.LibrarySettingsDialog;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathSettingsViewTest {
    // The library settings are opened from the dev build's Manage Libraries.
    static {
        System.setProperty("jallavex.dev", "true");
    }

    @TempDir
    Path tmp;

    @Test
    void verifiesBadTemplateAndSavesGoodOne() throws Exception {
        GuiTest.init(tmp);
        LibraryRecord r = LibraryManager.instance.getCurrent();
        String good = "books/{author_first}/{title_unique}.{ext}";

        LibrarySettingsDialog d = new LibrarySettingsDialog(null, r);
        d.setBlockOnOpen(false);
        d.open();
        try {
            LibrarySettingsView view = GuiTest.find(d.getShell(), LibrarySettingsView.class);
            view.enableCustomFilenames.setSelection(true);
            view.enableCustomFilenames.notifyListeners(SWT.Selection, new Event());
            assertTrue(view.customFilenameGroup.isVisible());

            PathSettingsView paths = view.pathSettingsView;
            paths.books.setText("books/{bogus}.{ext}");
            assertTrue(paths.error.getText().contains("{bogus}"), paths.error.getText());
            assertFalse(paths.verify().isEmpty());

            paths.books.setText(good);
            assertEquals("", paths.error.getText());

            Button ok = GuiTest.find(d.getShell(), Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));
            ok.notifyListeners(SWT.Selection, new Event());
        } finally {
            d.close();
        }
        assertEquals(good, r.getBooksPath());
        assertTrue(r.isCustomNaming());
        boolean saved = false;
        for (File f : FileUtils.listFiles(Directories.getDir(Directories.META), null, true))
            saved |= FileUtils.readFileToString(f, "UTF-8").contains(good);
        assertTrue(saved);
    }

    @Test
    void opensALibraryWithNoSplitDuration() throws Exception {
        GuiTest.init(tmp);
        LibraryRecord r = LibraryManager.instance.getCurrent();
        r.setSplitDuration(null);

        LibrarySettingsDialog d = new LibrarySettingsDialog(null, r);
        d.setBlockOnOpen(false);
        d.open();
        try {
            LibrarySettingsView view = GuiTest.find(d.getShell(), LibrarySettingsView.class);
            assertEquals("", view.splitComposite.durationAmt.getText());
        } finally {
            d.close();
        }
    }
}
