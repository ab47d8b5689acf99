package org.jallavex.progress;

/**
 * Progress reporting and cancellation for long running work.
 */
public interface IProgressTask {

    /**
     * Sets the main task text.
     */
    void setTask(String task);

    /**
     * Sets the detail text below the task.
     */
    void setSubTask(String sub);

    /**
     * Throws when the user has canceled the work.
     */
    void throwCanceled() throws Exception;
}
