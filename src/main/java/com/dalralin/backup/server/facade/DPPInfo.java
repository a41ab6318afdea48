/*
 * Flattens a policy task instance into plain, serializable fields so the policy pages can read and
 * edit them without holding the entity. The TaskInstance constructor reads identity fields from
 * the instance. It reads limits and edit history from the spec stored in its task data, flags from
 * other task-data keys, and timing from its first schedule. The no-argument constructor leaves
 * every field null. The last-edited, execution-time and schedule-id fields have no setters, so
 * only the TaskInstance constructor ever fills them.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskDataMap;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;

import java.io.Serializable;
import java.util.Date;

/**
 * Summary of a data protection policy (its task instance, schedule and spec), as the policy pages show and edit it.
 */
public class DPPInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null unless the source instance is an AgentTaskInstance.
     */
    protected Agent agent;
    /**
     * Null unless the source instance is a DiskSafeTaskInstance.
     */
    protected DiskSafePointer pointer;
    protected String name;
    protected String description;
    /**
     * Enabled and the other schedule fields below stay null when the instance has no schedule.
     */
    protected Boolean enabled;
    protected FrequencyType frequencyType;
    protected CrontabEntry crontabEntry;
    protected Integer recoveryPointLimit;
    protected Boolean forceMD5;
    protected Boolean skipAllVSSWriters;
    protected Boolean excludeKnownDiskSafes;
    protected String rotationType;
    /**
     * Copied from the spec, so it is null when the task data holds no spec under
     * TaskFacade.SPEC_KEY.
     */
    protected User lastEditedBy;
    protected Date lastEditedOn;
    protected Date lastExecutionTime;
    protected Date nextExecutionTime;
    protected UUID taskInstanceID;
    protected UUID taskScheduleID;

    public DPPInfo() {
    }

    /** The summary of a policy task instance, with its first schedule and the times of its last and next runs. */
    public DPPInfo(TaskInstance instance) {
        this.taskInstanceID = instance.getId();
        this.name = instance.getName();
        this.description = instance.getDescription();
        // The two instanceof checks are independent: an instance of both types fills agent and
        // pointer, and an instance of neither leaves both null.
        if (instance instanceof AgentTaskInstance) {
            this.agent = ((AgentTaskInstance) instance).getAgent();
        }
        if (instance instanceof DiskSafeTaskInstance) {
            this.pointer = ((DiskSafeTaskInstance) instance).getDiskSafePointer();
        }
        TaskDataMap data = instance.getTaskData();
        // A missing spec leaves the limit and last-edited fields null. A value of another type
        // under SPEC_KEY makes this cast throw ClassCastException.
        DataProtectionPolicySpec spec = (DataProtectionPolicySpec) data.getSerializable(TaskFacade.SPEC_KEY);
        if (spec != null) {
            this.recoveryPointLimit = spec.getRecoveryPointLimit();
            this.lastEditedBy = spec.getLastEditedBy();
            this.lastEditedOn = spec.getLastEdited();
        }
        // Boolean.TRUE.equals yields false for a missing key, a null or a non-Boolean value, so
        // forceMD5 and skipAllVSSWriters are never null after this constructor.
        this.forceMD5 = Boolean.TRUE.equals(data.getSerializable(TaskFacade.FORCE_MD5_KEY));
        this.skipAllVSSWriters = Boolean.TRUE.equals(data.getSerializable(TaskFacade.SKIP_ALL_VSS_WRITERS_KEY));
        // Unlike the two flags above, this is a plain cast: a missing key gives null, and a
        // non-Boolean value throws ClassCastException.
        this.excludeKnownDiskSafes = (Boolean) data.getSerializable(TaskFacade.EXCLUDE_KNOWN_DISK_SAFES_KEY);
        if (!instance.getTaskScheduleCollection().isEmpty()) {
            // Only the first schedule in the collection's iteration order is used; any further
            // schedules are ignored.
            TaskSchedule schedule = instance.getTaskScheduleCollection().iterator().next();
            this.taskScheduleID = schedule.getId();
            this.frequencyType = schedule.getFrequencyType();
            this.crontabEntry = schedule.getCrontabEntry();
            this.enabled = schedule.isEnabled();
            this.lastExecutionTime = schedule.getLastExecutionTime();
            // The next run is computed against the clock at construction, so the value can fall
            // behind the real next run while this object is kept.
            this.nextExecutionTime = schedule.getNextExecutionTime(new Date());
        }
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public DiskSafePointer getPointer() {
        return pointer;
    }

    public void setPointer(DiskSafePointer pointer) {
        this.pointer = pointer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    public Integer getRecoveryPointLimit() {
        return recoveryPointLimit;
    }

    public void setRecoveryPointLimit(Integer recoveryPointLimit) {
        this.recoveryPointLimit = recoveryPointLimit;
    }

    public Boolean getForceMD5() {
        return forceMD5;
    }

    public void setForceMD5(Boolean forceMD5) {
        this.forceMD5 = forceMD5;
    }

    public Boolean getSkipAllVSSWriters() {
        return skipAllVSSWriters;
    }

    public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
        this.skipAllVSSWriters = skipAllVSSWriters;
    }

    public Boolean getExcludeKnownDiskSafes() {
        return excludeKnownDiskSafes;
    }

    public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
        this.excludeKnownDiskSafes = excludeKnownDiskSafes;
    }

    public String getRotationType() {
        return rotationType;
    }

    public User getLastEditedBy() {
        return lastEditedBy;
    }

    public Date getLastEditedOn() {
        return lastEditedOn;
    }

    public Date getLastExecutionTime() {
        return lastExecutionTime;
    }

    public Date getNextExecutionTime() {
        return nextExecutionTime;
    }

    public UUID getTaskInstanceID() {
        return taskInstanceID;
    }

    public void setTaskInstanceID(UUID taskInstanceID) {
        this.taskInstanceID = taskInstanceID;
    }

    public UUID getTaskScheduleID() {
        return taskScheduleID;
    }
}
