/*
 * Persists a configured task: a display name, a description, the Task class to run, keyed
 * serialized data entries and its schedules. The data map and the schedule collection belong to
 * this entity: they load eagerly with separate selects, cascade every operation, and delete rows
 * removed from them. getTaskData flattens the data rows into a plain key-to-value map for callers
 * that do not need the entity rows. Single-table inheritance lets subclasses share this one table.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A configured task (e.g. a data protection policy): its class, its data and its schedules.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TaskInstance extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * Stored through TaskClassConverter, so the column holds whatever form that converter writes,
     * not the Class object itself.
     */
    @Convert(converter = TaskClassConverter.class)
    private Class<? extends Task> taskClass;

    /**
     * The rows own the link (mappedBy), and each map key is read from the row's dataKey, so an
     * entry put here must point to this instance and carry the same key, or it is saved unlinked
     * or reloads under another key.
     */
    @OneToMany(mappedBy = "taskInstance", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @MapKey(name = "dataKey")
    @Fetch(FetchMode.SELECT)
    private Map<String, TaskInstanceData> data = new HashMap<String, TaskInstanceData>();

    @OneToMany(mappedBy = "taskInstance", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private Collection<TaskSchedule> taskScheduleCollection = new ArrayList<TaskSchedule>();

    public TaskInstance() {
    }

    public TaskInstance(String name, Class<? extends Task> taskClass) {
        this.name = name;
        this.taskClass = taskClass;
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

    public Class<? extends Task> getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(Class<? extends Task> taskClass) {
        this.taskClass = taskClass;
    }

    /** @return the live map of data entries; a new entry must be made for this instance and its key */
    public Map<String, TaskInstanceData> getData() {
        return data;
    }

    /** @return a copy of the data, key to value */
    public TaskDataMap getTaskData() {
        // Builds a new map, so adding or removing keys in it leaves this entity's data untouched.
        TaskDataMap map = new TaskDataMap();
        for (Map.Entry<String, TaskInstanceData> e : data.entrySet()) {
            map.put(e.getKey(), e.getValue().getData());
        }
        return map;
    }

    public Collection<TaskSchedule> getTaskScheduleCollection() {
        return taskScheduleCollection;
    }

    /**
     * Replacing the collection replaces the tracked one; each schedule must still point back to
     * this instance through setTaskInstance to be linked.
     */
    public void setTaskScheduleCollection(Collection<TaskSchedule> taskScheduleCollection) {
        this.taskScheduleCollection = taskScheduleCollection;
    }

    @Override
    public String toString() {
        return name;
    }
}
