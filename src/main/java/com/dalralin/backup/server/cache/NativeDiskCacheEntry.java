package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

/**
 * The last reading of one storage disk, or the exception that reading it gave.
 */
public class NativeDiskCacheEntry implements Serializable {

    static final long serialVersionUID = 1L;

    protected NativeDisk nativeDisk;
    protected Exception loadException;
    protected long lastCheck;

    public Boolean getLoaded() {
        return nativeDisk != null;
    }

    public Boolean hasLoadException() {
        return loadException != null;
    }

    public Exception getLoadException() {
        return loadException;
    }

    public NativeDisk getNativeDisk() {
        return nativeDisk;
    }
}
