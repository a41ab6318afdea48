package com.dalralin.backup.server.om.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * A unit of work run by the task scheduler; each run has a {@link TaskExecutionContext}.
 * Subclasses have a public no-arg constructor.
 */
public abstract class Task {
    private volatile boolean interruptSignal;

    public boolean hasInterruptSignal() {
        return interruptSignal;
    }

    public void interrupt() {
        interruptSignal = true;
    }

    /** Runs the task. ctx is persisted and RUNNING; inputs come from ctx.getContextData(key);
     *  log through ctx, put stats with ctx.setContextData; throw to end the run in ERROR. */
    public abstract void execute(TaskExecutionContext ctx) throws Exception;
}
