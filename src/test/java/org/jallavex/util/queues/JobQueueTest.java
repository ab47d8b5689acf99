package org.jallavex.util.queues;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JobQueueTest {

    /**
     * Blocks in processJob until quitJob is called.
     */
    static class BlockingJob implements IQueueJob {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch quit = new CountDownLatch(1);
        Thread ranOn;

        @Override
        public void processJob() throws Exception {
            ranOn = Thread.currentThread();
            started.countDown();
            quit.await(10, TimeUnit.SECONDS);
        }

        @Override
        public void quitJob() {
            quit.countDown();
        }

        @Override
        public String toString() {
            return "blocking job";
        }
    }

    @Test
    void runsInBackgroundAndCancelAllQuitsRunningAndDropsWaiting() throws Exception {
        JobQueue q = new JobQueue();
        assertEquals("", q.jobsInProgress());

        BlockingJob running = new BlockingJob();
        BlockingJob waiting = new BlockingJob();
        q.add(running);
        q.add(waiting);
        assertTrue(running.started.await(5, TimeUnit.SECONDS));

        assertNotSame(Thread.currentThread(), running.ranOn);
        assertTrue(running.ranOn.isDaemon());
        assertTrue(q.jobsInProgress().contains("blocking job"), q.jobsInProgress());
        assertSame(running, q.getRunning());
        assertEquals(List.of(running, waiting), q.getJobs());

        q.cancelAll("test");
        assertEquals(0, running.quit.getCount());
        assertTrue(q.waitIdle(5000));
        assertEquals("", q.jobsInProgress());
        assertEquals(1, waiting.started.getCount(), "a dropped job must not run");

        // The queue keeps working after a cancel.
        BlockingJob next = new BlockingJob();
        next.quitJob();
        q.add(next);
        assertTrue(q.waitIdle(5000));
        assertEquals(0, next.started.getCount());
    }
}
