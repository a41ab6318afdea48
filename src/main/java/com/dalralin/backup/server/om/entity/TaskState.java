package com.dalralin.backup.server.om.entity;

/**
 * State of a task run; the declaration order is the sort order.
 */
public enum TaskState {
    QUEUED,
    RUNNING,
    FINISHED,
    ERROR,
    CANCELLED,
    DUPLICATE
}
