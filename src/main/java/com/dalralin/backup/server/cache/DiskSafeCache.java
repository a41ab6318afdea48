package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the last read data of each disk safe, so that the lists need not read every disk safe each time.
 */
public class DiskSafeCache {

    private static final DiskSafeCache instance = new DiskSafeCache();

    private final Map<UUID, DiskSafeCacheEntry> entries = new HashMap<UUID, DiskSafeCacheEntry>();

    private DiskSafeCache() {
    }

    public static DiskSafeCache getInstance() {
        return instance;
    }

    /**
     * The entry of the disk safe, read again when it is not cached yet or the disk safe changed since (its
     * open state, its path, its agent or its metadata file). Never null.
     */
    public synchronized DiskSafeCacheEntry getCacheEntry(DiskSafePointer pointer) {
        DiskSafeCacheEntry entry = entries.get(pointer.getId());
        if (entry == null || entry.getDiskSafePointer().isOpen() != pointer.isOpen()
                || !Objects.equals(entry.getDiskSafePointer().getDiskSafePath(), pointer.getDiskSafePath())
                || !Objects.equals(entry.getDiskSafePointer().getAgent(), pointer.getAgent())
                || entry.getMetaDataStamp() != metaDataStamp(pointer)) {
            entry = load(pointer);
        }
        return entry;
    }

    /** When the disk safe's metadata file was last written (0 when there is none). */
    private static long metaDataStamp(DiskSafePointer pointer) {
        File dir = pointer.getDiskSafeFile();
        return dir == null ? 0 : new File(dir, DiskSafeMetaData.META_FILE).lastModified();
    }

    /**
     * The entry of the disk safe, read again when refresh is set.
     *
     * @throws CacheUpdateException declared for callers; a disk safe that can't be read is reported through
     *         the entry's load exception instead
     */
    public synchronized DiskSafeCacheEntry getCacheEntry(DiskSafePointer pointer, boolean refresh)
            throws CacheUpdateException {
        DiskSafeCacheEntry entry = entries.get(pointer.getId());
        if (entry == null || refresh) {
            entry = load(pointer);
        }
        return entry;
    }

    /** Forgets the entry of a disk safe that left the server. */
    public synchronized void remove(DiskSafePointer pointer) {
        entries.remove(pointer.getId());
    }

    private DiskSafeCacheEntry load(DiskSafePointer pointer) {
        DiskSafeCacheEntry entry = new DiskSafeCacheEntry(pointer);
        entry.setMetaDataStamp(metaDataStamp(pointer));
        if (pointer.isOpen()) {
            try {
                DiskSafeData data = DiskSafeFacade.getDiskSafeData(pointer);
                entry.setDiskSafeData(data);
            } catch (DiskSafeException e) {
                entry.setLoadException(e);
            }
            entry.setLoaded(true);
        }
        entry.setLastCheck(new Date());
        entries.put(pointer.getId(), entry);
        return entry;
    }
}
