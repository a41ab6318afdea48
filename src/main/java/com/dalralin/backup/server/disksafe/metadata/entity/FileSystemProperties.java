/*
 * Records one file system's block counts and mount points and derives its used fraction from them.
 * A new instance assumes 4096-byte blocks, zero counts and no mount points, and the first listed
 * mount point is taken as the primary one.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The file system found on a device: block size and counts, and where it is mounted.
 */
public class FileSystemProperties implements Serializable {

    static final long serialVersionUID = 1L;

    private Long blockSize = 4096L;
    private Long numberOfBlocks = 0L;
    private Long allocatedBlocks = 0L;
    private Long freeBlocks = 0L;
    private List<String> mountPoints = new ArrayList<String>();

    public FileSystemProperties() {
    }

    public Long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Long blockSize) {
        this.blockSize = blockSize;
    }

    public Long getNumberOfBlocks() {
        return numberOfBlocks;
    }

    public void setNumberOfBlocks(Long numberOfBlocks) {
        this.numberOfBlocks = numberOfBlocks;
    }

    public Long getAllocatedBlocks() {
        return allocatedBlocks;
    }

    public void setAllocatedBlocks(Long allocatedBlocks) {
        this.allocatedBlocks = allocatedBlocks;
    }

    public Long getFreeBlocks() {
        return freeBlocks;
    }

    public void setFreeBlocks(Long freeBlocks) {
        this.freeBlocks = freeBlocks;
    }

    public Collection<String> getMountPoints() {
        return mountPoints;
    }

    /** The mount points as a list that callers may sort in place. */
    public List<String> getMountPointsList() {
        // Returns the stored list itself, so sorting it also changes which mount point
        // getPrimaryMountPoint returns.
        return mountPoints;
    }

    public void setMountPoints(List<String> mountPoints) {
        // The given list is copied, so later changes to the caller's list don't reach this object;
        // null becomes an empty list.
        this.mountPoints = mountPoints == null ? new ArrayList<String>() : new ArrayList<String>(mountPoints);
    }

    public String getPrimaryMountPoint() {
        return mountPoints.isEmpty() ? null : mountPoints.get(0);
    }

    /** The used fraction of the file system, 0..1. */
    public double getDiskUsage() {
        // A missing or non-positive block count gives 0.0 instead of dividing by zero; for example
        // 250 allocated of 1000 blocks gives 0.25.
        if (numberOfBlocks == null || numberOfBlocks <= 0 || allocatedBlocks == null) {
            return 0.0;
        }
        return (double) allocatedBlocks / numberOfBlocks;
    }
}
