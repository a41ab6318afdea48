/*
 * Holds one named serializable value attached to a task execution context, stored as a large
 * object and linked back to that context through the many-to-one taskExecutionContext reference.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * One keyed value (input or stats) of a task run, stored serialized.
 */
@Entity
public class TaskExecutionContextData extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private TaskExecutionContext taskExecutionContext;
    private String dataKey;
    @Lob
    private Serializable data;

    protected TaskExecutionContextData() {
    }

    public TaskExecutionContextData(TaskExecutionContext taskExecutionContext, String dataKey, Serializable data) {
        this.taskExecutionContext = taskExecutionContext;
        this.dataKey = dataKey;
        this.data = data;
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public String getDataKey() {
        return dataKey;
    }

    public Serializable getData() {
        return data;
    }

    /**
     * Only the value can change after construction; the context and the key have no setters.
     */
    public void setData(Serializable data) {
        this.data = data;
    }
}
