package org.jallavex.desktop.swt.gui.progress;

import org.jallavex.progress.IProgressTask;

/**
 * Work with a name, progress texts, cancellation and a recorded error. ProgressDialog runs run()
 * off the UI thread and shows the texts while it runs.
 */
public class ProgressTask implements IProgressTask {
    private final String name;
    private volatile String task = "";
    private volatile String subTask = "";
    private volatile boolean canceled = false;
    private volatile Throwable error;

    public ProgressTask(String name) {
        this.name = name;
    }

    /**
     * The work. Subclasses record failures with setError.
     */
    public void run() {
    }

    public String getName() {
        return name;
    }

    @Override
    public void setTask(String task) {
        this.task = task;
    }

    @Override
    public void setSubTask(String sub) {
        this.subTask = sub;
    }

    public void setTask(String task, String subTask) {
        setTask(task);
        setSubTask(subTask);
    }

    public String getTask() {
        return task;
    }

    public String getSubTask() {
        return subTask;
    }

    public void userCanceled() {
        canceled = true;
    }

    /**
     * Throws once userCanceled() was called.
     */
    @Override
    public void throwCanceled() throws Exception {
        if (canceled)
            throw new Exception(name + " canceled");
    }

    public void setError(Throwable t) {
        error = t;
    }

    public Throwable getError() {
        return error;
    }
}
