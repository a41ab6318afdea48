package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

/**
 * The disk usage of one volume: the bytes its disk safes take on disk, the
 * deltas (stored blocks) they hold, and the disk that holds the volume.
 */
public class VolumeCacheEntry implements Serializable {

    static final long serialVersionUID = 1L;

    protected Volume volume;
    protected Long onDiskSize = 0L;
    protected Long totalDeltaCount = 0L;
    protected Long totalDeltaSize = 0L;
    protected NativeDisk nativeDisk;

    public VolumeCacheEntry(Volume volume) {
        this.volume = volume;
    }

    public Volume getVolume() {
        return volume;
    }

    public Long getOnDiskSize() {
        return onDiskSize;
    }

    public Long getTotalDeltaCount() {
        return totalDeltaCount;
    }

    public Long getTotalDeltaSize() {
        return totalDeltaSize;
    }

    /**
     * @return the disk holding the volume folder, or null if it could not be read
     */
    public NativeDisk getNativeDisk() {
        return nativeDisk;
    }
}
