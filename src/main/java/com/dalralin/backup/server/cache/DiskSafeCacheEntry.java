package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.io.Serializable;
import java.util.Date;

/**
 * What the disk safe list shows of one disk safe: its data as last read, when it was read, and why reading
 * failed. Loaded is true once the data of an open disk safe was read (or failed to be).
 */
public class DiskSafeCacheEntry implements Serializable {

    static final long serialVersionUID = 1L;

    private final DiskSafePointer diskSafePointer;
    private DiskSafeData diskSafeData;
    private Boolean loaded = Boolean.FALSE;
    private Date lastCheck;
    private DiskSafeException loadException;
    private long metaDataStamp;

    public DiskSafeCacheEntry(DiskSafePointer diskSafePointer) {
        this.diskSafePointer = diskSafePointer;
        this.diskSafeData = new DiskSafeData(diskSafePointer);
    }

    /** When the disk safe's metadata file was last written as this entry was read. */
    public long getMetaDataStamp() {
        return metaDataStamp;
    }

    public void setMetaDataStamp(long metaDataStamp) {
        this.metaDataStamp = metaDataStamp;
    }

    public Boolean getLoaded() {
        return loaded;
    }

    public void setLoaded(Boolean loaded) {
        this.loaded = loaded;
    }

    public DiskSafePointer getDiskSafePointer() {
        return diskSafePointer;
    }

    public DiskSafeData getDiskSafeData() {
        return diskSafeData;
    }

    public void setDiskSafeData(DiskSafeData diskSafeData) {
        this.diskSafeData = diskSafeData;
    }

    public DiskSafeSizeStats getDiskSafeSizeStats() {
        return diskSafeData.getDiskSafeSizeStats();
    }

    public Date getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(Date lastCheck) {
        this.lastCheck = lastCheck;
    }

    public Boolean hasLoadException() {
        return loadException != null;
    }

    public DiskSafeException getLoadException() {
        return loadException;
    }

    public void setLoadException(DiskSafeException loadException) {
        this.loadException = loadException;
    }
}
