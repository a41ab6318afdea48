/*
 * Checks the scheduler in two ways. nextRunPerFrequency uses detached schedules only and compares
 * each next run time with a calendar time built by at. The other two tests call TestServer.get so
 * the server and its database are up. One drives checkSchedules by hand with chosen times and
 * counts the stored run records. The other submits a WaitingTask, polls its stored state through
 * waitFor and cancels it.
 */
package com.dalralin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.facade.TaskFacade;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Scheduling rules, a schedule firing, and cancelling a run. */
class TaskSchedulerTest {

    /** Works until told to stop. */
    public static class WaitingTask extends Task {
        @Override
        public void execute(TaskExecutionContext ctx) throws Exception {
            // The 30-second cap ends the loop even without an interrupt signal, and it is longer
            // than waitFor's 20-second limit, so a cancel that does not work fails the test
            // instead of hanging it.
            long end = System.currentTimeMillis() + 30000;
            while (!hasInterruptSignal() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }

    /** Does nothing. */
    public static class QuickTask extends Task {
        @Override
        public void execute(TaskExecutionContext ctx) {
        }
    }

    /**
     * Builds a local time in the JVM's default zone with 1-based months, so the expected results
     * read as plain calendar times.
     */
    private static Date at(int year, int month, int day, int hour, int minute, int second) {
        return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault())
                .toInstant());
    }

    private static Date next(FrequencyType type, String expression, Date after) throws Exception {
        return new TaskSchedule(null, type, new CrontabEntry(expression)).getNextExecutionTime(after);
    }

    @Test
    void nextRunPerFrequency() throws Exception {
        Date after = at(2026, 3, 10, 10, 7, 30); // a Tuesday
        // Expressions read second, minute, hour, day of month, month, day of week, year. After
        // 10:07:30 the next quarter hour is 10:15, and minute 5 has already passed this hour, so
        // the hourly run is 11:05.
        assertEquals(at(2026, 3, 10, 10, 15, 0), next(FrequencyType.MINUTELY, "0 0/15 * ? * ? *", after));
        assertEquals(at(2026, 3, 10, 11, 5, 0), next(FrequencyType.HOURLY, "0 5 * ? * ? *", after));
        // Of hours 2 and 14, only 14:30 is still ahead today, and the first listed week day after
        // Tuesday is Saturday the 14th.
        assertEquals(at(2026, 3, 10, 14, 30, 0), next(FrequencyType.DAILY, "0 30 2,14 ? * ? *", after));
        assertEquals(at(2026, 3, 14, 22, 0, 0), next(FrequencyType.WEEKLY, "0 0 22 ? * 1,7 *", after));
        // The last-day marker gives 31 March, and since 2026 and 2027 have no 29 February the
        // yearly run falls in 2028.
        assertEquals(at(2026, 3, 31, 1, 0, 0),
                next(FrequencyType.MONTHLY, "0 0 1 " + CrontabEntry.LAST_DAY_VALUE + " * ? *", after));
        assertEquals(at(2028, 2, 29, 3, 0, 0), next(FrequencyType.YEARLY, "0 0 3 29 2 ? *", after));
        assertNull(next(FrequencyType.NOW, "* * * ? * ? *", after));
        TaskSchedule disabled = new TaskSchedule(null, FrequencyType.HOURLY, new CrontabEntry("0 5 * ? * ? *"));
        disabled.setEnabled(false);
        assertNull(disabled.getNextExecutionTime(after));
    }

    /**
     * Re-reads the run record every 100 ms for up to 20 s and returns the fresh copy, so the
     * caller can check its other fields.
     */
    private static TaskExecutionContext waitFor(TaskExecutionContext ctx, TaskState state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            TaskExecutionContext current = TaskFacade.getUpdatedTaskExecutionContext(ctx);
            if (current.getState() == state) {
                return current;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("run did not reach " + state);
    }

    @Test
    void scheduleFiresWhenDue() throws Exception {
        TestServer.get();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 2);
        TaskInstance instance = new TaskInstance("fires", QuickTask.class);
        // Names the minute and hour two minutes ahead, so the next run is about two minutes off
        // even when the hour or the day rolls over.
        TaskSchedule schedule = new TaskSchedule(instance, FrequencyType.DAILY, new CrontabEntry(
                "0 " + due.get(Calendar.MINUTE) + " " + due.get(Calendar.HOUR_OF_DAY) + " ? * ? *"));
        instance.getTaskScheduleCollection().add(schedule);
        EntityManagerFacade.persist(instance);

        TaskScheduler scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
        Date dueTime = schedule.getNextExecutionTime(new Date());
        // At the current time nothing is due yet; one second past the due time exactly one run
        // must start and the schedule must record its last run.
        scheduler.checkSchedules(new Date());
        assertEquals(0, runsOf(instance));
        scheduler.checkSchedules(new Date(dueTime.getTime() + 1000));
        assertEquals(1, runsOf(instance));
        assertTrue(EntityManagerFacade.find(TaskSchedule.class, schedule.getId()).getLastExecutionTime() != null);
    }

    private static long runsOf(TaskInstance instance) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ti", instance);
        // A JPQL COUNT yields a Long.
        return (Long) EntityManagerFacade.getSingleResultForQuery(
                "SELECT COUNT(x) FROM TaskExecutionContext AS x WHERE x.taskInstance = :ti", params);
    }

    @Test
    void runningTaskCanBeCancelled() throws Exception {
        TestServer.get();
        TaskScheduler scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(WaitingTask.class);
        scheduler.submit(ctx);
        waitFor(ctx, TaskState.RUNNING);
        // While the run is active the scheduler returns its task; once cancelled it returns null,
        // and a second cancel returns false.
        assertTrue(scheduler.getTask(ctx) != null);
        assertTrue(scheduler.cancelTask(ctx));
        TaskExecutionContext done = waitFor(ctx, TaskState.CANCELLED);
        assertTrue(done.getCompletionTime() != null);
        assertNull(scheduler.getTask(ctx));
        assertFalse(scheduler.cancelTask(ctx));
    }
}
