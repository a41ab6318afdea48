/*
 * Persists one disk safe folder by Java serialization: create or load builds an instance, init
 * rebuilds the transient fields that serialization drops, and save writes everything except those
 * fields back to META_FILE. Each recovery point's file tree lives in its own TREE_DIR file named
 * after the point's id, read and written through readTree and writeTree and cached with soft
 * references. Block data goes through one BlockStore over BLOCK_DIR, which the trees' files
 * receive after each read or write. The size statistics compare the blocks on disk with the blocks
 * named by every recovery point's tree.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * The metadata of one disk safe folder: its settings, open state, devices and recovery points (with their
 * memberships). It is kept in META_FILE; each recovery point's file tree is kept in TREE_DIR, the blocks in
 * BLOCK_DIR. Instances are shared through DiskSafeManager; changes are written with save().
 */
public class DiskSafeMetaData implements Serializable {

    /**
     * Changing this makes existing META_FILE copies fail to deserialize, which load reports as
     * unreadable metadata.
     */
    static final long serialVersionUID = 1L;

    public static final String META_FILE = "disksafe.dat";
    public static final String TREE_DIR = "trees";
    public static final String BLOCK_DIR = "blocks";

    private boolean open = true;
    private EncryptionType encryptionType = EncryptionType.NONE;
    private CompressionType compressionType = CompressionType.NONE;
    private Integer compressionLevel;
    private Boolean backupAllDevices = Boolean.TRUE;
    private List<Device> devices = new ArrayList<Device>();
    private List<RecoveryPoint> recoveryPoints = new ArrayList<RecoveryPoint>();
    /**
     * Saved along with the recovery points, so ids keep rising across reloads and an id freed by
     * removeRecoveryPoint is not handed out again.
     */
    private long nextRecoveryPointId = 1;

    /**
     * Transient fields are null after readObject; init must run before any method that uses them.
     */
    private transient File dir;
    private transient BlockStore blockStore;
    /**
     * Keyed by recovery point id; soft references let the garbage collector drop a tree under
     * memory pressure, after which readTree reads its file again.
     */
    private transient Map<Long, SoftReference<Directory>> treeCache;
    private transient ReentrantReadWriteLock blockLock;

    public DiskSafeMetaData() {
    }

    /** Makes the metadata of a new disk safe in dir (which must exist) and writes it. */
    public static DiskSafeMetaData create(File dir, EncryptionType encryptionType, CompressionType compressionType,
            Integer compressionLevel, Boolean backupAllDevices) throws MetaDataException {
        DiskSafeMetaData md = new DiskSafeMetaData();
        md.encryptionType = encryptionType == null ? EncryptionType.NONE : encryptionType;
        md.compressionType = compressionType == null ? CompressionType.NONE : compressionType;
        md.compressionLevel = compressionLevel;
        md.backupAllDevices = backupAllDevices == null ? Boolean.TRUE : backupAllDevices;
        // init comes before save because save needs dir.
        md.init(dir);
        new File(dir, TREE_DIR).mkdirs();
        new File(dir, BLOCK_DIR).mkdirs();
        // If this write fails the exception propagates, leaving the folders just made behind.
        md.save();
        return md;
    }

