package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Keeps the disk usage of each volume, summed over the disk safes on it:
 * the size of their folders on disk and the deltas their size stats count,
 * with the disk that holds the volume.
 */
public class VolumeCache {

    private static final VolumeCache INSTANCE = new VolumeCache();

    /**
     * Access is guarded by this instance's lock; every method that reads or writes it is
     * synchronized.
     */
    protected final Map<UUID, VolumeCacheEntry> entries = new HashMap<UUID, VolumeCacheEntry>();

    public static VolumeCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cached entry of the volume, reading it on first use. A
     * volume that cannot be read counts as empty.
     */
    public synchronized VolumeCacheEntry getCacheEntry(Volume volume) {
        VolumeCacheEntry entry = entries.get(volume.getId());
        if (entry == null) {
            try {
                entry = getCacheEntry(volume, true);
            } catch (CacheUpdateException ex) {
                // The empty entry isn't stored, so the next call tries to read the volume again.
                entry = new VolumeCacheEntry(volume);
            }
        }
        return entry;
    }

    /**
     * Returns the entry of the volume, read again when refresh is set.
     *
     * @throws CacheUpdateException if a disk safe folder cannot be read
     */
    public synchronized VolumeCacheEntry getCacheEntry(Volume volume, boolean refresh) throws CacheUpdateException {
        VolumeCacheEntry entry = entries.get(volume.getId());
        if (entry != null && !refresh) {
            return entry;
        }
        // The new entry replaces the old one only at the end, so a failure part-way keeps the
        // previous entry.
        entry = new VolumeCacheEntry(volume);
        entry.nativeDisk = NativeDiskCache.getInstance().getCacheEntry(volume.getVolumePath()).getNativeDisk();
        if (volume.getDiskSafePointers() != null) {
            for (DiskSafePointer pointer : volume.getDiskSafePointers()) {
                // A pointer without a file counts zero bytes.
                entry.onDiskSize += pointer.getDiskSafeFile() == null ? 0L : getFolderSize(pointer.getDiskSafeFile().toPath());
                DiskSafeCacheEntry dsce = DiskSafeCache.getInstance().getCacheEntry(pointer);
                // A disk safe that isn't loaded adds its folder size but no deltas.
                DiskSafeSizeStats stats = dsce.getLoaded() ? dsce.getDiskSafeSizeStats() : null;
                if (stats != null) {
                    entry.totalDeltaCount += stats.getBlocksInDiskSafe();
                    entry.totalDeltaSize += stats.getBlockBytesInDiskSafe();
                }
            }
        }
        entries.put(volume.getId(), entry);
        return entry;
    }

    /**
     * Forgets the entry of a deleted volume.
     */
    public synchronized void remove(Volume volume) {
        entries.remove(volume.getId());
    }

    protected static long getFolderSize(Path folder) throws CacheUpdateException {
        // A missing folder counts zero bytes.
        if (!Files.exists(folder)) {
            return 0L;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Only regular files are counted. Files.walk doesn't follow symbolic links by default,
            // and it throws UncheckedIOException during traversal.
            return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException | java.io.UncheckedIOException ex) {
            throw new CacheUpdateException("Could not read the size of " + folder, ex);
        }
    }
}
