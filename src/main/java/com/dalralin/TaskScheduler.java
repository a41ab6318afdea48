package com.dalralin;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs task executions on a small thread pool and fires enabled scheduled tasks (policies) when their crontab entry
 * comes due. Each run is a TaskExecutionContext: QUEUED when submitted, RUNNING while the task executes, then
 * FINISHED, ERROR or CANCELLED; it is merged to the database every second while it runs and at its end.
 */
public class TaskScheduler {
    private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

    /**
     * At most three runs execute at once; any further submitted runs wait in the pool's queue and
     * stay QUEUED until a thread is free.
     */
    private static final int POOL_SIZE = 3;
    private static final long SAVE_PERIOD_MILLIS = 1000L;
    /**
     * Schedules are checked every ten seconds, so a policy can start up to about ten seconds after
     * its due time.
     */
    private static final long SCHEDULE_CHECK_MILLIS = 10000L;

    /** A submitted, not yet ended run. */
    private static class LiveTask {
        final TaskExecutionContext ctx;
        final Task task;
        volatile Future<?> future;
        volatile boolean started;

        LiveTask(TaskExecutionContext ctx, Task task) {
            this.ctx = ctx;
            this.task = task;
        }
    }

    /**
     * Pool threads remove entries while other threads look up and iterate, hence the concurrent
     * map.
     */
    private final Map<UUID, LiveTask> liveTasks = new ConcurrentHashMap<UUID, LiveTask>();
    /** Next due time per schedule, with the crontab expression it was computed from. */
    private final Map<UUID, Object[]> nextRuns = new HashMap<UUID, Object[]>();
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private boolean started;

    TaskScheduler() {
    }

