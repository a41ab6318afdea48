package com.dalralin;

/**
 * Holds the server's one task scheduler.
 */
public class TaskSchedulerWrapper {
    private static final TaskSchedulerWrapper instance = new TaskSchedulerWrapper();

    private final TaskScheduler taskScheduler = new TaskScheduler();

    private TaskSchedulerWrapper() {
    }

    public static TaskSchedulerWrapper getInstance() {
        return instance;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /** Starts firing policies on their schedules. Tasks can be submitted before. */
    public void start() {
        taskScheduler.start();
    }
}
