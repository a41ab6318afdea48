/*
 * Persists a storage folder: its name, description and path, the quota measure with soft and hard
 * limits, and the disk safes stored in it. It owns the VolumeUser join table, so user access is
 * saved from this side, and it maps the VolumeGroup table for group access. All three collections
 * load eagerly with separate selects whenever a Volume is loaded.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A folder holding disk safes, with quotas, given to users and groups.
 */
@Entity
public class Volume extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /** What the quotas measure: bytes on disk, bytes of deltas, or a count of deltas. */
    public enum VolumeQuotaType {
        ON_DISK_SIZE,
        DELTA_SIZE,
        DELTA_COUNT
    }

    private String name;
    private String description;
    private String volumePath;
    @Enumerated(EnumType.STRING)
    private VolumeQuotaType volumeQuotaType = VolumeQuotaType.ON_DISK_SIZE;
    /**
     * These boxed fields may be null; their unit follows volumeQuotaType, e.g. a count of deltas
     * under DELTA_COUNT.
     */
    private Double softQuota;
    private Double hardQuota;

    /**
     * Inverse side mapped by DiskSafePointer.volume: a pointer joins this volume only when its own
     * volume field is set; this list just reflects that after a load.
     */
    @OneToMany(mappedBy = "volume", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Collection<DiskSafePointer> diskSafePointers = new ArrayList<DiskSafePointer>();

    /**
     * Owning side of the user grants, read back through User.getVolumes; adding a user here and
     * saving the volume writes a VolumeUser row.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "VolumeUser", joinColumns = @JoinColumn(name = "volume_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    @Fetch(FetchMode.SELECT)
    private Collection<User> users = new ArrayList<User>();

    /** the same join table as {@link Group#getVolumes()}: either side may be edited and merged */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "VolumeGroup", joinColumns = @JoinColumn(name = "volume_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    @Fetch(FetchMode.SELECT)
    private Collection<Group> groups = new ArrayList<Group>();

    public Volume() {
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

    public String getVolumePath() {
        return volumePath;
    }

    public void setVolumePath(String volumePath) {
        this.volumePath = volumePath;
    }

    public VolumeQuotaType getVolumeQuotaType() {
        return volumeQuotaType;
    }

    public void setVolumeQuotaType(VolumeQuotaType volumeQuotaType) {
        this.volumeQuotaType = volumeQuotaType;
    }

    public Double getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(Double softQuota) {
        this.softQuota = softQuota;
    }

    public Double getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(Double hardQuota) {
        this.hardQuota = hardQuota;
    }

    public Collection<DiskSafePointer> getDiskSafePointers() {
        return diskSafePointers;
    }

    /**
     * This and the other collection setters replace the collection object itself rather than its
     * contents.
     */
    public void setDiskSafePointers(Collection<DiskSafePointer> diskSafePointers) {
        this.diskSafePointers = diskSafePointers;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public void setGroups(Collection<Group> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return name;
    }
}
