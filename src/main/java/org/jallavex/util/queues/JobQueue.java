package org.jallavex.util.queues;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs added jobs one at a time, in the order added, on a background daemon thread. A failing job
 * is logged and the next one starts.
 */
public class JobQueue {
    private static final Log log = LogFactory.getLog(JobQueue.class);

    private final LinkedList<IQueueJob> waiting = new LinkedList<>();
    private IQueueJob running;
    private Thread thread;

    public synchronized void add(IQueueJob j) {
        waiting.add(j);
        // The worker starts with the first job and then lives as long as the program.
        if (thread == null) {
            thread = new Thread(this::work, "JobQueue");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    private void work() {
        while (true) {
            IQueueJob j;
            synchronized (this) {
                while (waiting.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                j = waiting.removeFirst();
                running = j;
            }
            try {
                j.processJob();
            } catch (Throwable th) {
                log.error("Job failed: " + j, th);
            } finally {
                synchronized (this) {
                    running = null;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Returns "" when idle, otherwise the running job and the count of waiting ones.
     */
    public synchronized String jobsInProgress() {
        if (running == null && waiting.isEmpty())
            return "";
        String out = running != null ? running.toString() : "";
        if (!waiting.isEmpty()) {
            if (!out.isEmpty())
                out += ", ";
            out += waiting.size() + " waiting";
        }
        return out;
    }

    /**
     * A snapshot: the running job first, then the waiting ones in order.
     */
    public synchronized List<IQueueJob> getJobs() {
        ArrayList<IQueueJob> out = new ArrayList<>();
        if (running != null)
            out.add(running);
        out.addAll(waiting);
        return out;
    }

    public synchronized IQueueJob getRunning() {
        return running;
    }

    /**
     * Drops every waiting job and asks the running one to quit.
     */
    public void cancelAll(String reason) {
        IQueueJob r;
        synchronized (this) {
            log.info("Canceling " + (waiting.size() + (running != null ? 1 : 0)) + " jobs: " + reason);
            waiting.clear();
            r = running;
        }
        if (r != null)
            r.quitJob();
    }

    /**
     * Waits until nothing is queued or running. Returns false if ms passed first.
     */
    public synchronized boolean waitIdle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (running != null || !waiting.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
