package org.jallavex.desktop.swt.manager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.layout.Theme;

/**
 * What the dialog tests share: the data folder and GUI set-up, an event loop, widget look-up, and
 * an answer to the next native message box.
 */
public class GuiTest {

    /**
     * The data folder in dir with its current library loaded; display, fonts and theme once per
     * run.
     */
    public static void init(Path dir) throws Exception {
        System.setProperty("jallavex.dir", dir.toString());
        if (Theme.instance == null)
            Directories.initStandaloneGUI();
        else
            Directories.initStandalone();
    }

    /**
     * Runs the event loop until done, or for at most ms.
     */
    public static void pump(long ms, BooleanSupplier done) {
        Display d = Display.getDefault();
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!d.readAndDispatch()) {
                d.timerExec(20, d::wake);
                d.sleep();
            }
        }
    }

    /**
     * The first control of that class in the tree under c.
     */
    public static <T> T find(Control c, Class<T> type) {
        return find(c, type, t -> true);
    }

    /**
     * The first control of that class in the tree under c that passes the test.
     */
    public static <T> T find(Control c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof Composite p)
            for (Control ch : p.getChildren()) {
                T t = find(ch, type, test);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * After ms, answers the next native MessageBox to open with the SWT button id (SWT.YES ...), as
     * a click on that button would. Returns what will hold the box's message.
     */
    public static AtomicReference<String> answerMessageBox(int ms, int button) {
        AtomicReference<String> message = new AtomicReference<>();
        Display d = Display.getDefault();
        d.timerExec(ms, new Runnable() {
            @Override
            public void run() {
                try {
                    Field modal = Display.class.getDeclaredField("modalDialog");
                    modal.setAccessible(true);
                    Field handle = MessageBox.class.getDeclaredField("handle");
                    handle.setAccessible(true);
                    if (!(modal.get(d) instanceof MessageBox box)) {
                        d.timerExec(100, this);
                        return;
                    }
                    message.set(box.getMessage());
                    long h = handle.getLong(box);
                    OS.g_signal_emit_by_name(h, "response\0".getBytes(), (long) button);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return message;
    }

    /**
     * After ms, accepts the next folder chooser to open with the folder it shows, as its Open
     * button would.
     */
    public static void acceptFolderChooser(int ms) {
        Display d = Display.getDefault();
        d.timerExec(ms, new Runnable() {
            @Override
            public void run() {
                long list = GTK.gtk_window_list_toplevels();
                for (long l = list; l != 0; l = OS.g_list_next(l)) {
                    long w = OS.g_list_data(l);
                    byte[] type = new byte[C.strlen(OS.G_OBJECT_TYPE_NAME(w))];
                    C.memmove(type, OS.G_OBJECT_TYPE_NAME(w), type.length);
                    if (new String(type).equals("GtkFileChooserDialog") && GTK.gtk_widget_get_visible(w)) {
                        OS.g_list_free(list);
                        OS.g_signal_emit_by_name(w, "response\0".getBytes(), (long) GTK.GTK_RESPONSE_ACCEPT);
                        return;
                    }
                }
                OS.g_list_free(list);
                d.timerExec(100, this);
            }
        });
    }
}
