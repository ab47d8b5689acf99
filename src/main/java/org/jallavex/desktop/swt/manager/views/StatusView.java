/*
 * Shows the library's job queue as a two-column table of state and job text, with a count summary
 * above it. Once _check starts it, refresh rebuilds the table from the queue and re-arms a
 * one-second display timer, so the view polls itself. The first refresh after disposal returns
 * without re-arming, which ends the chain.
 */
package org.jallavex.desktop.swt.manager.views;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.Audible;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobQueue;

/**
 * The jobs of the library's queue, the running one first, refreshed every second while shown.
 */
public class StatusView extends GridComposite {
    static final int refreshMs = 1000;

    final Label summary;
    final Table table;

    public StatusView(Composite parent) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        summary = newLabel("");
        summary.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        TableColumn state = new TableColumn(table, SWT.LEFT);
        state.setText("State");
        state.setWidth(80);
        TableColumn job = new TableColumn(table, SWT.LEFT);
        job.setText("Job");
        job.setWidth(380);
    }

    /**
     * The first refresh; each refresh schedules the next until the view is disposed.
     */
    public void _check() {
        refresh();
    }

    void refresh() {
        if (isDisposed()) return;
        // Rows are rebuilt from scratch each time rather than updated in place.
        table.removeAll();
        int count = 0;
        // Without an app instance the table stays empty and the summary reads "No jobs", but
        // polling continues.
        if (Audible.instance != null) {
            JobQueue queue = Audible.instance.queues;
            IQueueJob running = queue.getRunning();
            List<IQueueJob> jobs = queue.getJobs();
            for (IQueueJob j : jobs) {
                TableItem item = new TableItem(table, SWT.NONE);
                // The running job is matched by identity; every other listed job is shown as
                // waiting.
                item.setText(new String[]{j == running ? "Running" : "Waiting", j.toString()});
            }
            count = jobs.size();
        }
        // E.g. 0 gives "No jobs", 1 gives "1 job", 3 gives "3 jobs".
        summary.setText(count == 0 ? "No jobs" : count == 1 ? "1 job" : count + " jobs");
        getDisplay().timerExec(refreshMs, this::refresh);
    }
}
