package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One run of a task: what runs (task class, and the agent, task instance and schedule where they
 * apply), its state and times, its keyed data (inputs and stats), running status, log messages and
 * alerts. The helpers that change it are synchronized: whoever merges it while a task runs should hold
 * its lock ({@code synchronized (ctx)}). Log messages and alerts are saved when it is merged.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TaskExecutionContext extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @Convert(converter = TaskClassConverter.class)
    private Class<? extends Task> taskClass;
    @ManyToOne
    private Agent agent;
    @ManyToOne
    private TaskInstance taskInstance;
    @ManyToOne
    private TaskSchedule taskSchedule;
    @Enumerated(EnumType.STRING)
    private TaskState state;
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date executionTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date completionTime;
    private Integer taskPriority;
    private Boolean shouldBeInScheduler = Boolean.FALSE;
    private Boolean canBeCanceled = Boolean.TRUE;

    private boolean running;
    private String runningStatusKey;
    @Lob
    private ArrayList<Serializable> runningStatusParameters = new ArrayList<Serializable>();
    private String verboseRunningStatusKey;
    @Lob
    private ArrayList<Serializable> verboseRunningStatusParameters = new ArrayList<Serializable>();

    @OneToMany(mappedBy = "taskExecutionContext", fetch = FetchType.EAGER, cascade = CascadeType.ALL,
            orphanRemoval = true)
    @MapKey(name = "dataKey")
    @Fetch(FetchMode.SELECT)
    private Map<String, TaskExecutionContextData> data = new HashMap<String, TaskExecutionContextData>();

    @OneToMany(mappedBy = "taskExecutionContext", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Fetch(FetchMode.SELECT)
    private Collection<TaskAlert> taskAlertCollection = new ArrayList<TaskAlert>();

    /** read with EntityManagerFacade queries (paged), not loaded with the context */
    @OneToMany(mappedBy = "taskExecutionContext", cascade = CascadeType.ALL)
    private Collection<TaskLogMessage> taskLogMessageCollection = new ArrayList<TaskLogMessage>();

    /** the live task, set by the scheduler while it runs */
    @Transient
    private transient Task task;

    public TaskExecutionContext() {
    }

    public Class<? extends Task> getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(Class<? extends Task> taskClass) {
        this.taskClass = taskClass;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /** @return the task instance, or null (a run not started from an instance, or a removed one) */
    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }

    public TaskSchedule getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(TaskSchedule taskSchedule) {
        this.taskSchedule = taskSchedule;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    /** @return milliseconds from execution to completion (or to now while running); 0 if not started */
    public Long getJobRunTime() {
        if (executionTime == null) {
            return 0L;
        }
        Date end = completionTime == null ? new Date() : completionTime;
        return Math.max(0L, end.getTime() - executionTime.getTime());
    }

    public Integer getTaskPriority() {
        return taskPriority;
    }

    public void setTaskPriority(Integer taskPriority) {
        this.taskPriority = taskPriority;
    }

    public Boolean isShouldBeInScheduler() {
        return shouldBeInScheduler;
    }

    public void setShouldBeInScheduler(Boolean shouldBeInScheduler) {
        this.shouldBeInScheduler = shouldBeInScheduler;
    }

    public Boolean isCanBeCanceled() {
        return canBeCanceled;
    }

    public void setCanBeCanceled(Boolean canBeCanceled) {
        this.canBeCanceled = canBeCanceled;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    // ---- data ----

    public Map<String, TaskExecutionContextData> getData() {
        return data;
    }

    /** @return the value stored under key, or null */
    public Object getContextData(String key) {
        TaskExecutionContextData entry = data.get(key);
        return entry == null ? null : entry.getData();
    }

    /** Stores (or replaces) the value under key. */
    public synchronized void setContextData(String key, Serializable value) {
        TaskExecutionContextData entry = data.get(key);
        if (entry == null) {
            data.put(key, new TaskExecutionContextData(this, key, value));
        } else {
            entry.setData(value);
        }
    }

    /** @return a copy of the data, key to value */
    public TaskDataMap getTaskData() {
        TaskDataMap map = new TaskDataMap();
        for (Map.Entry<String, TaskExecutionContextData> e : data.entrySet()) {
            map.put(e.getKey(), e.getValue().getData());
        }
        return map;
    }

    // ---- running status ----

    public boolean isRunning() {
        return running;
    }

    public String getRunningStatusKey() {
        return runningStatusKey;
    }

    public List<Serializable> getRunningStatusParameters() {
        return runningStatusParameters;
    }

    public String getVerboseRunningStatusKey() {
        return verboseRunningStatusKey;
    }

    public List<Serializable> getVerboseRunningStatusParameters() {
        return verboseRunningStatusParameters;
    }

    /** Sets whether the task is working, with an i18n status message; stopping clears the verbose status. */
    public synchronized void setRunningStatus(boolean running, String key, Serializable... params) {
        this.running = running;
        this.runningStatusKey = key;
        this.runningStatusParameters = new ArrayList<Serializable>(Arrays.asList(params));
        if (!running) {
            setVerboseRunningStatus(null);
        }
    }

    /** Sets the detail status (e.g. the file being read); a null key clears it. */
    public synchronized void setVerboseRunningStatus(String key, Serializable... params) {
        this.verboseRunningStatusKey = key;
        this.verboseRunningStatusParameters = new ArrayList<Serializable>(Arrays.asList(params));
    }

    // ---- log messages and alerts ----

    public Collection<TaskAlert> getTaskAlertCollection() {
        return taskAlertCollection;
    }

    public Integer getTaskAlertCollectionSize() {
        return taskAlertCollection.size();
    }

    /** Adds a log message; it is saved with the next merge. */
    public synchronized TaskLogMessage addLogMessage(Level level, TaskLogMessage.LogMessageSource source, String key,
            Serializable... params) {
        TaskLogMessage message = new TaskLogMessage(this, level, source, key, params);
        if (!Hibernate.isInitialized(taskLogMessageCollection)) {
            taskLogMessageCollection = new ArrayList<TaskLogMessage>();
        }
        taskLogMessageCollection.add(message);
        return message;
    }

    /** Adds an alert, also logged at SEVERE; it is saved with the next merge. */
    public synchronized void addAlert(String key, Serializable... params) {
        TaskAlert alert = new TaskAlert(this, key, params);
        taskAlertCollection.add(alert);
        TaskLogMessage message = addLogMessage(Level.SEVERE, TaskLogMessage.LogMessageSource.SERVER, key, params);
        message.setTaskAlert(alert);
        alert.getTaskLogMessageCollection().add(message);
    }
}
