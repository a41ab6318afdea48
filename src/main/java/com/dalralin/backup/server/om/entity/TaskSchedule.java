/*
 * Describes when a task instance runs: a frequency type, a crontab entry, an enabled flag and the
 * time of the last run. getNextExecutionTime combines these, returning null for disabled
 * schedules, for schedules without a crontab entry and for the NOW frequency, and otherwise asking
 * the crontab entry for the next valid time after a given moment.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.FrequencyType;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * When a task instance runs: its frequency and crontab entry, and whether it is enabled.
 */
@Entity
public class TaskSchedule extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the link behind TaskInstance's schedule collection: a schedule is tied to its
     * instance only through this field.
     */
    @ManyToOne
    private TaskInstance taskInstance;
    @Enumerated(EnumType.STRING)
    private FrequencyType frequencyType;
    @Embedded
    private CrontabEntry crontabEntry;
    /**
     * Defaults to true and neither constructor changes it, so every new schedule starts enabled.
     */
    private boolean enabled = true;
    /**
     * Null until setLastExecutionTime is called; nothing in this class sets it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastExecutionTime;

    public TaskSchedule() {
    }

    public TaskSchedule(TaskInstance taskInstance, FrequencyType frequencyType, CrontabEntry crontabEntry) {
        this.taskInstance = taskInstance;
        this.frequencyType = frequencyType;
        this.crontabEntry = crontabEntry;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }

    public FrequencyType getFrequencyType() {
        return frequencyType;
    }

    public void setFrequencyType(FrequencyType frequencyType) {
        this.frequencyType = frequencyType;
    }

    public CrontabEntry getCrontabEntry() {
        return crontabEntry;
    }

    public void setCrontabEntry(CrontabEntry crontabEntry) {
        this.crontabEntry = crontabEntry;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** the same flag as {@link #isEnabled()} */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(Date lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    /** @return the next time the schedule fires after the given time, or null (disabled, or never) */
    public Date getNextExecutionTime(Date after) {
        // NOW counts as having no next time even when a crontab entry is present, e.g. an enabled
        // NOW schedule with an entry still returns null.
        if (!enabled || crontabEntry == null || frequencyType == FrequencyType.NOW) {
            return null;
        }
        return crontabEntry.getNextValidTimeAfter(after);
    }
}
