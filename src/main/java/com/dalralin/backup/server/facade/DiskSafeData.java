/*
 * Summarizes one disk safe for display. The pointer constructor fills the id, description,
 * location and volume. The metadata-derived values come in through the setters. The field defaults
 * let a pointer-only summary report zero recovery points, zero devices and empty size statistics
 * instead of nulls. The device count is not stored but taken from the stored device list, and
 * getEncryptedKey returns null in every case.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A summary of a disk safe: its pointer's description, location and volume, and (when its metadata could be
 * read) its settings, stored devices, recovery point count and sizes.
 */
public class DiskSafeData implements Serializable {

    static final long serialVersionUID = 1L;

    private UUID id;
    private String description;
    private String location;
    private Volume volume;
    /**
     * Defaults to 0, so a summary that never read metadata shows zero rather than null.
     */
    private Integer recoveryPointCount = 0;
    private EncryptionType encryptionType;
    private CompressionType compressionType;
    private Integer compressionLevel;
    private Boolean backupAllDevices;
    /**
     * Must stay non-null, because getDeviceCount calls size() on it.
     */
    private List<Device> storedDevices = new ArrayList<Device>();
    /**
     * A fresh, empty statistics object stands in until real statistics are set.
     */
    private DiskSafeSizeStats diskSafeSizeStats = new DiskSafeSizeStats();

    public DiskSafeData() {
    }

    /** The parts known from the pointer alone. */
    public DiskSafeData(DiskSafePointer pointer) {
        this.id = pointer.getId();
        this.description = pointer.getDescription();
        // The location is the pointer's disk safe path string.
        this.location = pointer.getDiskSafePath();
        this.volume = pointer.getVolume();
    }

    /** The disk safe pointer's id. */
    public UUID getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public Volume getVolume() {
        return volume;
    }

    /**
     * Derived each call from the stored device list; for example, a list of three devices gives 3.
     */
    public Integer getDeviceCount() {
        return storedDevices.size();
    }

    public Integer getRecoveryPointCount() {
        return recoveryPointCount;
    }

    public void setRecoveryPointCount(Integer recoveryPointCount) {
        this.recoveryPointCount = recoveryPointCount;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(CompressionType compressionType) {
        this.compressionType = compressionType;
    }

    public Integer getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(Integer compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /** Encryption is not supported: there is no key. */
    public byte[] getEncryptedKey() {
        return null;
    }

    public Boolean getBackupAllDevices() {
        return backupAllDevices;
    }

    public void setBackupAllDevices(Boolean backupAllDevices) {
        this.backupAllDevices = backupAllDevices;
    }

    public List<Device> getStoredDevices() {
        return storedDevices;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list also change getDeviceCount;
     * passing null makes getDeviceCount throw.
     */
    public void setStoredDevices(List<Device> storedDevices) {
        this.storedDevices = storedDevices;
    }

    public DiskSafeSizeStats getDiskSafeSizeStats() {
        return diskSafeSizeStats;
    }

    /**
     * Replaces the default empty statistics; a null here is returned as null by the getter.
     */
    public void setDiskSafeSizeStats(DiskSafeSizeStats diskSafeSizeStats) {
        this.diskSafeSizeStats = diskSafeSizeStats;
    }
}
