package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the disk readings of the storage disk paths; a reading older than
 * {@link #MAX_AGE_MILLIS} is taken again.
 */
public class NativeDiskCache {

    protected static final long MAX_AGE_MILLIS = 10000L;

    private static final NativeDiskCache INSTANCE = new NativeDiskCache();

    protected final Map<String, NativeDiskCacheEntry> entries = new HashMap<String, NativeDiskCacheEntry>();

    public static NativeDiskCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the reading of the disk that holds the given path. A disk that
     * cannot be read gives an entry with its load exception.
     *
     * @throws CacheUpdateException if no path is given
     */
    public synchronized NativeDiskCacheEntry getCacheEntry(String storageDiskPath) throws CacheUpdateException {
        if (storageDiskPath == null || storageDiskPath.trim().isEmpty()) {
            throw new CacheUpdateException("No storage disk path given", null);
        }
        NativeDiskCacheEntry entry = entries.get(storageDiskPath);
        if (entry == null) {
            entry = new NativeDiskCacheEntry();
            entries.put(storageDiskPath, entry);
        }
        if (System.currentTimeMillis() - entry.lastCheck > MAX_AGE_MILLIS) {
            try {
                entry.nativeDisk = new NativeDisk(storageDiskPath);
                entry.loadException = null;
            } catch (IOException ex) {
                entry.nativeDisk = null;
                entry.loadException = ex;
            }
            entry.lastCheck = System.currentTimeMillis();
        }
        return entry;
    }
}