    /** Reads the metadata of the disk safe in dir. */
    public static DiskSafeMetaData load(File dir) throws MetaDataException {
        File f = new File(dir, META_FILE);
        // A missing META_FILE gets its own error key, separate from a file that exists but can not
        // be deserialized.
        if (!f.isFile()) {
            throw new MetaDataException("Errors.UI.no-disk-safe-at-path", new Serializable[] { dir.getPath() });
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(f.toPath())))) {
            DiskSafeMetaData md = (DiskSafeMetaData) in.readObject();
            // Sets the back references the recovery points lost as transient fields, so their
            // getRoot calls work.
            md.init(dir);
            for (RecoveryPoint rp : md.recoveryPoints) {
                // The new state lives only in memory until someone calls save.
                if (rp.getState() == RecoveryPoint.RecoveryPointState.BACKINGUP) {
                    // the server stopped during that backup
                    rp.setState(RecoveryPoint.RecoveryPointState.BACKUP_INTERRUPTED);
                }
            }
            return md;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new MetaDataException(e, "Errors.UI.could-not-read-disk-safe-metadata", dir.getPath());
        }
    }

    /**
     * Makes a fresh cache and lock, so calling it again on an instance in use would drop cached
     * trees and detach holders of the old lock.
     */
    private void init(File dir) {
        this.dir = dir;
        this.blockStore = new BlockStore(new File(dir, BLOCK_DIR));
        this.treeCache = new HashMap<Long, SoftReference<Directory>>();
        this.blockLock = new ReentrantReadWriteLock();
        for (RecoveryPoint rp : recoveryPoints) {
            rp.diskSafe = this;
        }
    }

    /** Writes the metadata to its file (atomically). */
    public synchronized void save() throws MetaDataException {
        File f = new File(dir, META_FILE);
        File tmp = new File(dir, META_FILE + ".tmp");
        // Writing to a temporary file and renaming it leaves either the old or the new META_FILE,
        // never a half-written one; a file system that can not move atomically fails with an
        // IOException.
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp.toPath())))) {
                // Runs while holding this instance's monitor, as do the synchronized methods that
                // change the lists, so the written lists are a consistent snapshot.
                out.writeObject(this);
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new MetaDataException(e, "Errors.UI.could-not-write-disk-safe-metadata", dir.getPath());
        }
    }

    public File getDirectory() {
        return dir;
    }

    public BlockStore getBlockStore() {
        return blockStore;
    }

    /**
     * Guards the blocks: tasks adding blocks hold the read lock while they run, a vacuum (which deletes the
     * blocks no recovery point uses yet) holds the write lock.
     */
    public ReentrantReadWriteLock getBlockLock() {
        return blockLock;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void setOpen(boolean open) {
        this.open = open;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public synchronized CompressionType getCompressionType() {
        return compressionType;
    }

    public synchronized Integer getCompressionLevel() {
        return compressionLevel;
    }

    public synchronized void setCompression(CompressionType compressionType, Integer compressionLevel) {
        // A null type becomes NONE; a null level is kept and passed to BlockStore.store, which
        // then uses the deflater's default level.
        this.compressionType = compressionType == null ? CompressionType.NONE : compressionType;
        this.compressionLevel = compressionLevel;
    }

    public synchronized Boolean getBackupAllDevices() {
        return backupAllDevices;
    }

    public synchronized void setBackupAllDevices(Boolean backupAllDevices) {
        this.backupAllDevices = backupAllDevices;
    }

    // ----- devices

    public synchronized List<Device> getDevices() {
        // A copy of the list, but the Device objects in it are the stored ones, so changing them
        // changes the metadata.
        return new ArrayList<Device>(devices);
    }

    public synchronized Device getDevice(String uniqueID) {
        for (Device d : devices) {
            if (d.getUniqueID().equals(uniqueID)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Adds a device, or refreshes the description of the stored device with the same unique ID (keeping its
     * enabled state and memberships).
     *
     * @return the stored device
     */
    public synchronized Device mergeDevice(Device device) {
        Device stored = getDevice(device.getUniqueID());
        if (stored == null) {
            // A copy is stored, so later changes to the caller's object do not reach the metadata.
            stored = device.copy();
            devices.add(stored);
        } else {
            // Only these six description fields are overwritten on the stored device.
            stored.contentType = device.getContentType();
            stored.deviceType = device.getDeviceType();
            stored.lastDevicePath = device.getLastDevicePath();
            stored.lastDeviceSize = device.getLastDeviceSize();
            stored.lastDiskInfo = device.getLastDiskInfo();
            stored.lastFileSystemProperties = device.getLastFileSystemProperties();
        }
        return stored;
    }

    public synchronized boolean removeDevice(String uniqueID) {
        Device d = getDevice(uniqueID);
        // False when no device has the ID.
        return d != null && devices.remove(d);
    }

    // ----- recovery points

    /** The recovery points, oldest first. */
    public synchronized List<RecoveryPoint> getRecoveryPoints() throws MetaDataException {
        // Order is the order createRecoveryPoint appended them in.
        return new ArrayList<RecoveryPoint>(recoveryPoints);
    }

    /** The newest recovery point, or null when there is none. */
    public synchronized RecoveryPoint getLatestRecoveryPoint() throws MetaDataException {
        return recoveryPoints.isEmpty() ? null : recoveryPoints.get(recoveryPoints.size() - 1);
    }

    /** The newest recovery point whose backup completed, or null. */
    public synchronized RecoveryPoint getLatestAvailableRecoveryPoint() {
        // Scans from the newest; LOCKED counts as completed, so for states AVAILABLE, LOCKED,
        // BACKINGUP the LOCKED point is returned.
        for (int i = recoveryPoints.size() - 1; i >= 0; i--) {
            RecoveryPoint rp = recoveryPoints.get(i);
            if (rp.getState() == RecoveryPoint.RecoveryPointState.AVAILABLE
                    || rp.getState() == RecoveryPoint.RecoveryPointState.LOCKED) {
                return rp;
            }
        }
        return null;
    }

    public synchronized RecoveryPoint getRecoveryPoint(Long id) {
        for (RecoveryPoint rp : recoveryPoints) {
            if (rp.getId().equals(id)) {
                return rp;
            }
        }
        return null;
    }

    /**
     * Not synchronized itself; the lookup it calls is.
     */
    public RecoveryPoint openRecoveryPointForReading(Long rpId) throws MetaDataException {
        RecoveryPoint rp = getRecoveryPoint(rpId);
        if (rp == null) {
            throw new MetaDataException("Errors.UI.recovery-point-not-found", new Serializable[] { rpId });
        }
        return rp;
    }

    /** Starts a new recovery point (state BACKINGUP); its tree is written with writeTree. */
    public synchronized RecoveryPoint createRecoveryPoint() {
        // The id is taken before the increment: the first point gets 1 and the counter becomes 2.
        RecoveryPoint rp = new RecoveryPoint(this, nextRecoveryPointId++);
        recoveryPoints.add(rp);
        return rp;
    }

    /** Adds a membership to its recovery point and to the stored device. */
    public synchronized void addMembership(RecoveryPointMembership m) {
        // Links both sides so the membership is reachable from the recovery point and from the
        // device.
        m.getRecoveryPoint().getRecoveryPointMemberships().add(m);
        m.getDevice().getRecoveryPointMemberships().add(m);
    }

    /** Drops a recovery point, its memberships and its tree; its blocks stay until a vacuum. */
    public synchronized void removeRecoveryPoint(RecoveryPoint rp) {
        recoveryPoints.remove(rp);
        // The removed point object keeps its memberships, all marked DELETED, while the devices
        // stop listing them.
        rp.setState(RecoveryPoint.RecoveryPointState.DELETED);
        for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
            m.setState(RecoveryPointMembership.MemberState.DELETED);
            m.getDevice().getRecoveryPointMemberships().remove(m);
        }
        // Dropping the cache entry first keeps readTree from returning the removed tree; a failed
        // file delete is ignored.
        treeCache.remove(rp.getId());
        new File(new File(dir, TREE_DIR), rp.getId() + ".tree").delete();
    }

    // ----- trees

    public Directory readTree(Long rpId) throws MetaDataException {
        // Only the cache lookup holds the monitor; the file read below runs outside it, so two
        // threads may read the same tree and the later put replaces the earlier one.
        synchronized (this) {
            SoftReference<Directory> ref = treeCache.get(rpId);
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
        }
        File f = new File(new File(dir, TREE_DIR), rpId + ".tree");
        if (!f.isFile()) {
            // A point whose tree was never written, such as one still backing up, reads as an
            // empty root; this result is not cached.
            return new Directory("", 0, 0);
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(f.toPath())))) {
            Directory root = (Directory) in.readObject();
            // Gives every file in the deserialized tree this disk safe's BlockStore.
            attachBlockStore(root);
            synchronized (this) {
                treeCache.put(rpId, new SoftReference<Directory>(root));
            }
            return root;
        } catch (IOException | ClassNotFoundException e) {
            throw new MetaDataException(e, "Errors.UI.could-not-read-recovery-point", rpId);
        }
    }

    public void writeTree(Long rpId, Directory root) throws MetaDataException {
        File treeDir = new File(dir, TREE_DIR);
        treeDir.mkdirs();
        File tmp = new File(treeDir, rpId + ".tree.tmp");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp.toPath())))) {
                out.writeObject(root);
            }
            // Unlike save, this move is not requested as atomic.
            Files.move(tmp.toPath(), new File(treeDir, rpId + ".tree").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MetaDataException(e, "Errors.UI.could-not-write-recovery-point", rpId);
        }
        // Attached and cached only after the file is in place, so the cache never holds a tree
        // whose write failed.
        attachBlockStore(root);
        synchronized (this) {
            treeCache.put(rpId, new SoftReference<Directory>(root));
        }
    }

    /**
     * Files get the store, directories recurse into their children, and other object types are
     * left alone.
     */
    private void attachBlockStore(FsObject obj) {
        if (obj instanceof com.dalralin.backup.server.fs.File) {
            ((com.dalralin.backup.server.fs.File) obj).setBlockStore(blockStore);
        } else if (obj instanceof BaseDirectory) {
            for (FsObject child : ((BaseDirectory) obj).getChildren()) {
                attachBlockStore(child);
            }
        }
    }

    /** The hashes of the blocks that some recovery point uses. */
    public Set<String> getUsedBlocks() throws MetaDataException {
        Set<String> used = new HashSet<String>();
        // Iterates a copy, so points added or removed meanwhile do not break the loop; every point
        // counts, whatever its state.
        for (RecoveryPoint rp : getRecoveryPoints()) {
            collectBlocks(readTree(rp.getId()), used);
        }
        return used;
    }

    private static void collectBlocks(FsObject obj, Set<String> used) {
        if (obj instanceof com.dalralin.backup.server.fs.File) {
            // A block shared by several files or recovery points is counted once by the set.
            used.addAll(((com.dalralin.backup.server.fs.File) obj).getBlocks());
        } else if (obj instanceof BaseDirectory) {
            for (FsObject child : ((BaseDirectory) obj).getChildren()) {
                collectBlocks(child, used);
            }
        }
    }

    /** Bytes of all files under the disk safe folder. */
    public long getBytesOnDisk() {
        // Counts every regular file, including temporary ones; any I/O failure during the walk
        // gives 0.
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException | java.io.UncheckedIOException e) {
            return 0;
        }
    }

    /** The sizes of the disk safe: folder, blocks, and blocks no recovery point uses. */
    public DiskSafeSizeStats getSizeStats() throws MetaDataException {
        // Computed before the listing, so a block stored between the two steps counts as unused.
        Set<String> used = getUsedBlocks();
        long blocks = 0, blockBytes = 0, free = 0, freeBytes = 0;
        for (String hash : blockStore.listBlocks()) {
            // The stored file length, after compression; for example 10 blocks totalling 600
            // bytes, 3 of them unused totalling 150 bytes, give counts 10, 600, 3 and 150.
            long size = blockStore.size(hash);
            blocks++;
            blockBytes += size;
            if (!used.contains(hash)) {
                free++;
                freeBytes += size;
            }
        }
        return new DiskSafeSizeStats(getBytesOnDisk(), blocks, blockBytes, free, freeBytes);
    }
}
