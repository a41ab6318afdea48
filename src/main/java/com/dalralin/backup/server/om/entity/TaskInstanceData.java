/*
 * Holds one named serializable value of a task instance, stored as a large object and linked to
 * its owner through the many-to-one taskInstance reference.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * One keyed value (e.g. the policy spec) of a task instance, stored serialized.
 */
@Entity
public class TaskInstanceData extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private TaskInstance taskInstance;
    private String dataKey;
    @Lob
    private Serializable data;

    protected TaskInstanceData() {
    }

    /**
     * The dataKey given here becomes this row's key in TaskInstance.getData, so it should match
     * the key the row is put under.
     */
    public TaskInstanceData(TaskInstance taskInstance, String dataKey, Serializable data) {
        this.taskInstance = taskInstance;
        this.dataKey = dataKey;
        this.data = data;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public String getDataKey() {
        return dataKey;
    }

    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
