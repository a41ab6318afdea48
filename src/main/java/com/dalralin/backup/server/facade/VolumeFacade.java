package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Volumes: folders on this machine that hold disk safes, with quotas and the
 * users and groups allowed to use them. Volume paths are absolute, and no
 * volume lies inside another.
 */
public class VolumeFacade {

    /**
     * Returns the volume whose folder holds the given absolute path, or null
     * when the path is on no volume.
     */
    public static Volume getVolumeForPath(String path) {
        // Relative and null paths belong to no volume.
        if (path == null || !new File(path).isAbsolute()) {
            return null;
        }
        // Normalizing removes "." and "..": "/vol/a/../b" is checked as "/vol/b". Path.startsWith
        // compares whole names, so "/data2/x" is not inside "/data".
        Path p = normalize(path);
        for (Volume volume : EntityManagerFacade.findAll(Volume.class)) {
            // The first match wins; with no nested volumes at most one can match.
            if (p.startsWith(normalize(volume.getVolumePath()))) {
                return volume;
            }
        }
        return null;
    }

    /**
     * A superuser may use every volume; another user the volumes given to
     * him or to one of his groups.
     */
    public static boolean userCanUseVolume(User user, Volume volume) {
        // Neither user nor volume may be null.
        if (user.isSuperUser() || volume.getUsers().contains(user)) {
            return true;
        }
        for (Group group : volume.getGroups()) {
            if (group.getUsers() != null && group.getUsers().contains(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether no disk safe of the volume is at the given path, which is
     * absolute or relative to the volume folder.
     */
    public static boolean pathIsUniqueForVolume(String path, Volume volume) {
        Path p = Paths.get(path);
        if (!p.isAbsolute()) {
            // A relative path is taken inside the volume: "ds1" on "/backup" becomes
            // "/backup/ds1".
            p = Paths.get(volume.getVolumePath()).resolve(p);
        }
        p = p.normalize();
        for (DiskSafePointer pointer : volume.getDiskSafePointers()) {
            // Paths are compared as text after normalizing; links are not followed.
            if (pointer.getDiskSafeFile().toPath().toAbsolutePath().normalize().equals(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the path of a new volume: absolute, not a file, not used by or
     * nested with another volume.
     */
    public static void validateNewVolumePath(String path) throws VolumeException {
        // Refuses a path another volume already has; no volume is exempt.
        checkPath(path, null, true);
        // A missing folder is allowed here; createVolume makes it.
        if (new File(path).exists() && !new File(path).isDirectory()) {
            throw new VolumeException("Errors.UI.path-is-not-a-directory", path);
        }
    }

    /**
     * Checks the path of an imported or edited volume: an existing folder,
     * not nested with another volume (a volume at the very same path is the
     * caller's to check, as it may be the edited one).
     */
    public static void validateExistingVolumePath(String path) throws VolumeException {
        checkPath(path, null, false);
        if (!new File(path).isDirectory()) {
            throw new VolumeException("Errors.UI.path-is-not-a-directory", path);
        }
    }

    /**
     * Creates the volume folder if it does not exist yet and saves the new
     * volume.
     */
    public static void createVolume(Volume volume) throws VolumeException {
        validateNewVolumePath(volume.getVolumePath());
        checkQuotas(volume);
        File folder = new File(volume.getVolumePath());
        // An existing folder is reused; mkdirs also creates missing parents.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new VolumeException("Errors.UI.could-not-create-directory", volume.getVolumePath());
        }
        // Stored normalized, so later startsWith, equals and relativize calls compare like with
        // like.
        volume.setVolumePath(normalize(volume.getVolumePath()).toString());
        persist(volume);
    }

    /**
     * Saves a volume for an existing folder, and puts back on it the disk
     * safes that are in that folder but on no volume.
     */
    public static void importVolume(Volume volume) throws VolumeException {
        // Unlike validateExistingVolumePath, this refuses a path another volume already has.
        checkPath(volume.getVolumePath(), null, true);
        if (!new File(volume.getVolumePath()).isDirectory()) {
            throw new VolumeException("Errors.UI.path-is-not-a-directory", volume.getVolumePath());
        }
        checkQuotas(volume);
        Path folder = normalize(volume.getVolumePath());
        volume.setVolumePath(folder.toString());
        // Persisted before the loop, so the pointers are attached to a saved volume.
        persist(volume);
        try {
            for (DiskSafePointer pointer : EntityManagerFacade.findAll(DiskSafePointer.class)) {
                Path p = Paths.get(pointer.getDiskSafePath());
                // Only absolute paths on no volume are taken, e.g. "/backup/ds1" under "/backup"
                // is stored as "ds1". Relative paths are left alone.
                if (pointer.getVolume() == null && p.isAbsolute() && p.normalize().startsWith(folder)) {
                    pointer.setDiskSafePath(folder.relativize(p.normalize()).toString());
                    pointer.setVolume(volume);
                    EntityManagerFacade.merge(pointer);
                    volume.getDiskSafePointers().add(pointer);
                }
            }
        } catch (PersistenceException ex) {
            throw new VolumeException(ex, "Messages.UI.could-not-import-volume", volume.getName());
        }
    }

    /**
     * Saves the changes to a volume and returns the saved volume.
     */
    public static Volume editVolume(Volume volume) throws VolumeException {
        // The volume's own id is skipped, so keeping its path passes, while another volume's path
        // is refused.
        checkPath(volume.getVolumePath(), volume.getId(), true);
        checkQuotas(volume);
        volume.setVolumePath(normalize(volume.getVolumePath()).toString());
        try {
            return EntityManagerFacade.merge(volume);
        } catch (PersistenceException ex) {
            throw new VolumeException(ex, "Messages.UI.could-not-save-changes-to-volume", volume.getName());
        }
    }

    /**
     * Removes the volume; its folder and disk safes stay where they are, the
     * disk safes with their absolute paths and on no volume.
     */
    public static void deleteVolume(Volume volume) throws VolumeException {
        try {
            for (DiskSafePointer pointer : volume.getDiskSafePointers()) {
                // Read before setVolume(null), while the pointer still has its volume.
                pointer.setDiskSafePath(pointer.getDiskSafeFile().getAbsolutePath());
                pointer.setVolume(null);
                EntityManagerFacade.merge(pointer);
            }
            volume.getDiskSafePointers().clear();
            EntityManagerFacade.remove(volume);
            // The cache entry is dropped only after the removal succeeds.
            VolumeCache.getInstance().remove(volume);
        } catch (PersistenceException ex) {
            throw new VolumeException(ex, "Messages.UI.could-not-delete-volume", volume.getName());
        }
    }

    /**
     * The path must be absolute; no other volume may have it (when sameRefused)
     * or lie inside it or around it.
     */
    protected static void checkPath(String path, UUID volumeId, boolean sameRefused) throws VolumeException {
        if (path == null || path.trim().isEmpty()) {
            throw new VolumeException("Errors.UI.path-cannot-be-empty");
        }
        if (!new File(path).isAbsolute()) {
            throw new VolumeException("Errors.UI.path-must-be-absolute");
        }
        Path p = normalize(path);
        for (Volume other : EntityManagerFacade.findAll(Volume.class)) {
            // With a null id no volume is skipped.
            if (other.getId().equals(volumeId)) {
                continue;
            }
            Path o = normalize(other.getVolumePath());
            // The same path is refused or allowed depending on sameRefused, but never counts as
            // nesting.
            if (o.equals(p)) {
                if (sameRefused) {
                    throw new VolumeException("Errors.UI.path-is-in-use");
                }
            } else if (p.startsWith(o) || o.startsWith(p)) {
                throw new VolumeException("Errors.UI.volume-paths-cannot-be-nested", other.getName(), other.getVolumePath());
            }
        }
    }

    /**
     * Quotas are given and not negative, and the hard quota is not below the
     * soft one.
     */
    protected static void checkQuotas(Volume volume) throws VolumeException {
        if (volume.getVolumeQuotaType() == null || volume.getSoftQuota() == null || volume.getHardQuota() == null) {
            throw new VolumeException("Messages.UI.quota-cannot-be-empty");
        }
        // Zero is allowed.
        if (volume.getSoftQuota() < 0 || volume.getHardQuota() < 0) {
            throw new VolumeException("Errors.UI.quota-cannot-be-negative");
        }
        // Equal soft and hard quotas are accepted.
        if (volume.getHardQuota() < volume.getSoftQuota()) {
            throw new VolumeException("Messages.UI.hard-quota-must-be-larger-than-soft-quota");
        }
    }

    protected static void persist(Volume volume) throws VolumeException {
        try {
            EntityManagerFacade.persist(volume);
        } catch (PersistenceException ex) {
            throw new VolumeException(ex, "Messages.UI.could-not-create-volume", volume.getName());
        }
    }

    protected static Path normalize(String path) {
        // A relative path resolves against the working directory; links are not followed.
        return Paths.get(path).toAbsolutePath().normalize();
    }
}
