package wc.utils.jobqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.JobLock;
import wc.jetty.jal.jalJobqueue;
import wc.utils.utilProductPaths;

class jobQueueTest {

    private static final List<String> ran = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void productFolder() throws Exception {
        Path root = Files.createTempDirectory("jobqueue");
        utilProductPaths.reset(root.toString(), "cf");
        new File(utilProductPaths.getDbDirectory()).mkdirs();
    }

    /** A job that reports its progress and result, and can be held until released. */
    static class StepJob extends AbstractJob {
        final String name;
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        boolean hold;
        boolean fail;

        StepJob(String name) {
            super(JobDefaults.getSystemType(), AbstractJob.PRIORITY_MEDIUM);
            this.name = name;
            setDescription(name);
        }

        @Override
        public boolean performJob() {
            started.countDown();
            setProgress(50, name + " half way");
            if (hold) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ran.add(name);
            if (fail) {
                throw new IllegalStateException("broken");
            }
            setResultStatus(true);
            setResultDescription(name + " done");
            setProgress(100, null);
            return true;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    @Test
    void enqueuedJobRunsAndReportsProgressAndResult() throws Exception {
        jobQueue queue = jobQueue.getInstance();
        await(() -> !queue.isRunning());
        StepJob job = new StepJob("single");
        job.hold = true;

        assertEquals(jobQueue.RUNNING, queue.enqueue(job, jobQueue.MANUAL_JOB));
        assertTrue(job.started.await(10, TimeUnit.SECONDS));
        await(() -> job.getPercent() == 50);
        assertEquals(job, queue.getCurrentRunningData());
        assertEquals(job, queue.getJobById(job.getId()));
        assertTrue(queue.isJobEnqueued(job.getType()));
        assertEquals("single half way", queue.getCurrentRunningData().getDescription());

        job.release.countDown();
        await(job::isFrozen);
        assertTrue(job.isSuccess());
        assertEquals("single done", job.getProperties().get(AbstractJob.KEY_RESULT_DESCRIPTION));
        assertEquals(99, job.getPercent(), "progress is kept below 100");
        assertTrue(job.toJson().getBoolean("completed"));
        await(() -> queue.getJobById(job.getId()) == null);
        assertEquals(0, queue.totalJobs());
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(2), () -> job.addDependent(new StepJob("late"))),
                "a finished job takes no more dependents");
    }

    @Test
    void aJobWaitsForItsDependencyAndCancelledJobsNeverRun() throws Exception {
        jobQueue queue = jobQueue.getInstance();
        await(() -> !queue.isRunning());
        StepJob blocker = new StepJob("blocker");
        blocker.hold = true;
        StepJob first = new StepJob("first");
        first.fail = true;
        StepJob second = new StepJob("second");
        StepJob dropped = new StepJob("dropped");
        assertTrue(second.addDependency(first));

        queue.enqueue(blocker, jobQueue.MANUAL_JOB);
        assertTrue(blocker.started.await(10, TimeUnit.SECONDS));
        queue.enqueue(second, jobQueue.MANUAL_JOB);
        queue.enqueue(first, jobQueue.MANUAL_JOB);
        queue.enqueue(dropped, jobQueue.MANUAL_JOB);
        assertEquals(4, queue.totalJobs());
        assertFalse(second.isReady());
        assertTrue(second.getDescriptionWithDependencies().contains("Waiting for jobs:<br>first"));

        queue.removeJobs(new int[] { dropped.getId() });
        assertTrue(dropped.isCancelled());
        assertTrue(dropped.getDescription().startsWith("Canceling..."));
        assertFalse(dropped.isSuccess());
        assertEquals(3, queue.totalJobs());

        blocker.release.countDown();
        await(second::isFrozen);
        assertTrue(first.getProperties().get("EXCEPTION").contains("broken"), "a failing job keeps its exception");
        assertTrue(second.isSuccess(), "a failed job still releases the jobs waiting on it");
        assertEquals(List.of("blocker", "first", "second"), ran.subList(ran.indexOf("blocker"), ran.size()));
        assertNull(queue.getJobById(dropped.getId()));
    }

    @Test
    void waitingJobsReportTheirPlaceInTheQueue() throws Exception {
        jobQueue queue = jobQueue.getInstance();
        await(() -> !queue.isRunning());
        StepJob blocker = new StepJob("running");
        blocker.hold = true;
        StepJob first = new StepJob("next");
        StepJob second = new StepJob("after next");
        queue.enqueue(blocker, jobQueue.MANUAL_JOB);
        assertTrue(blocker.started.await(10, TimeUnit.SECONDS));
        queue.enqueue(first, jobQueue.MANUAL_JOB);
        queue.enqueue(second, jobQueue.MANUAL_JOB);

        assertEquals(0, queue.isReportEnqueued(blocker.hashCode()));
        assertEquals(2, queue.isReportEnqueued(first.hashCode()));
        assertEquals(3, queue.isReportEnqueued(second.hashCode()));
        blocker.release.countDown();
        await(() -> second.isFrozen() && queue.totalJobs() == 0);
    }

    @Test
    void aJobThatHasReleasedItsDependentsCanStillBeCancelled() throws Exception {
        jobQueue queue = jobQueue.getInstance();
        await(() -> !queue.isRunning());
        StepJob job = new StepJob("finished");
        queue.enqueue(job, jobQueue.MANUAL_JOB);
        await(() -> job.isFrozen() && queue.getJobById(job.getId()) == null);

        assertTimeoutPreemptively(Duration.ofSeconds(2), job::cancelJob);
        assertTrue(job.isCancelled());
    }

    @Test
    void theConsolesLockReleaseLeavesTheLockExclusive() throws Exception {
        jobQueue queue = jobQueue.getInstance();
        await(() -> !queue.isRunning());
        jalJobqueue.releaseLock();
        JobLock lock = queue.lockGet();
        lock.acquireUninterruptibly();
        try {
            assertFalse(lock.tryAcquire(1), "a reader got in beside the writer: " + lock);
        } finally {
            lock.release();
        }
        assertEquals("jobQueue lock (10 of 10 free)", lock.toString());
    }
}
