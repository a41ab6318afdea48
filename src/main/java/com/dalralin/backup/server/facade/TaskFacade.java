/*
 * Creates, edits, enables and disables data protection policies, launches and queues task runs,
 * and reads back the files a restore run recorded. A policy is a DiskSafeTaskInstance whose task
 * class is DataProtectionPolicyTask, paired with a TaskSchedule. Create and edit both validate
 * through checkPolicy, then fill the instance and schedule in setPolicy before persisting or
 * merging. Queued runs go to the shared TaskScheduler through submit, with the agent and disk safe
 * attached as context data. Both restored-file queries share one WHERE clause and a parameter map
 * built from two flags.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskScheduler;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.VacuumTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data protection policies (task instances with a schedule), task runs and their records.
 */
public final class TaskFacade {
    /** Keys of a policy's task instance data. */
    static final String SPEC_KEY = "dataProtectionPolicySpec";
    /**
     * setData stores each policy setting under one of these keys in the instance's data map, one
     * entry per key.
     */
    static final String FORCE_MD5_KEY = "forceMD5";
    static final String SKIP_ALL_VSS_WRITERS_KEY = "skipAllVSSWriters";
    static final String EXCLUDE_KNOWN_DISK_SAFES_KEY = "excludeKnownDiskSafes";

    private TaskFacade() {
    }

    /**
     * Fetched from the wrapper on every call rather than cached, so each operation uses whatever
     * scheduler the wrapper holds at that moment.
     */
    private static TaskScheduler getScheduler() {
        return TaskSchedulerWrapper.getInstance().getTaskScheduler();
    }

    // ---- policies ----

    /** Every data protection policy. */
    public static List<TaskInstance> getAllPolicies() {
        // Filters in memory: loads every DiskSafeTaskInstance and keeps those whose task class
        // equals DataProtectionPolicyTask exactly, so a subclass of that task would not be listed.
        List<TaskInstance> policies = new ArrayList<TaskInstance>();
        for (DiskSafeTaskInstance instance : EntityManagerFacade.findAll(DiskSafeTaskInstance.class)) {
            if (DataProtectionPolicyTask.class.equals(instance.getTaskClass())) {
                policies.add(instance);
            }
        }
        return policies;
    }

    public static void enableTask(TaskSchedule schedule) throws TaskException {
        setEnabled(schedule, true, "Errors.UI.could-not-enable-policy");
    }

    public static void disableTask(TaskSchedule schedule) throws TaskException {
        setEnabled(schedule, false, "Errors.UI.could-not-disable-policy");
    }

    /**
     * Reloads the schedule by id, so the flag is set on the stored schedule rather than on the
     * caller's copy. A missing row and any RuntimeException from the lookup or merge are both
     * reported with errorKey and the schedule id.
     */
    private static void setEnabled(TaskSchedule schedule, boolean enabled, String errorKey) throws TaskException {
        try {
            TaskSchedule current = EntityManagerFacade.find(TaskSchedule.class, schedule.getId());
            if (current == null) {
                throw new TaskException(errorKey, schedule.getId().toString());
            }
            current.setEnabled(enabled);
            EntityManagerFacade.merge(current);
        } catch (RuntimeException e) {
            throw new TaskException(e, errorKey, schedule.getId().toString());
        }
    }

    /**
     * Creates a policy for info's agent and disk safe, with its schedule and settings, edited by user.
     * @return the new policy, with its task instance and schedule ids
     */
    public static DPPInfo createDataProtectionPolicy(DPPInfo info, User user,
            FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedExcludes)
            throws TaskException {
        // Validation runs before anything is built, so a blank name, a missing pointer or a
        // missing frequency fails without touching the database.
        checkPolicy(info, "Messages.UI.could-not-create-policy");
        DiskSafeTaskInstance instance = new DiskSafeTaskInstance();
        instance.setTaskClass(DataProtectionPolicyTask.class);
        TaskSchedule schedule = new TaskSchedule();
        // Both sides of the instance–schedule link are set, so the schedule points at the instance
        // and is also in its collection when persist runs.
        schedule.setTaskInstance(instance);
        instance.getTaskScheduleCollection().add(schedule);
        setPolicy(instance, schedule, info, user, fileAndFolderExcludes, advancedExcludes);
        try {
            EntityManagerFacade.persist(instance);
            // Reloads by the id that persist assigned, so the returned DPPInfo is built from the
            // stored instance and carries its ids.
            return new DPPInfo(EntityManagerFacade.find(DiskSafeTaskInstance.class, instance.getId()));
        } catch (RuntimeException e) {
            throw new TaskException(e, "Messages.UI.could-not-create-policy", info.getName());
        }
    }

