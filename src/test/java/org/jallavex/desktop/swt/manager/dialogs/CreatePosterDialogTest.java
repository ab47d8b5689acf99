/*
 * Makes three solid-colour 40 by 40 PNG covers, opens CreatePosterDialog, and drives it from a
 * timer that runs inside the dialog's own event loop. The timer changes the column count, creates
 * a poster, checks the viewer, and records the file or any failure. After open returns, the saved
 * poster's name is checked against its pixel size.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreatePosterDialogTest {
    @TempDir
    Path tmp;

    /**
     * Returns the first undisposed shell with that title, or null when none is open.
     */
    static Shell shell(String title) {
        for (Shell s : Display.getDefault().getShells())
            if (!s.isDisposed() && title.equals(s.getText())) return s;
        return null;
    }

    @Test
    void createsPoster() throws Exception {
        GuiTest.init(tmp.resolve("data"));
        Display display = Display.getDefault();
        List<File> covers = new ArrayList<>();
        int[] colours = {SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE};
        for (int i = 0; i < colours.length; i++) {
            Image img = new Image(display, 40, 40);
            GC gc = new GC(img);
            gc.setBackground(display.getSystemColor(colours[i]));
            gc.fillRectangle(0, 0, 40, 40);
            gc.dispose();
            ImageLoader l = new ImageLoader();
            // The pixels drawn through the GC are saved as PNG through ImageLoader.
            l.data = new ImageData[]{img.getImageData()};
            File f = tmp.resolve("cover" + i + ".png").toFile();
            l.save(f.getAbsolutePath(), SWT.IMAGE_PNG);
            img.dispose();
            covers.add(f);
        }

        AtomicReference<Object> outcome = new AtomicReference<>();
        // open blocks this thread, so the checks run from a timer that fires within its loop after
        // one second.
        display.timerExec(1000, () -> {
            // The key is used exactly as spelled in the translations.
            Shell dialog = shell(Translate.instance.getString("CREATE_POSTPOSTER_DIALOG"));
            try {
                Button create = GuiTest.find(dialog, Button.class, b -> b.getText().equals(Translate.instance.getTranslation("BUTTON_CREATE")));
                assertTrue(create.isEnabled());
                // typed columns recompute the other fields into a layout that fits
                Text cols = GuiTest.find(dialog, Text.class, t -> t.getData() == CreatePosterDialog.Item.cols);
                Text size = GuiTest.find(dialog, Text.class, t -> t.getData() == CreatePosterDialog.Item.size);
                String oldSize = size.getText();
                cols.setText("3");
                // setText sends SWT.Modify, so the other fields are recomputed at once and size
                // changes.
                assertNotEquals(oldSize, size.getText());
                assertTrue(create.isEnabled());
                // Sending Selection runs the create action inside this callback, so the posters
                // folder then holds exactly one file.
                create.notifyListeners(SWT.Selection, new Event());
                File[] posters = Directories.getPostersDir().listFiles();
                assertEquals(1, posters.length);
                // The viewer shell has the poster's file name as its title.
                Shell viewer = shell(posters[0].getName());
                // the viewer takes input while the modal dialog is open
                assertSame(dialog, viewer.getParent());
                viewer.dispose();
                outcome.set(posters[0]);
            } catch (Throwable th) {
                outcome.set(th);
            } finally {
                // Closing in finally lets open return even on failure, so the run cannot hang.
                dialog.close();
            }
        });
        // open returns once its dialog is closed
        assertNull(CreatePosterDialog.open(null, covers.size(), covers));
        assertNotNull(outcome.get());

        if (outcome.get() instanceof Throwable th) throw new AssertionError(th);
        File poster = (File) outcome.get();
        ImageData data = new ImageData(poster.getAbsolutePath());
        // The name carries the image size, so a 120 by 120 poster would be JallaVex_120x120.png.
        assertEquals("JallaVex_" + data.width + "x" + data.height + ".png", poster.getName());
    }
}
