/*
 * Records one problem raised by a task run as a message key with serializable parameters, a
 * timestamp and the log messages linked to it. The constructor copies the parameters into a list
 * stored as a LOB and sets the time. Linked log messages load eagerly and are persisted or removed
 * with the alert.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A problem reported by a task run (an i18n key with parameters), with the log messages about it.
 */
@Entity
public class TaskAlert extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private TaskExecutionContext taskExecutionContext;
    private String alertKey;
    @Lob
    private ArrayList<Serializable> messageParameters;
    @Temporal(TemporalType.TIMESTAMP)
    private Date alertTime;

    /**
     * Inverse side owned by each message's taskAlert field; cascade ALL persists messages added
     * here when the alert is saved, provided each message also references the alert.
     */
    @OneToMany(mappedBy = "taskAlert", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Fetch(FetchMode.SELECT)
    private Collection<TaskLogMessage> taskLogMessageCollection = new ArrayList<TaskLogMessage>();

    protected TaskAlert() {
    }

    /**
     * The varargs array is copied into a new list, so later changes to the caller's array do not
     * reach the stored parameters.
     */
    public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey, Serializable... messageParameters) {
        this.taskExecutionContext = taskExecutionContext;
        this.alertKey = alertKey;
        this.messageParameters = new ArrayList<Serializable>(Arrays.asList(messageParameters));
        // The time is set when the object is created, not when it is persisted.
        this.alertTime = new Date();
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public String getAlertKey() {
        return alertKey;
    }

    public Collection<Serializable> getMessageParameters() {
        return messageParameters;
    }

    public Date getAlertTime() {
        return alertTime;
    }

    public Collection<TaskLogMessage> getTaskLogMessageCollection() {
        return taskLogMessageCollection;
    }
}