    /** Saves info (its taskInstanceID names the policy) over the policy. @return the saved policy */
    public static DPPInfo editDataProtectionPolicy(DPPInfo info, User user,
            FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedExcludes)
            throws TaskException {
        checkPolicy(info, "Messages.UI.could-not-edit-policy");
        try {
            DiskSafeTaskInstance instance = EntityManagerFacade.find(DiskSafeTaskInstance.class,
                    info.getTaskInstanceID());
            if (instance == null) {
                throw new TaskException("Messages.UI.could-not-edit-policy", info.getName());
            }
            TaskSchedule schedule;
            // A policy without a schedule gets a new one. Otherwise the first schedule in the
            // collection's iteration order is edited, so if there are several, only that one
            // changes.
            if (instance.getTaskScheduleCollection().isEmpty()) {
                schedule = new TaskSchedule();
                schedule.setTaskInstance(instance);
                instance.getTaskScheduleCollection().add(schedule);
            } else {
                schedule = instance.getTaskScheduleCollection().iterator().next();
            }
            setPolicy(instance, schedule, info, user, fileAndFolderExcludes, advancedExcludes);
            EntityManagerFacade.merge(instance);
            // As in create, the result is re-read from the database rather than built from info.
            return new DPPInfo(EntityManagerFacade.find(DiskSafeTaskInstance.class, instance.getId()));
        } catch (RuntimeException e) {
            throw new TaskException(e, "Messages.UI.could-not-edit-policy", info.getName());
        }
    }

    /**
     * The name check comes first and uses its own key with no arguments. For example, the name "
     * " trims to length 0 and gives policy-name-cannot-be-empty even when the pointer is also
     * null.
     */
    private static void checkPolicy(DPPInfo info, String errorKey) throws TaskException {
        if (info.getName() == null || info.getName().trim().length() == 0) {
            throw new TaskException("Messages.UI.policy-name-cannot-be-empty");
        }
        if (info.getPointer() == null || info.getFrequencyType() == null) {
            throw new TaskException(errorKey, info.getName());
        }
    }

    private static void setPolicy(DiskSafeTaskInstance instance, TaskSchedule schedule, DPPInfo info, User user,
            FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedExcludes) {
        instance.setName(info.getName().trim());
        instance.setDescription(info.getDescription());
        instance.setDiskSafePointer(info.getPointer());
        // An agent given in info wins; otherwise the disk safe pointer's agent is used.
        // checkPolicy has already ensured that the pointer is not null.
        instance.setAgent(info.getAgent() != null ? info.getAgent() : info.getPointer().getAgent());
        // A new spec replaces the previous one on every save, so no spec field is carried over
        // from the earlier version of the policy.
        DataProtectionPolicySpec spec = new DataProtectionPolicySpec();
        spec.setFileAndFolderExcludes(fileAndFolderExcludes != null ? fileAndFolderExcludes
                : new FileBrowserSelectionModel());
        // The advanced list is copied, so later changes to the caller's list do not reach the
        // stored spec. A null list becomes an empty list, just as a null selection model becomes
        // an empty model.
        spec.setAdvancedExcludes(advancedExcludes != null ? new ArrayList<FileExclusion>(advancedExcludes)
                : new ArrayList<FileExclusion>());
        spec.setRecoveryPointLimit(info.getRecoveryPointLimit());
        spec.setLastEdited(new Date());
        spec.setLastEditedBy(user);
        setData(instance, SPEC_KEY, spec);
        setData(instance, FORCE_MD5_KEY, info.getForceMD5());
        setData(instance, SKIP_ALL_VSS_WRITERS_KEY, info.getSkipAllVSSWriters());
        setData(instance, EXCLUDE_KNOWN_DISK_SAFES_KEY, info.getExcludeKnownDiskSafes());
        schedule.setFrequencyType(info.getFrequencyType());
        schedule.setCrontabEntry(info.getCrontabEntry());
        // Only an explicit FALSE disables the schedule; a null enabled flag counts as enabled.
        schedule.setEnabled(!Boolean.FALSE.equals(info.getEnabled()));
    }

    /**
     * When the key is already present, the existing entry's value is replaced in place; otherwise
     * a new TaskInstanceData tied to the instance is added. A second edit of forceMD5 therefore
     * changes the same entry.
     */
    private static void setData(TaskInstance instance, String key, Serializable value) {
        TaskInstanceData data = instance.getData().get(key);
        if (data == null) {
            instance.getData().put(key, new TaskInstanceData(instance, key, value));
        } else {
            data.setData(value);
        }
    }

    // ---- runs ----

    /** True when a run of the task instance is queued or running. */
    public static boolean isTaskRunning(TaskInstance instance) {
        return getScheduler().isRunning(instance);
    }

