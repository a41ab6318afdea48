/*
 * Tests of the VolumeFacade rules for volume paths, quotas, path lookup, user access, and deleting
 * and importing volumes with their disk safes. setUp boots the TestServer once and makes one
 * shared temp root, and each test works in its own subfolder of it. Volumes are built by volume
 * with ON_DISK_SIZE quotas and a random name. Refusals are checked by the message key of the
 * VolumeException.
 */
package com.dalralin.backup.server.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The VolumeFacade rules: volume paths (absolute, not in use, not nested, a folder), quotas, the
 * volume of a path, who may use a volume, and disk safes leaving and coming back with delete/import.
 */
class VolumeRulesTest {

    /**
     * Shared by all tests and set once in setUp, so each test must pick its own subfolder name.
     */
    private static Path root;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        root = Files.createTempDirectory("volume-rules");
    }

    private static Volume volume(Path path, double soft, double hard) {
        Volume volume = new Volume();
        // The random suffix keeps volume names distinct across tests sharing the database.
        volume.setName("v-" + UUID.randomUUID());
        volume.setVolumePath(path.toString());
        volume.setVolumeQuotaType(Volume.VolumeQuotaType.ON_DISK_SIZE);
        volume.setSoftQuota(soft);
        volume.setHardQuota(hard);
        return volume;
    }

    private static void refused(String key, Executable call) {
        assertEquals(key, assertThrows(VolumeException.class, call).getMsgKey());
    }

    @Test
    void volumePaths() throws Exception {
        Path v1 = root.resolve("paths/v1");
        VolumeFacade.createVolume(volume(v1, 0, 0));
        assertTrue(Files.isDirectory(v1));                 // created on request

        refused("Errors.UI.path-must-be-absolute", () -> VolumeFacade.validateNewVolumePath("relative/v2"));
        // A trailing slash still counts as the same path as v1, so it is in use.
        refused("Errors.UI.path-is-in-use", () -> VolumeFacade.validateNewVolumePath(v1 + "/"));
        // A child of v1 and v1's parent are both refused as nested.
        refused("Errors.UI.volume-paths-cannot-be-nested", () -> VolumeFacade.validateNewVolumePath(v1.resolve("inner").toString()));
        refused("Errors.UI.volume-paths-cannot-be-nested", () -> VolumeFacade.validateNewVolumePath(v1.getParent().toString()));
        Path file = Files.writeString(root.resolve("a-file"), "x");
        refused("Errors.UI.path-is-not-a-directory", () -> VolumeFacade.validateNewVolumePath(file.toString()));
        // A sibling folder that does not exist yet passes validation.
        VolumeFacade.validateNewVolumePath(root.resolve("paths/v2").toString());

        // the edited or imported volume's own path is the caller's to check; a missing folder is not
        VolumeFacade.validateExistingVolumePath(v1.toString());
        refused("Errors.UI.path-is-not-a-directory", () -> VolumeFacade.validateExistingVolumePath(root.resolve("none").toString()));

        // A path below v1 maps to v1's volume. paths/v2 was only validated, never created, so it
        // has no volume.
        assertEquals(v1.toString(), VolumeFacade.getVolumeForPath(v1.resolve("safe").toString()).getVolumePath());
        assertNull(VolumeFacade.getVolumeForPath(root.resolve("paths/v2").toString()));
    }

    @Test
    void quotas() {
        // A soft quota of 2048 above a hard quota of 1024 is refused, and so is a negative soft
        // quota. No q1 folder is left behind.
        refused("Messages.UI.hard-quota-must-be-larger-than-soft-quota",
                () -> VolumeFacade.createVolume(volume(root.resolve("q1"), 2048, 1024)));
        refused("Errors.UI.quota-cannot-be-negative", () -> VolumeFacade.createVolume(volume(root.resolve("q1"), -1, 1024)));
        assertFalse(Files.exists(root.resolve("q1")));
    }

    @Test
    void usersOfAVolume() throws Exception {
        User direct = new User("vol-" + UUID.randomUUID(), "x", false);
        User member = new User("vol-" + UUID.randomUUID(), "x", false);
        User other = new User("vol-" + UUID.randomUUID(), "x", false);
        for (User u : new User[] { direct, member, other }) {
            EntityManagerFacade.persist(u);
        }
        Group group = new Group();
        group.setName("vol-" + UUID.randomUUID());
        group.getUsers().add(member);
        EntityManagerFacade.persist(group);
        Volume volume = volume(root.resolve("users"), 0, 0);
        volume.getUsers().add(direct);
        volume.getGroups().add(group);
        VolumeFacade.createVolume(volume);
        // Reloaded, so access is checked against the users and groups as stored.
        volume = EntityManagerFacade.find(Volume.class, volume.getId());

        assertTrue(VolumeFacade.userCanUseVolume(direct, volume));
        assertTrue(VolumeFacade.userCanUseVolume(member, volume));
        assertFalse(VolumeFacade.userCanUseVolume(other, volume));
        // A user built with true as its third argument, neither persisted nor linked to the
        // volume, may use it too.
        assertTrue(VolumeFacade.userCanUseVolume(new User("su", "x", true), volume));
    }

    /** Deleting a volume keeps its disk safes (absolute, on no volume); importing its folder takes them back. */
    @Test
    void deleteAndImport() throws Exception {
        Path folder = root.resolve("di");
        Volume volume = volume(folder, 0, 0);
        VolumeFacade.createVolume(volume);
        // The pointer's path is relative to its volume. pathIsUniqueForVolume matches both the
        // relative name and the absolute path under the folder.
        DiskSafePointer pointer = new DiskSafePointer("safe");
        pointer.setDescription("di-" + UUID.randomUUID());
        pointer.setVolume(volume);
        EntityManagerFacade.persist(pointer);
        volume = EntityManagerFacade.find(Volume.class, volume.getId());
        assertFalse(VolumeFacade.pathIsUniqueForVolume("safe", volume));
        assertFalse(VolumeFacade.pathIsUniqueForVolume(folder.resolve("safe").toString(), volume));
        assertTrue(VolumeFacade.pathIsUniqueForVolume("other", volume));

        // After the delete, the pointer has no volume and holds the absolute path. Importing a new
        // volume at the same folder takes the pointer back and makes its path relative again.
        VolumeFacade.deleteVolume(volume);
        pointer = EntityManagerFacade.find(DiskSafePointer.class, pointer.getId());
        assertNull(pointer.getVolume());
        assertEquals(folder.resolve("safe").toString(), pointer.getDiskSafePath());

        Volume imported = volume(folder, 0, 0);
        VolumeFacade.importVolume(imported);
        pointer = EntityManagerFacade.find(DiskSafePointer.class, pointer.getId());
        assertEquals(imported, pointer.getVolume());
        assertEquals("safe", pointer.getDiskSafePath());
    }
}
