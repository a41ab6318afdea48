/*
 * Describes one device of an agent as a disk safe records it: its kind, enabled state, last seen
 * path and size, disk and file system, and the recovery points it belongs to. The state is kept as
 * an enum but read and written as a boolean through isEnabled and setEnabled. The membership list
 * is replaced by an empty one when set to null, and copy duplicates the description while starting
 * with an empty membership list.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device of an agent as a disk safe knows it. Its unique ID is the device folder's path on the agent.
 * The fields are protected because the web code's LiveDevice copies them directly.
 */
public class Device implements Serializable {

    static final long serialVersionUID = 1L;

    public enum ContentType {
        UNKNOWN, EXT3, REISERFS, NTFS, MBR, GPT
    }

    public enum DeviceType {
        DISK
    }

    public enum DeviceState {
        ENABLED, DISABLED
    }

    protected ContentType contentType = ContentType.UNKNOWN;
    protected DeviceType deviceType = DeviceType.DISK;
    protected DeviceState state = DeviceState.ENABLED;
    protected String lastDevicePath;
    protected Long lastDeviceSize;
    protected DiskInfo lastDiskInfo;
    protected FileSystemProperties lastFileSystemProperties;
    protected String uniqueID;
    protected List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

    public Device() {
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceState getState() {
        return state;
    }

    /**
     * Any state other than DISABLED counts as enabled, so a null state also reads as enabled.
     */
    public boolean isEnabled() {
        return state != DeviceState.DISABLED;
    }

    /**
     * Boxed twin of isEnabled, for callers that look up a getEnabled property.
     */
    public Boolean getEnabled() {
        return isEnabled();
    }

    /**
     * Only ENABLED or DISABLED can be written here, so this setter never leaves the state null.
     */
    public void setEnabled(boolean enabled) {
        this.state = enabled ? DeviceState.ENABLED : DeviceState.DISABLED;
    }

    public String getLastDevicePath() {
        return lastDevicePath;
    }

    public void setLastDevicePath(String lastDevicePath) {
        this.lastDevicePath = lastDevicePath;
    }

    public Long getLastDeviceSize() {
        return lastDeviceSize;
    }

    public void setLastDeviceSize(Long lastDeviceSize) {
        this.lastDeviceSize = lastDeviceSize;
    }

    public boolean hasLastDiskInfo() {
        return lastDiskInfo != null;
    }

    public DiskInfo getLastDiskInfo() {
        return lastDiskInfo;
    }

    public void setLastDiskInfo(DiskInfo lastDiskInfo) {
        this.lastDiskInfo = lastDiskInfo;
    }

    public FileSystemProperties getLastFileSystemProperties() {
        return lastFileSystemProperties;
    }

    public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
        this.lastFileSystemProperties = lastFileSystemProperties;
    }

    public List<RecoveryPointMembership> getRecoveryPointMemberships() {
        return recoveryPointMemberships;
    }

    /**
     * A null list becomes a new empty one, so the getter never returns null after this call; a
     * non-null list is kept as given, not copied, and later changes to it show here.
     */
    public void setRecoveryPointMemberships(List<RecoveryPointMembership> recoveryPointMemberships) {
        this.recoveryPointMemberships = recoveryPointMemberships == null
                ? new ArrayList<RecoveryPointMembership>() : recoveryPointMemberships;
    }

    /**
     * Mounted means the last file system read lists at least one mount point; with no file system
     * properties recorded it is false.
     */
    public boolean isMounted() {
        return lastFileSystemProperties != null && !lastFileSystemProperties.getMountPoints().isEmpty();
    }

    /** Only devices holding a file system can be replicated (partition tables can not). */
    public boolean isFileSystemContentType() {
        // UNKNOWN, MBR and GPT give false here.
        return contentType == ContentType.EXT3 || contentType == ContentType.REISERFS
                || contentType == ContentType.NTFS;
    }

    /** A copy of this device's description, without its memberships. */
    public Device copy() {
        // Disk info and file system properties are shared with this device, not duplicated, so
        // changing them through the copy changes this one too; the copy's memberships stay the
        // empty list its field starts with.
        Device d = new Device();
        d.contentType = contentType;
        d.deviceType = deviceType;
        d.state = state;
        d.lastDevicePath = lastDevicePath;
        d.lastDeviceSize = lastDeviceSize;
        d.lastDiskInfo = lastDiskInfo;
        d.lastFileSystemProperties = lastFileSystemProperties;
        d.uniqueID = uniqueID;
        return d;
    }
}
