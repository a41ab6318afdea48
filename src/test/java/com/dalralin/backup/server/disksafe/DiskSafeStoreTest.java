/*
 * Tests of the disk safe lifecycle, device records and the backup, merge, vacuum and restore
 * pipeline. Each test boots the shared TestServer and creates a disk safe in a JUnit temp folder
 * with create. It then drives DiskSafeFacade calls, or tasks sent through run, which submits a
 * filled execution context to the scheduler and polls the database in waitFor until the run ends.
 * Refusals are checked by message key in refused. backupMergeVacuumRestore is strictly ordered:
 * each step depends on the recovery points, blocks and borrowed metadata left by the steps before
 * it.
 */
package com.dalralin.backup.server.disksafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.task.VacuumTask;

/**
 * The disk safe store's rules, through DiskSafeFacade and the tasks run by the scheduler against the stand-in agent.
 */
public class DiskSafeStoreTest {

    /**
     * Builds an enabled pointer for dir and has the facade create the safe with no encryption and
     * ZLIB compression at level 6. The same pointer object is returned, and later facade calls and
     * database lookups by its id use it. Tests that never back up pass a null agent.
     */
    public static DiskSafePointer create(Path dir, Agent agent) throws DiskSafeException {
        DiskSafePointer pointer = new DiskSafePointer();
        pointer.setDescription("disk safe " + dir.getFileName());
        pointer.setDiskSafePath(dir.toString());
        pointer.setAgent(agent);
        pointer.setEnabled(true);
        // openClosedAndInUse reads this ZLIB type and level 6 back through getDiskSafeData, so
        // changing these arguments changes what that test expects.
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 6, true);
        return pointer;
    }

    /** Submits a task run for the disk safe and waits for its end; returns the saved run. */
    public static TaskExecutionContext run(TaskExecutionContext ctx, Class<? extends Task> taskClass,
            DiskSafePointer pointer) throws InterruptedException {
        // The context is filled before submit, since the scheduler may pick it up at once. The
        // agent comes from the pointer, so a pointer made with a null agent gives a run with no
        // agent.
        ctx.setTaskClass(taskClass);
        ctx.setAgent(pointer.getAgent());
        ctx.setContextData("diskSafeDetails", pointer);
        TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx);
        // The copy loaded from the database is returned, not ctx, so callers read the state and
        // context data (stats, alerts) as the task left them.
        return waitFor(ctx);
    }

    /**
     * Polls up to 300 times with 100 ms sleeps, about 30 seconds. A run not yet saved (null)
     * counts as still pending. Any state other than QUEUED or RUNNING ends the wait, so both
     * FINISHED and ERROR runs are returned for the caller to check.
     */
    private static TaskExecutionContext waitFor(TaskExecutionContext ctx) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            TaskExecutionContext saved = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
            if (saved != null && saved.getState() != TaskState.QUEUED && saved.getState() != TaskState.RUNNING) {
                return saved;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not end");
    }

    /**
     * assertThrows fails the test if nothing is thrown or the type differs, and the key must then
     * match exactly. The exception is returned for further checks.
     */
    private static DiskSafeException refused(String key, org.junit.jupiter.api.function.Executable call) {
        DiskSafeException ex = assertThrows(DiskSafeException.class, call);
        assertEquals(key, ex.getMsgKey());
        return ex;
    }

    @Test
    public void openClosedAndInUse(@TempDir Path tmp) throws Exception {
        // Every test calls TestServer.get before touching the facades or the entity manager.
        TestServer.get();
        Path dir = tmp.resolve("volume/ds");
        DiskSafePointer pointer = create(dir, null);
        assertTrue(Files.isRegularFile(dir.resolve(DiskSafeMetaData.META_FILE)));
        // A second create at a path that already holds a safe is refused by key.
        refused("Errors.UI.disk-safe-already-exists-at-path", () -> create(dir, null));

        // borrowed (as by a running task): close, remove and delete are refused
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(dir.toFile());
        assertTrue(DiskSafeFacade.isInUse(pointer));
        refused("Errors.UI.disk-safe-is-in-use", () -> DiskSafeFacade.close(pointer));
        refused("Errors.UI.disk-safe-is-in-use", () -> DiskSafeFacade.delete(pointer));
        DiskSafeManager.getInstance().returnDiskSafe(dir.toFile(), md);
        assertFalse(DiskSafeFacade.isInUse(pointer));

        // closed: nothing reads it until it is opened again
        DiskSafeFacade.close(pointer);
        // Reloading the pointer checks the open flag as stored, not the in-memory object.
        assertFalse(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()).isOpen());
        // The manager reports the closed safe with a MetaDataException, while the facade reports
        // the same key as a DiskSafeException.
        MetaDataException closed = assertThrows(MetaDataException.class,
                () -> DiskSafeManager.getInstance().openDiskSafe(dir.toFile()));
        assertEquals("Errors.UI.disk-safe-is-closed", closed.getMsgKey());
        refused("Errors.UI.disk-safe-is-closed", () -> DiskSafeFacade.getDiskSafeData(pointer));
        assertFalse(DiskSafeCache.getInstance().getCacheEntry(pointer, true).getLoaded());
        // Reopening makes the data readable again, with the settings given at creation and the
        // same id.
        DiskSafeFacade.open(pointer);
        DiskSafeData data = DiskSafeFacade.getDiskSafeData(pointer);
        assertEquals(CompressionType.ZLIB, data.getCompressionType());
        assertEquals(Integer.valueOf(6), data.getCompressionLevel());
        assertEquals(pointer.getId(), data.getId());

        // removed: the folder stays, and opens again from its path under a new pointer, once
        DiskSafeFacade.remove(pointer);
        assertNull(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()));
        assertTrue(Files.isRegularFile(dir.resolve(DiskSafeMetaData.META_FILE)));
        DiskSafePointer again = new DiskSafePointer();
        again.setDescription("opened again");
        again.setDiskSafePath(dir.toString());
        DiskSafeFacade.open(again);
        assertTrue(EntityManagerFacade.find(DiskSafePointer.class, again.getId()).isOpen());
        DiskSafePointer twice = new DiskSafePointer();
        twice.setDiskSafePath(dir.toString());
        refused("Errors.UI.disk-safe-already-on-server", () -> DiskSafeFacade.open(twice));

        // deleted: the folder is gone
        DiskSafeFacade.delete(again);
        assertFalse(Files.exists(dir));
    }

    @Test
    public void deviceMerge(@TempDir Path tmp) throws Exception {
        TestServer.get();
        DiskSafePointer pointer = create(tmp.resolve("ds"), null);
        Device device = new Device();
        device.setUniqueID("/srv/data");
        device.setContentType(Device.ContentType.EXT3);
        device.setLastDeviceSize(100L);
        // The device is stored with size 100 and then disabled. The second merge of the same
        // device with size 200 updates the one stored entry rather than adding one, and the stored
        // disabled state wins over the device's own.
        DiskSafeFacade.mergeDevice(pointer, device);
        DiskSafeFacade.disableDevice(pointer, device);

        device.setLastDeviceSize(200L);
        DiskSafeFacade.mergeDevice(pointer, device);
        List<Device> stored = DiskSafeFacade.getDiskSafeData(pointer).getStoredDevices();
        assertEquals(1, stored.size());
        assertEquals(Long.valueOf(200L), stored.get(0).getLastDeviceSize());
        assertFalse(stored.get(0).isEnabled(), "a merge keeps the stored device's enabled state");

        // After removal the device is unknown to the safe, so enableDevice is refused rather than
        // ignored.
        DiskSafeFacade.removeDeviceFromDiskSafe(pointer, device);
        assertTrue(DiskSafeFacade.getDiskSafeData(pointer).getStoredDevices().isEmpty());
        refused("Errors.UI.device-not-in-disk-safe", () -> DiskSafeFacade.enableDevice(pointer, device));
    }

    @Test
    public void backupMergeVacuumRestore(@TempDir Path tmp) throws Exception {
        TestServer.get();
        Path dev = Files.createDirectories(tmp.resolve("device"));
        // Random data seeded with 1 gives the same bytes each run. big.bin is exactly four
        // BLOCK_SIZE lengths, and the first backup counts 6 blocks processed and 6 new for the
        // whole device.
        byte[] big = new byte[4 * BlockStore.BLOCK_SIZE];
        new Random(1).nextBytes(big);
        Path bigFile = dev.resolve("big.bin");
        Files.write(bigFile, big);
        Files.createDirectories(dev.resolve("docs"));
        Files.writeString(dev.resolve("docs/note.txt"), "a note");
        Files.writeString(dev.resolve("skip.tmp"), "left out");
        try (StandInAgent stand = TestServer.startAgent(dev)) {
            Agent agent = new Agent("localhost", stand.getPort());
            agent.setDescription("store test agent");
            EntityManagerFacade.persist(agent);
            DiskSafePointer pointer = create(tmp.resolve("ds"), agent);

            // first backup: every block is new
            TaskExecutionContext first = run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer);
            assertEquals(TaskState.FINISHED, first.getState());
            DataProtectionPolicyDeviceStats seed = ((DataProtectionPolicyStats) first
                    .getContextData("dataProtectionPolicyStats")).getStatsForDevice(dev.toString());
            assertEquals(6L, seed.getProgressTotalBlocksProcessed());
            assertEquals(6L, seed.getTotalBlocks());

            // second backup after one block of one file changed: only that block is new
            big[70000] ^= 1;
            Files.write(bigFile, big);
            // Moving the modification time ahead makes it surely differ from what the first backup
            // saw, so big.bin is read again.
            Files.setLastModifiedTime(bigFile, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            TaskExecutionContext second = run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer);
            DataProtectionPolicyDeviceStats delta = ((DataProtectionPolicyStats) second
                    .getContextData("dataProtectionPolicyStats")).getStatsForDevice(dev.toString());
            assertEquals(4L, delta.getProgressTotalBlocksProcessed());
            assertEquals(1L, delta.getTotalBlocks());
            Long rp2 = ((DataProtectionPolicyStats) second.getContextData("dataProtectionPolicyStats"))
                    .getRecoveryPointID();

            // the backed up bytes read back
            File file = (File) DiskSafeFacade.getFsObject(pointer, rp2, bigFile.toString());
            try (InputStream in = file.getData()) {
                assertArrayEquals(big, in.readAllBytes());
            }

            // third backup after the first change was undone and another made; then merge the first two: the
            // locked first point stays
            big[70000] ^= 1;
            big[200000] ^= 1;
            Files.write(bigFile, big);
            Files.setLastModifiedTime(bigFile, FileTime.fromMillis(System.currentTimeMillis() + 10000));
            run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer);
            // md is still read after being returned: the later loops and asserts watch its
            // recovery point list change as merges and backups run.
            DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
            List<RecoveryPoint> rps = md.getRecoveryPoints();
            DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), md);
            assertEquals(3, rps.size());
            // Locking the oldest point keeps it through the merge. Merging only the newest point
            // is refused, while merging [first, second] removes just the second, leaving first and
            // third.
            DiskSafeFacade.lockRecoveryPoint(pointer, rps.get(0).getId());
            refused("Errors.UI.newest-recovery-point-can-not-be-merged",
                    () -> DiskSafeFacade.mergeRecoveryPoints(pointer, Arrays.asList(rps.get(2).getId())));
            DiskSafeFacade.mergeRecoveryPoints(pointer, Arrays.asList(rps.get(0).getId(), rp2));
            // The merge ends asynchronously, so the test sleeps and then polls up to 100 times 100
            // ms until two points are left.
            Thread.sleep(200);
            for (int i = 0; i < 100 && md.getRecoveryPoints().size() > 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(Arrays.asList(rps.get(0), rps.get(2)), md.getRecoveryPoints());

            // vacuum: the block only the merged second point used is reclaimed
            TaskExecutionContext vacuum = run(new TaskExecutionContext(), VacuumTask.class, pointer);
            VacuumStats vs = (VacuumStats) vacuum.getContextData("vacuumStats");
            assertEquals(1L, vs.getTotalPages());
            assertTrue(vs.getBytesAfterVacuum() < vs.getBytesBeforeVacuum());
            assertEquals(0L, DiskSafeFacade.getDiskSafeData(pointer).getDiskSafeSizeStats().getTotalFreePages());

            // a backup under a limit of one recovery point merges the oldest unlocked points away
            DataProtectionPolicySpec limited = new DataProtectionPolicySpec();
            limited.setRecoveryPointLimit(1);
            TaskExecutionContext fourth = new TaskExecutionContext();
            fourth.setContextData("dataProtectionPolicySpec", limited);
            run(fourth, DataProtectionPolicyTask.class, pointer);
            assertEquals(Arrays.asList(rps.get(0), md.getLatestRecoveryPoint()), md.getRecoveryPoints());

            // while a backup is running, the point before its point is kept by a merge
            RecoveryPoint last = md.getLatestRecoveryPoint();
            RecoveryPoint running = md.createRecoveryPoint();
            TaskExecutionContext merge = new TaskExecutionContext();
            merge.setContextData("recoveryPointIds", new ArrayList<Long>(Arrays.asList(last.getId())));
            assertEquals(TaskState.FINISHED, run(merge, MergeRecoveryPointsTask.class, pointer).getState());
            assertEquals(Arrays.asList(rps.get(0), last, running), md.getRecoveryPoints());
            md.removeRecoveryPoint(running);

            // restore a folder of the first point into another folder of the agent
            FileRestoreSpec spec = new FileRestoreSpec();
            spec.setRecoveryPointID(rps.get(0).getId());
            spec.setBasePath(dev.toString());
            spec.setChildTokens(Arrays.asList("docs"));
            spec.setUseAlternateLocation(true);
            spec.setAlternateLocation(dev.resolve("restored").toString());
            RestoreFilesTaskExecutionContext restore = new RestoreFilesTaskExecutionContext();
            restore.setContextData("fileRestoreSpec", spec);
            assertEquals(TaskState.FINISHED, run(restore, FileRestoreTask.class, pointer).getState());
            assertEquals("a note", Files.readString(dev.resolve("restored/docs/note.txt")));
        }
    }

    @Test
    public void unreachableAgent(@TempDir Path tmp) throws Exception {
        TestServer.get();
        // freePort gives a port with no listener. The backup run ends as ERROR, which waitFor
        // treats as ended, and its first alert carries the unreachable key.
        Agent agent = new Agent("localhost", TestServer.freePort());
        agent.setDescription("nobody listens");
        EntityManagerFacade.persist(agent);
        DiskSafePointer pointer = create(tmp.resolve("ds"), agent);
        TaskExecutionContext ctx = run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer);
        assertEquals(TaskState.ERROR, ctx.getState());
        assertEquals("Messages.UI.backup-failed-agent-unreachable",
                ctx.getTaskAlertCollection().iterator().next().getAlertKey());
    }
}
