package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The disk safes of the server: create, open, close, remove and delete them, change their settings and
 * devices, and read, lock and merge their recovery points.
 */
public final class DiskSafeFacade {

    private DiskSafeFacade() {
    }

    /** A functional step on a borrowed disk safe. */
    private interface WithDiskSafe<T> {
        T apply(DiskSafeMetaData md) throws MetaDataException, DiskSafeException;
    }

    /**
     * Runs a step on the borrowed metadata of an open disk safe and returns it again.
     *
     * @param errorKey the key of the DiskSafeException thrown when the metadata can't be read or written
     */
    private static <T> T withDiskSafe(DiskSafePointer pointer, String errorKey, WithDiskSafe<T> step)
            throws DiskSafeException {
        if (!pointer.isOpen()) {
            throw new DiskSafeException("Errors.UI.disk-safe-is-closed", pointer.getDescription());
        }
        File dir = pointer.getDiskSafeFile();
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        try {
            md = dsm.openDiskSafe(dir);
            return step.apply(md);
        } catch (MetaDataException e) {
            throw new DiskSafeException(e, errorKey, pointer.getDescription());
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(dir, md);
            }
        }
    }

    private static void checkNotInUse(DiskSafePointer pointer) throws DiskSafeException {
        if (isInUse(pointer)) {
            throw new DiskSafeException("Errors.UI.disk-safe-is-in-use", pointer.getDescription());
        }
    }

    private static DiskSafePointer save(DiskSafePointer pointer, String errorKey) throws DiskSafeException {
        try {
            return EntityManagerFacade.merge(pointer);
        } catch (PersistenceException e) {
            throw new DiskSafeException(e, errorKey, pointer.getDescription());
        }
    }

    // ----- open, close, create, remove, delete

    /**
     * Creates a disk safe in the pointer's folder (made when missing) and registers the (new) pointer, open.
     */
    public static void createDiskSafe(DiskSafePointer pointer, EncryptionType encryptionType,
            CompressionType compressionType, Integer compressionLevel, Boolean backupAllDevices)
            throws DiskSafeException {
        File dir = pointer.getDiskSafeFile();
        if (dir == null) {
            throw new DiskSafeException("Errors.UI.could-not-create-disk-safe", "");
        }
        if (encryptionType != null && encryptionType != EncryptionType.NONE) {
            throw new DiskSafeException("Errors.UI.encryption-not-supported");
        }
        if (new File(dir, DiskSafeMetaData.META_FILE).exists()) {
            throw new DiskSafeException("Errors.UI.disk-safe-already-exists-at-path", dir.getPath());
        }
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new DiskSafeException("Errors.UI.could-not-create-disk-safe", dir.getPath());
        }
        try {
            DiskSafeMetaData.create(dir, EncryptionType.NONE, compressionType, compressionLevel, backupAllDevices);
        } catch (MetaDataException e) {
            throw new DiskSafeException(e, "Errors.UI.could-not-create-disk-safe", dir.getPath());
        }
        pointer.setOpen(true);
        pointer.setDeleted(false);
        save(pointer, "Errors.UI.could-not-create-disk-safe");
    }

    /**
     * Opens the disk safe in the pointer's folder. A new pointer (opening an existing disk safe from its
     * path) is registered; a folder already registered by another pointer is refused.
     */
    public static void open(DiskSafePointer pointer) throws DiskSafeException {
        File dir = pointer.getDiskSafeFile();
        if (dir == null) {
            throw new DiskSafeException("Errors.UI.could-not-open-disk-safe", "");
        }
        for (DiskSafePointer other : EntityManagerFacade.findAll(DiskSafePointer.class)) {
            if (!other.equals(pointer) && other.getDiskSafeFile() != null
                    && other.getDiskSafeFile().getAbsoluteFile().equals(dir.getAbsoluteFile())) {
                throw new DiskSafeException("Errors.UI.disk-safe-already-on-server", dir.getPath());
            }
        }
        try {
            DiskSafeMetaData md = DiskSafeManager.getInstance().getMetaData(dir);
            md.setOpen(true);
            md.save();
        } catch (MetaDataException e) {
            DiskSafeManager.getInstance().forget(dir);
            throw new DiskSafeException(e, "Errors.UI.could-not-open-disk-safe", dir.getPath());
        }
        pointer.setOpen(true);
        pointer.setDeleted(false);
        save(pointer, "Errors.UI.could-not-open-disk-safe");
    }

    /** Closes the disk safe: no task or page may use it until it is opened again. */
    public static void close(DiskSafePointer pointer) throws DiskSafeException {
        checkNotInUse(pointer);
        File dir = pointer.getDiskSafeFile();
        try {
            DiskSafeMetaData md = DiskSafeManager.getInstance().getMetaData(dir);
            md.setOpen(false);
            md.save();
        } catch (MetaDataException e) {
            // a disk safe that can't be read any more is closed all the same
        }
        DiskSafeManager.getInstance().forget(dir);
        pointer.setOpen(false);
        save(pointer, "Errors.UI.could-not-close-disk-safe");
    }

    /** True while a task (or a download) uses the disk safe. */
    public static boolean isInUse(DiskSafePointer pointer) {
        File dir = pointer.getDiskSafeFile();
        return dir != null && DiskSafeManager.getInstance().isInUse(dir);
    }

    /**
     * Removes the disk safe from the server; its folder stays and can be opened again. A disk safe that a
     * policy backs up to is refused.
     */
    public static void remove(DiskSafePointer pointer) throws DiskSafeException {
        checkNotInUse(pointer);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pointer", pointer);
        List<DiskSafeTaskInstance> policies = EntityManagerFacade.findByQuery(
                "SELECT x FROM DiskSafeTaskInstance AS x WHERE x.diskSafePointer = :pointer", params, 0, 1);
        if (!policies.isEmpty()) {
            throw new DiskSafeException("Errors.UI.disk-safe-is-used-by-policy", pointer.getDescription(),
                    policies.get(0).getName());
        }
        try {
            EntityManagerFacade.remove(pointer);
        } catch (PersistenceException e) {
            throw new DiskSafeException(e, "Errors.UI.could-not-remove-disk-safe", pointer.getDescription());
        }
        if (pointer.getDiskSafeFile() != null) {
            DiskSafeManager.getInstance().forget(pointer.getDiskSafeFile());
        }
        DiskSafeCache.getInstance().remove(pointer);
    }

    /** Removes the disk safe from the server and deletes its folder (only the disk safe's own files). */
    public static void delete(DiskSafePointer pointer) throws DiskSafeException {
        checkNotInUse(pointer);
        File dir = pointer.getDiskSafeFile();
        remove(pointer);
        if (dir == null || !new File(dir, DiskSafeMetaData.META_FILE).isFile()) {
            return;
        }
        try {
            deleteTree(new File(dir, DiskSafeMetaData.BLOCK_DIR).toPath());
            deleteTree(new File(dir, DiskSafeMetaData.TREE_DIR).toPath());
            Files.deleteIfExists(new File(dir, DiskSafeMetaData.META_FILE).toPath());
            String[] left = dir.list();
            if (left != null && left.length == 0) {
                Files.delete(dir.toPath());
            }
        } catch (IOException e) {
            throw new DiskSafeException(e, "Errors.UI.could-not-delete-disk-safe", dir.getPath());
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> paths = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(root)) {
            s.forEach(paths::add);
        }
        Collections.sort(paths, Comparator.reverseOrder());
        for (Path p : paths) {
            Files.delete(p);
        }
    }

    // ----- settings and data

    public static void setCompression(DiskSafePointer pointer, final CompressionType compressionType,
            final Integer compressionLevel) throws DiskSafeException {
        withDiskSafe(pointer, "Errors.UI.could-not-edit-disk-safe", md -> {
            md.setCompression(compressionType, compressionLevel);
            md.save();
            return null;
        });
    }

    public static void setBackupAllFoundDevices(DiskSafePointer pointer, final Boolean backupAllDevices)
            throws DiskSafeException {
        withDiskSafe(pointer, "Errors.UI.could-not-edit-disk-safe", md -> {
            md.setBackupAllDevices(backupAllDevices);
            md.save();
            return null;
        });
    }

    /** The summary of an open disk safe, read from its metadata. */
    public static DiskSafeData getDiskSafeData(DiskSafePointer pointer) throws DiskSafeException {
        return getDiskSafeData(pointer, true);
    }

    /**
     * The summary of a disk safe.
     *
     * @param readMetaData false for only what the pointer knows (description, location, volume)
     */
    public static DiskSafeData getDiskSafeData(final DiskSafePointer pointer, boolean readMetaData)
            throws DiskSafeException {
        final DiskSafeData data = new DiskSafeData(pointer);
        if (!readMetaData) {
            return data;
        }
        return withDiskSafe(pointer, "Errors.UI.could-not-load-disk-safe", md -> {
            data.setEncryptionType(md.getEncryptionType());
            data.setCompressionType(md.getCompressionType());
            data.setCompressionLevel(md.getCompressionLevel());
            data.setBackupAllDevices(md.getBackupAllDevices());
            data.setStoredDevices(md.getDevices());
            data.setRecoveryPointCount(md.getRecoveryPoints().size());
            data.setDiskSafeSizeStats(md.getSizeStats());
            return data;
        });
    }

    /** The disk safes of an agent. */
    public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("agent", agent);
        return EntityManagerFacade.findByQuery("SELECT x FROM DiskSafePointer AS x WHERE x.agent = :agent",
                params, 0, -1);
    }

    // ----- devices

    /** Adds a device to the disk safe's stored devices (or refreshes the stored one). */
    public static void mergeDevice(DiskSafePointer pointer, final Device device) throws DiskSafeException {
        withDiskSafe(pointer, "Errors.UI.could-not-add-device-to-disk-safe", md -> {
            md.mergeDevice(device);
            md.save();
            return null;
        });
    }

    private static Device storedDevice(DiskSafeMetaData md, Device device) throws DiskSafeException {
        Device stored = md.getDevice(device.getUniqueID());
        if (stored == null) {
            throw new DiskSafeException("Errors.UI.device-not-in-disk-safe", device.getUniqueID());
        }
        return stored;
    }

    public static void disableDevice(DiskSafePointer pointer, final Device device) throws DiskSafeException {
        withDiskSafe(pointer, "Errors.UI.could-not-disable-device", md -> {
            storedDevice(md, device).setEnabled(false);
            md.save();
            return null;
        });
    }

    public static void enableDevice(DiskSafePointer pointer, final Device device) throws DiskSafeException {
        withDiskSafe(pointer, "Errors.UI.could-not-enable-device", md -> {
            storedDevice(md, device).setEnabled(true);
            md.save();
            return null;
        });
    }

    /** Removes a device from the stored devices; its recovery points keep its files. */
    public static void removeDeviceFromDiskSafe(DiskSafePointer pointer, final Device device)
            throws DiskSafeException {
        checkNotInUse(pointer);
        withDiskSafe(pointer, "Errors.UI.could-not-remove-device-from-disk-safe", md -> {
            md.removeDevice(storedDevice(md, device).getUniqueID());
            md.save();
            return null;
        });
    }

    // ----- recovery points

    private static RecoveryPoint recoveryPoint(DiskSafeMetaData md, Long id) throws DiskSafeException {
        RecoveryPoint rp = md.getRecoveryPoint(id);
        if (rp == null) {
            throw new DiskSafeException("Errors.UI.recovery-point-not-found", id);
        }
        return rp;
    }

    /** Locks an available recovery point with a complete member, so that no merge removes it. */
    public static void lockRecoveryPoint(DiskSafePointer pointer, final Long recoveryPointId)
            throws DiskSafeException {
        withDiskSafe(pointer, "Messages.UI.could-not-lock-recovery-point", md -> {
            RecoveryPoint rp = recoveryPoint(md, recoveryPointId);
            if (rp.getState() != RecoveryPointState.AVAILABLE || !rp.isAnyMemberComplete()) {
                throw new DiskSafeException("Errors.UI.recovery-point-can-not-be-locked", recoveryPointId);
            }
            rp.setState(RecoveryPointState.LOCKED);
            md.save();
            return null;
        });
    }

    public static void unlockRecoveryPoint(DiskSafePointer pointer, final Long recoveryPointId)
            throws DiskSafeException {
        withDiskSafe(pointer, "Messages.UI.could-not-unlock-recovery-point", md -> {
            RecoveryPoint rp = recoveryPoint(md, recoveryPointId);
            if (rp.getState() == RecoveryPointState.LOCKED) {
                rp.setState(RecoveryPointState.AVAILABLE);
                md.save();
            }
            return null;
        });
    }

    /**
     * Schedules a MergeRecoveryPointsTask that folds the given recovery points into their successors. The
     * newest point can't be merged.
     */
    public static void mergeRecoveryPoints(final DiskSafePointer pointer, final List<Long> recoveryPointIds)
            throws DiskSafeException {
        final TaskExecutionContext ctx = new TaskExecutionContext();
        withDiskSafe(pointer, "Errors.UI.could-not-merge-recovery-points", md -> {
            RecoveryPoint newest = md.getLatestRecoveryPoint();
            for (Long id : recoveryPointIds) {
                if (recoveryPoint(md, id).equals(newest)) {
                    throw new DiskSafeException("Errors.UI.newest-recovery-point-can-not-be-merged", id);
                }
            }
            ctx.setContextData("compressionType", md.getCompressionType());
            ctx.setContextData("compressionLevel", md.getCompressionLevel());
            return null;
        });
        if (recoveryPointIds.isEmpty()) {
            return;
        }
        ctx.setTaskClass(MergeRecoveryPointsTask.class);
        ctx.setAgent(pointer.getAgent());
        if (pointer.getAgent() != null) {
            ctx.setContextData("agentDetails", pointer.getAgent());
        }
        ctx.setCanBeCanceled(true);
        ctx.setContextData("diskSafeDetails", pointer);
        ctx.setContextData("recoveryPointIds", new ArrayList<Long>(recoveryPointIds));
        try {
            TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx);
        } catch (RuntimeException e) {
            throw new DiskSafeException(e, "Errors.UI.could-not-merge-recovery-points", pointer.getDescription());
        }
    }

    /** The file system object at a path of a recovery point. */
    public static FsObject getFsObject(DiskSafePointer pointer, final Long rpId, final String fullPath)
            throws DiskSafeException {
        return withDiskSafe(pointer, "Errors.UI.could-not-read-filesystem-for-path", md -> {
            RecoveryPoint rp = md.openRecoveryPointForReading(rpId);
            return rp.openFSObject(RecoveryPoint.tokenizePath(fullPath));
        });
    }

    /** The entries of a folder of a recovery point: name to inode. */
    public static Map<String, InodePtr> getDirectoryEntriesFast(DiskSafePointer pointer, Long rpId, String dirPath)
            throws DiskSafeException {
        FsObject obj = getFsObject(pointer, rpId, dirPath);
        if (!(obj instanceof BaseDirectory)) {
            throw new DiskSafeException("Errors.UI.path-is-not-a-directory", dirPath);
        }
        return ((BaseDirectory) obj).getInodePtrMap();
    }

    /**
     * The details of the given entries of a folder, in the map's order; each entry's file path is its name
     * (the map key).
     */
    public static List<FileSystemEntry> getFileSystemEntries(DiskSafePointer pointer, Long rpId, String pathPrefix,
            Map<String, InodePtr> entriesToLoad) throws DiskSafeException {
        List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
        for (Map.Entry<String, InodePtr> e : entriesToLoad.entrySet()) {
            FsObject obj = e.getValue().getFsObject();
            FileSystemEntry entry = new FileSystemEntry();
            entry.filePath = e.getKey();
            entry.isDirectory = obj instanceof BaseDirectory;
            entry.fileSize = obj.getSize();
            entry.modifyTime = obj.getModifyTime();
            entry.accessTime = obj.getAccessTime();
            entries.add(entry);
        }
        return entries;
    }
}