    private synchronized ScheduledExecutorService getTimer() {
        if (timer == null) {
            // Daemon threads, so neither pool keeps the JVM alive on their own.
            pool = Executors.newFixedThreadPool(POOL_SIZE, r -> daemon(r, "task-runner"));
            timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "task-scheduler"));
        }
        return timer;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Ends the runs a previous start left queued or running (as CANCELLED), then starts checking the schedules. */
    synchronized void start() {
        if (!started) {
            started = true;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cancelled", TaskState.CANCELLED);
            params.put("now", new Date());
            params.put("live", Arrays.asList(TaskState.QUEUED, TaskState.RUNNING));
            // runs submitted here before the start are this process's own and stay live
            List<UUID> mine = new ArrayList<UUID>(liveTasks.keySet());
            // The NOT IN clause is added only when there are such runs, so the query never carries
            // an empty list.
            if (!mine.isEmpty()) {
                params.put("mine", mine);
            }
            EntityManagerFacade.executeUpdate("UPDATE TaskExecutionContext x SET x.state = :cancelled,"
                    + " x.completionTime = :now, x.shouldBeInScheduler = false, x.canBeCanceled = false,"
                    + " x.running = false"
                    + " WHERE x.state IN :live" + (mine.isEmpty() ? "" : " AND x.id NOT IN :mine"), params);
            // A fixed delay, not a fixed rate: a slow check pushes the next one back instead of
            // piling checks up. The first check runs at once.
            getTimer().scheduleWithFixedDelay(() -> checkSchedules(new Date()), 0, SCHEDULE_CHECK_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Queues a run: ctx carries its taskClass (and agent, taskInstance, taskSchedule where they apply) and its
     * inputs in context data. It is persisted QUEUED and run on the pool.
     */
    public TaskExecutionContext submit(TaskExecutionContext ctx) {
        Task task;
        try {
            // The task is created before anything is persisted, so a class without a no-argument
            // constructor fails without leaving a QUEUED row behind.
            task = ctx.getTaskClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create task " + ctx.getTaskClass(), e);
        }
        ctx.setState(TaskState.QUEUED);
        ctx.setScheduledTime(new Date());
        ctx.setShouldBeInScheduler(true);
        ctx.setCanBeCanceled(true);
        if (ctx.getTaskPriority() == null) {
            ctx.setTaskPriority(5);
        }
        EntityManagerFacade.persist(ctx);
        final LiveTask live = new LiveTask(ctx, task);
        ctx.setTask(task);
        // The run is registered before it reaches the pool. A fast run calls end(), which removes
        // the entry; registering afterwards could leave a stale entry.
        liveTasks.put(ctx.getId(), live);
        // This makes sure the pool exists even when start() has not been called.
        getTimer();
        live.future = pool.submit(() -> run(live));
        return ctx;
    }

    /** The live task of a run, or null when it is not queued or running here. */
    public Task getTask(TaskExecutionContext ctx) {
        LiveTask live = liveTasks.get(ctx.getId());
        return live == null ? null : live.task;
    }

    /**
     * Cancels a run: a queued one is dropped and ends CANCELLED; a running one gets the interrupt signal and ends
     * CANCELLED when its task stops. False when the run is not live.
     */
    public boolean cancelTask(TaskExecutionContext ctx) {
        LiveTask live = liveTasks.get(ctx.getId());
        if (live == null) {
            return false;
        }
        // The interrupt signal goes out first; a run that has already started sees it and ends as
        // CANCELLED in run().
        live.task.interrupt();
        synchronized (live) {
            // cancel(false) also succeeds on a task that has begun, so the started check keeps
            // end() from being called a second time for a running run. A null future means the run
            // is already with the pool but not yet attached, so only the signal applies.
            if (!live.started && live.future != null && live.future.cancel(false)) {
                end(live, TaskState.CANCELLED);
            }
        }
        return true;
    }

    /** True when a run of this task instance is queued or running. */
    public boolean isRunning(TaskInstance instance) {
        for (LiveTask live : liveTasks.values()) {
            // Runs without a task instance never match.
            if (live.ctx.getTaskInstance() != null && live.ctx.getTaskInstance().getId().equals(instance.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits a run of a scheduled task (a data protection policy): its agent, disk safe, instance and spec go into
     * the context data.
     */
    public TaskExecutionContext launch(TaskSchedule schedule) {
        TaskInstance instance = schedule.getTaskInstance();
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(instance.getTaskClass());
        ctx.setTaskInstance(instance);
        ctx.setTaskSchedule(schedule);
        // The last execution time is saved before submitting, so it is set even if submit()
        // throws.
        schedule.setLastExecutionTime(new Date());
        EntityManagerFacade.merge(schedule);
        if (instance instanceof AgentTaskInstance) {
            ctx.setAgent(((AgentTaskInstance) instance).getAgent());
            ctx.setContextData("agentDetails", ((AgentTaskInstance) instance).getAgent());
        }
        if (instance instanceof DiskSafeTaskInstance) {
            ctx.setContextData("diskSafeDetails", ((DiskSafeTaskInstance) instance).getDiskSafePointer());
        }
        ctx.setContextData("taskInstanceDetails", instance);
        Serializable spec = instance.getTaskData().getSerializable("dataProtectionPolicySpec");
        if (spec != null) {
            ctx.setContextData("dataProtectionPolicySpec", spec);
        }
        return submit(ctx);
    }

    private void run(LiveTask live) {
        TaskExecutionContext ctx = live.ctx;
        synchronized (live) {
            // This pairs with cancelTask: either the cancel wins and the run does nothing, or
            // started is set first and the cancel leaves ending to this method. A null future here
            // means it cannot have been cancelled yet.
            if (live.future != null && live.future.isCancelled()) {
                return;
            }
            live.started = true;
        }
        // The saver thread merges under the same lock, so a save never sees a state without its
        // time.
        synchronized (ctx) {
            ctx.setState(TaskState.RUNNING);
            ctx.setExecutionTime(new Date());
        }
        // This saves at once so RUNNING shows without waiting for the first periodic save.
        save(ctx);
        ScheduledFuture<?> saver = getTimer().scheduleAtFixedRate(() -> save(ctx), SAVE_PERIOD_MILLIS,
                SAVE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        TaskState state;
        try {
            live.task.execute(ctx);
            // A task that returns normally after receiving the interrupt signal still counts as
            // cancelled.
            state = live.task.hasInterruptSignal() ? TaskState.CANCELLED : TaskState.FINISHED;
        } catch (Throwable t) {
            if (live.task.hasInterruptSignal()) {
                state = TaskState.CANCELLED;
            } else {
                state = TaskState.ERROR;
                logger.log(Level.WARNING, "Task " + ctx.getTaskClass().getSimpleName() + " failed", t);
                // The first LocalizedException in the cause chain supplies the user's message key;
                // otherwise the generic key is used with the throwable's text.
                LocalizedException le = findLocalizedException(t);
                if (le != null) {
                    ctx.addLogMessage(Level.SEVERE, TaskLogMessage.LogMessageSource.SERVER, le.getMsgKey(),
                            le.getVarArgs());
                } else {
                    ctx.addLogMessage(Level.SEVERE, TaskLogMessage.LogMessageSource.SERVER,
                            "Errors.UI.task-failed", String.valueOf(t));
                }
            }
        } finally {
            saver.cancel(false);
        }
        end(live, state);
    }

    private void end(LiveTask live, TaskState state) {
        TaskExecutionContext ctx = live.ctx;
        synchronized (ctx) {
            ctx.setState(state);
            ctx.setCompletionTime(new Date());
            ctx.setShouldBeInScheduler(false);
            ctx.setCanBeCanceled(false);
            ctx.setRunningStatus(false, null);
        }
        save(ctx);
        // The entry is removed only after the final save, so isRunning stays true, and the
        // schedule cannot fire again, until the end state is stored.
        liveTasks.remove(ctx.getId());
    }

    private static LocalizedException findLocalizedException(Throwable t) {
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e instanceof LocalizedException) {
                return (LocalizedException) e;
            }
        }
        return null;
    }

    private static void save(TaskExecutionContext ctx) {
        try {
            synchronized (ctx) {
                EntityManagerFacade.merge(ctx);
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Could not save task execution context " + ctx.getId(), e);
        }
    }

    /**
     * Fires every enabled, scheduled task whose next run, as worked out at an earlier check, has come by now; then
     * works out the next runs after now.
     */
    synchronized void checkSchedules(Date now) {
        try {
            Map<UUID, Object[]> seen = new HashMap<UUID, Object[]>();
            for (TaskSchedule schedule : EntityManagerFacade.findAll(TaskSchedule.class)) {
                // Schedules without a next time are skipped and, being left out of seen, are
                // forgotten.
                if (schedule.getNextExecutionTime(now) == null) {
                    continue;
                }
                String expression = schedule.getCrontabEntry().getCronExpression();
                Object[] known = nextRuns.get(schedule.getId());
                // A schedule seen for the first time, or whose expression changed, gets a fresh
                // due time and does not fire on this check.
                Date next = (known != null && expression.equals(known[0])) ? (Date) known[1] : null;
                // While the previous run is still live the old due time is kept. The schedule then
                // fires once at the first check after that run ends. For example, due at 02:00
                // with a run lasting until 02:15, it fires at the first check after 02:15.
                if (next != null && !next.after(now) && !isRunning(schedule.getTaskInstance())) {
                    launch(schedule);
                    next = null;
                }
                if (next == null) {
                    next = schedule.getNextExecutionTime(now);
                }
                seen.put(schedule.getId(), new Object[] { expression, next });
            }
            // The map is replaced whole, so deleted schedules drop out.
            nextRuns.clear();
            nextRuns.putAll(seen);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Could not check task schedules", e);
        }
    }
}
