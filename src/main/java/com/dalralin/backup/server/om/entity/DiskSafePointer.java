package com.dalralin.backup.server.om.entity;

import java.io.File;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * The database's pointer to a disk safe folder (on a volume) holding an agent's backups.
 */
@Entity
public class DiskSafePointer extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String description;
    private String diskSafePath;
    @ManyToOne
    private Agent agent;
    @ManyToOne
    private Volume volume;
    private boolean open;
    private boolean deleted;
    private boolean enabled;

    public DiskSafePointer() {
    }

    /** @param diskSafePath the folder of the disk safe (null for a placeholder list entry) */
    public DiskSafePointer(String diskSafePath) {
        this.diskSafePath = diskSafePath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiskSafePath() {
        return diskSafePath;
    }

    public void setDiskSafePath(String diskSafePath) {
        this.diskSafePath = diskSafePath;
    }

    /** @return the disk safe folder; a relative path is relative to the volume folder */
    public File getDiskSafeFile() {
        if (diskSafePath == null) {
            return null;
        }
        File file = new File(diskSafePath);
        return file.isAbsolute() || volume == null ? file : new File(volume.getVolumePath(), diskSafePath);
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public Volume getVolume() {
        return volume;
    }

    public void setVolume(Volume volume) {
        this.volume = volume;
    }

    public boolean isOpen() {
        return open;
    }

    /** the same flag as {@link #isOpen()} */
    public Boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return description;
    }
}
