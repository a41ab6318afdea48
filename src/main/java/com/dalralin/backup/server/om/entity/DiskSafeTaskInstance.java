package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * A task instance working on one agent and one of its disk safes (a data protection policy).
 */
@Entity
public class DiskSafeTaskInstance extends AgentTaskInstance {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private DiskSafePointer diskSafePointer;

    public DiskSafePointer getDiskSafePointer() {
        return diskSafePointer;
    }

    public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
        this.diskSafePointer = diskSafePointer;
    }
}
