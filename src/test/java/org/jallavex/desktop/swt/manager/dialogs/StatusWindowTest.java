package org.jallavex.desktop.swt.manager.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Table;
import org.jallavex.Audible;
import org.jallavex.desktop.swt.manager.GuiTest;
import org.jallavex.util.queues.IQueueJob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusWindowTest {
    @TempDir
    Path tmp;

    @Test
    void showsQueuedJobs() throws Exception {
        GuiTest.init(tmp);

        CountDownLatch release = new CountDownLatch(1);
        IQueueJob running = new IQueueJob() {
            public void processJob() throws Exception {
                release.await();
            }

            public String toString() {
                return "Slow job";
            }
        };
        IQueueJob waiting = new IQueueJob() {
            public void processJob() {
            }

            public String toString() {
                return "Next job";
            }
        };
        Audible.instance.queues.add(running);
        Audible.instance.queues.add(waiting);
        try {
            StatusWindow.instance.show();
            Table table = GuiTest.find(StatusWindow.instance.shell, Table.class);
            GuiTest.pump(5000, () -> table.getItemCount() == 2);
            assertEquals("Running", table.getItem(0).getText(0));
            assertEquals("Slow job", table.getItem(0).getText(1));
            assertEquals("Waiting", table.getItem(1).getText(0));
            assertEquals("Next job", table.getItem(1).getText(1));

            release.countDown();
            assertTrue(Audible.instance.queues.waitIdle(5000));
            GuiTest.pump(5000, () -> table.getItemCount() == 0);
            assertEquals(0, table.getItemCount());
        } finally {
            release.countDown();
            StatusWindow.instance.quit();
        }
    }
}
