package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchedulingTimerTest {

    private final SchedulingTimer timer = new SchedulingTimer();

    /** A task that counts its runs; its first run fails, as a task may. */
    static class CountingTask extends TimerTask2 {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch twoMore = new CountDownLatch(2);
        final long first = System.currentTimeMillis() + 100;
        volatile long firstRunAt;

        @Override public String getName() { return "counting"; }
        @Override public Date getFirstDate() { return new Date(first); }
        @Override public long getRepeatDelay() { return 50; }
        @Override public void doTask() {
            if (runs.getAndIncrement() == 0) {
                firstRunAt = System.currentTimeMillis();
                throw new IllegalStateException("first run fails");
            }
            twoMore.countDown();
        }
    }

    @AfterEach
    void stop() {
        timer.shutdown();
    }

    @Test
    void scheduledTaskRunsAtItsTimeAndRepeatsAfterAFailure() throws Exception {
        CountingTask task = new CountingTask();
        timer.schedule(task);

        assertTrue(task.twoMore.await(5, TimeUnit.SECONDS));
        assertTrue(task.firstRunAt >= task.first, "not before its first date");
        assertTrue(task.runs.get() >= 3);

        timer.unregister("counting");
        Thread.sleep(100);
        int after = task.runs.get();
        Thread.sleep(200);
        assertEquals(after, task.runs.get(), "an unregistered task runs no more");
    }

    @Test
    void aNameIsScheduledOnce() {
        timer.schedule(new CountingTask());
        assertThrows(IllegalArgumentException.class, () -> timer.schedule(new CountingTask()));
    }

    @Test
    void nextOccurrenceAtHourIsWithinADayAndOnTheHour() {
        Date next = TimerTask2.nextOccurrenceAtHour(3);
        long wait = next.getTime() - System.currentTimeMillis();
        assertTrue(wait >= 0 && wait <= 24L * 3600 * 1000);
        assertEquals(0, next.getTime() % (60 * 1000));
        assertThrows(IllegalArgumentException.class, () -> TimerTask2.nextOccurrenceAtHour(24));
        assertEquals(7L * 24 * 3600 * 1000, TimerTask2.hoursToMillis(24 * 7));
    }
}
