/*
 * Records one log entry of a task run as a message key plus serializable parameters, so the text
 * can be built later, together with a level, a source and a creation timestamp. Each message
 * belongs to an execution context and may be tied to an alert afterwards through setTaskAlert; the
 * other fields are fixed once constructed.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One log message of a task run: an i18n key with its parameters, a level and its source.
 */
@Entity
public class TaskLogMessage extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /** Where a message was produced. */
    public enum LogMessageSource {
        AGENT,
        SERVER
    }

    @ManyToOne
    private TaskExecutionContext taskExecutionContext;
    /** the alert this message reports, if any */
    @ManyToOne
    private TaskAlert taskAlert;
    @Temporal(TemporalType.TIMESTAMP)
    private Date messageTime;
    @Convert(converter = LevelConverter.class)
    private Level messageLevel;
    /**
     * Stored by constant name, so renaming AGENT or SERVER leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private LogMessageSource messageSource;
    private String messageKey;
    /**
     * Kept as an ArrayList, which is Serializable, so the whole parameter list is written as a
     * single large object.
     */
    @Lob
    private ArrayList<Serializable> messageParameters;

    protected TaskLogMessage() {
    }

    public TaskLogMessage(TaskExecutionContext taskExecutionContext, Level messageLevel,
            LogMessageSource messageSource, String messageKey, Serializable... messageParameters) {
        this.taskExecutionContext = taskExecutionContext;
        // The timestamp is taken when the object is built, not when it is persisted.
        this.messageTime = new Date();
        this.messageLevel = messageLevel;
        this.messageSource = messageSource;
        this.messageKey = messageKey;
        // The varargs array is copied into a new list; with no parameters the list is empty rather
        // than null.
        this.messageParameters = new ArrayList<Serializable>(Arrays.asList(messageParameters));
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public TaskAlert getTaskAlert() {
        return taskAlert;
    }

    public void setTaskAlert(TaskAlert taskAlert) {
        this.taskAlert = taskAlert;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public Level getMessageLevel() {
        return messageLevel;
    }

    public LogMessageSource getMessageSource() {
        return messageSource;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Returns the stored list itself, so changes to it change the entity.
     */
    public Collection<Serializable> getMessageParameters() {
        return messageParameters;
    }
}
