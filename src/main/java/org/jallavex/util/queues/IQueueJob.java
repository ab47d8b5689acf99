package org.jallavex.util.queues;

/**
 * A unit of work run by a JobQueue. toString() describes the job in the status view.
 */
public interface IQueueJob {

    void processJob() throws Exception;

    /**
     * Asks a running job to stop. Jobs that cannot be stopped keep this no-op.
     */
    default void quitJob() {
    }
}
