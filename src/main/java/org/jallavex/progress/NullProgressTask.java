package org.jallavex.progress;

/**
 * A task that shows nothing and is never canceled.
 */
public class NullProgressTask implements IProgressTask {

    @Override
    public void setTask(String task) {
    }

    @Override
    public void setSubTask(String sub) {
    }

    @Override
    public void throwCanceled() {
    }
}