    /** Runs a scheduled task now. */
    public static TaskExecutionContext launchTask(TaskSchedule schedule) {
        // Prefers the stored schedule so the launch uses its current settings, and falls back to
        // the caller's object when no schedule has that id.
        TaskSchedule current = EntityManagerFacade.find(TaskSchedule.class, schedule.getId());
        return getScheduler().launch(current != null ? current : schedule);
    }

    /** Queues a vacuum of the disk safe (drops blocks no recovery point uses). */
    public static void scheduleVacuum(DiskSafePointer pointer) throws TaskException {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(VacuumTask.class);
        // A vacuum runs for the pointer's own agent, unlike a restore, which is given its agent
        // explicitly.
        submit(ctx, pointer.getAgent(), pointer, "Messages.UI.could-not-schedule-vacuum");
    }

    /** Queues a restore of files of a recovery point to the agent, as spec says. */
    public static void scheduleRestore(Agent agent, DiskSafePointer pointer, FileRestoreSpec spec)
            throws TaskException {
        RestoreFilesTaskExecutionContext ctx = new RestoreFilesTaskExecutionContext();
        ctx.setTaskClass(FileRestoreTask.class);
        ctx.setContextData("fileRestoreSpec", spec);
        submit(ctx, agent, pointer, "Messages.UI.could-not-schedule-file-restore");
    }

    private static void submit(TaskExecutionContext ctx, Agent agent, DiskSafePointer pointer, String errorKey)
            throws TaskException {
        // agentDetails is set only when the agent is not null, while diskSafeDetails is always
        // set. Only RuntimeExceptions from the scheduler are wrapped, using the pointer's
        // description as the message argument.
        ctx.setAgent(agent);
        if (agent != null) {
            ctx.setContextData("agentDetails", agent);
        }
        ctx.setContextData("diskSafeDetails", pointer);
        try {
            getScheduler().submit(ctx);
        } catch (RuntimeException e) {
            throw new TaskException(e, errorKey, pointer.getDescription());
        }
    }

    /** The run as it is now in the database (same subclass), or ctx when it is gone. */
    public static TaskExecutionContext getUpdatedTaskExecutionContext(TaskExecutionContext ctx) {
        TaskExecutionContext current = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
        return current != null ? current : ctx;
    }

    // ---- restored files ----

    /** The number of files a restore run recorded: the successful ones if allowIdentical, the failed if allowFailed. */
    public static Long getRestoredFilesCount(TaskExecutionContext ctx, boolean allowIdentical, boolean allowFailed) {
        Map<String, Object> params = restoredFilesParams(ctx, allowIdentical, allowFailed);
        // A null map means both flags are false. The count is then 0 with no query run, so the IN
        // clause is never given an empty list.
        if (params == null) {
            return 0L;
        }
        return (Long) EntityManagerFacade.getSingleResultForQuery(
                "SELECT COUNT(x) FROM RestoredFile AS x WHERE " + RESTORED_FILES_WHERE, params);
    }

    /** One page of the files a restore run recorded, filtered as getRestoredFilesCount. */
    public static List<RestoredFile> getRestoredFiles(TaskExecutionContext ctx, int firstItem, int maxResults,
            boolean allowIdentical, boolean allowFailed) {
        Map<String, Object> params = restoredFilesParams(ctx, allowIdentical, allowFailed);
        if (params == null) {
            return new ArrayList<RestoredFile>();
        }
        // firstItem and maxResults are passed straight to findByQuery. Ordering by name gives
        // every page the same ordering.
        return EntityManagerFacade.findByQuery(
                "SELECT x FROM RestoredFile AS x WHERE " + RESTORED_FILES_WHERE + " ORDER BY x.name", params,
                firstItem, maxResults);
    }

    /** A batch of all the files a restore run recorded. */
    public static List<RestoredFile> getRestoredFiles(TaskExecutionContext ctx, int first, Integer max) {
        // A null max is passed to findByQuery as -1. Both states are requested, so successful and
        // failed files are included alike.
        return getRestoredFiles(ctx, first, max == null ? -1 : max, true, true);
    }

    /**
     * :states holds TRUE for successful files, FALSE for failed ones, or both. :ctx is the run's
     * id.
     */
    private static final String RESTORED_FILES_WHERE = "x.taskExecutionContext.id = :ctx AND x.successful IN :states";

    private static Map<String, Object> restoredFilesParams(TaskExecutionContext ctx, boolean allowIdentical,
            boolean allowFailed) {
        // For example, allowIdentical true and allowFailed false gives states [TRUE], so only
        // successful files match. Both false leaves the list empty, and the method returns null.
        List<Boolean> states = new ArrayList<Boolean>();
        if (allowIdentical) {
            states.add(Boolean.TRUE);
        }
        if (allowFailed) {
            states.add(Boolean.FALSE);
        }
        if (states.isEmpty()) {
            return null;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ctx", ctx.getId());
        params.put("states", states);
        return params;
    }
}
