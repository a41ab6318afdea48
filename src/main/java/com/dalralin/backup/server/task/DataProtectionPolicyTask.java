/*
 * Runs one backup of a disk safe from its agent. execute checks the license, opens the disk safe
 * metadata, holds its block read lock for the whole run, merges the devices the agent reports and
 * hands over to backup. backup opens one agent connection, gives each device a stats entry and
 * membership, and calls backupDevice, which uses walk to list the device's folder, builds the new
 * tree and stores the blocks of files it must read. Afterwards backup writes the tree, settles the
 * recovery point's state and applies the limit. Stats objects are changed under ctx's lock, and
 * the interrupt signal is checked between devices, files and listed entries.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.net.AgentConnection;
import com.dalralin.backup.server.net.RestoreProto.FileInfo;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.util.misc.UIInsulator;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * The backup of a data protection policy: for each enabled device of the disk safe it reads the agent's files
 * (less the policy's excludes), stores their new blocks and records one recovery point holding the devices'
 * trees. Files whose size and modification time are those of the previous recovery point keep its blocks
 * without being read again (change tracking); the first backup of a device reads everything (seed). Then the
 * policy's recovery point limit is applied by merging the oldest unlocked points away.
 */
public class DataProtectionPolicyTask extends Task {

    public DataProtectionPolicyTask() {
    }

    @Override
    public void execute(TaskExecutionContext ctx) throws Exception {
        DiskSafePointer pointer = TaskUtil.diskSafePointer(ctx);
        // An agent set on the run takes precedence over the disk safe's own agent.
        Agent agent = ctx.getAgent() != null ? ctx.getAgent() : pointer.getAgent();
        if (agent == null) {
            throw new AgentException("Errors.UI.disk-safe-has-no-agent", pointer.getDescription());
        }
        // The run fails when more agents exist than the license allows: with 5 allowed and 6
        // agents it alerts and throws; with exactly 5 it goes on.
        int allowed = UIInsulator.getInstance().getLicenseAgentCount();
        int agents = EntityManagerFacade.getAgentCount();
        if (agents > allowed) {
            ctx.addAlert("Messages.UI.backup-failed-license", agent.getHostname(), allowed, agents);
            throw new AgentException("Messages.UI.backup-failed-license", agent.getHostname(), allowed, agents);
        }
        // spec may be null; backup then uses no excludes and applies no recovery point limit.
        DataProtectionPolicySpec spec = (DataProtectionPolicySpec) ctx.getContextData("dataProtectionPolicySpec");
        DataProtectionPolicyStats stats = new DataProtectionPolicyStats();
        // The stats object is stored before any work, and this same object is later filled in
        // under ctx's lock.
        ctx.setContextData("dataProtectionPolicyStats", stats);

        File dir = pointer.getDiskSafeFile();
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(dir);
        // The read lock stays held through the whole backup and is released in the finally block,
        // together with returning the metadata opened above.
        md.getBlockLock().readLock().lock();
        try {
            ctx.setContextData("compressionType", md.getCompressionType());
            ctx.setContextData("compressionLevel", md.getCompressionLevel());
            ctx.setRunningStatus(true, "Messages.UI.connecting-to-agent", agent.getHostname());
            ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.backup-started",
                    pointer.getDescription(), agent.getHostname());
            List<Device> agentDevices;
            try {
                // An unreachable agent raises an alert for the run before the exception ends it.
                agentDevices = AgentFacade.getDevicesFromAgent(agent);
            } catch (AgentException e) {
                ctx.addAlert("Messages.UI.backup-failed-agent-unreachable", agent.getHostname());
                throw e;
            }
            // found collects the ID of every device the agent reports, merged or not; backup uses
            // it to tell a missing device from a present one.
            Set<String> found = new HashSet<String>();
            for (Device live : agentDevices) {
                found.add(live.getUniqueID());
                // A device is merged only when the disk safe backs up all devices or already knows
                // it; a null setting counts as false.
                if (Boolean.TRUE.equals(md.getBackupAllDevices()) || md.getDevice(live.getUniqueID()) != null) {
                    md.mergeDevice(live);
                }
            }
            md.save();
            backup(ctx, pointer, agent, md, spec, stats, found);
        } finally {
            md.getBlockLock().readLock().unlock();
            DiskSafeManager.getInstance().returnDiskSafe(dir, md);
        }
    }

    private void backup(TaskExecutionContext ctx, DiskSafePointer pointer, Agent agent, DiskSafeMetaData md,
            DataProtectionPolicySpec spec, DataProtectionPolicyStats stats, Set<String> found) throws Exception {
        List<FileExclusion> excludes = new ArrayList<FileExclusion>();
        if (spec != null) {
            excludes.addAll(ExcludeUtil.compileSelectedExclusions(spec.getFileAndFolderExcludes(), false));
            if (spec.getAdvancedExcludes() != null) {
                excludes.addAll(spec.getAdvancedExcludes());
            }
        }
        // The previous point is taken before the new one is created; its tree is the source of
        // unchanged files' blocks.
        RecoveryPoint previous = md.getLatestAvailableRecoveryPoint();
        Directory previousRoot = previous == null ? null : previous.getRoot();
        RecoveryPoint rp = md.createRecoveryPoint();
        md.save();
        // One root tree holds the folders of every device of the new point.
        Directory root = new Directory("", 0, 0);
        // These counts decide the outcome after the loop: no complete device removes the point,
        // and any failed device makes the run throw.
        int complete = 0;
        int failed = 0;
        // A single connection serves all devices and is closed when the loop ends, normally or by
        // an exception.
        try (AgentConnection conn = AgentConnection.open(agent)) {
            for (Device device : md.getDevices()) {
                DataProtectionPolicyDeviceStats ds = new DataProtectionPolicyDeviceStats(device);
                // The entry is added under ctx's lock so a reader of the stats map does not see it
                // change mid-read.
                synchronized (ctx) {
                    stats.addDeviceStats(ds);
                }
                // Disabled and missing devices get a final state but count as neither complete nor
                // failed.
                if (!device.isEnabled()) {
                    ds.end(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
                    continue;
                }
                if (!found.contains(device.getUniqueID())) {
                    ds.end(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
                    ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, "Messages.UI.device-not-found-on-agent",
                            device.getUniqueID());
                    continue;
                }
                // Stopping here leaves the later devices without a stats entry or membership.
                if (hasInterruptSignal()) {
                    break;
                }
                // Change tracking needs a COMPLETE membership for this device in the previous
                // point; a device that failed last time, or is new, is read in full as a seed.
                BackupType type = previous != null && hasCompleteMember(previous, device) ? BackupType.CHANGE_TRACKING
                        : BackupType.SEED;
                RecoveryPointMembership member = new RecoveryPointMembership(rp, device, type);
                md.addMembership(member);
                ctx.setRunningStatus(true, "Messages.UI.backing-up-device", device.getUniqueID());
                try {
                    backupDevice(ctx, conn, md, rp, device, type, ds, root, previousRoot, excludes);
                    // backupDevice returns normally when interrupted, so the interrupt is checked
                    // here and the device is marked ERROR rather than FINISHED.
                    if (hasInterruptSignal()) {
                        ds.end(DataProtectionPolicyDeviceState.ERROR);
                        break;
                    }
                    member.setState(MemberState.COMPLETE);
                    synchronized (ctx) {
                        ds.end(DataProtectionPolicyDeviceState.FINISHED);
                    }
                    complete++;
                    ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.device-backed-up",
                            device.getUniqueID(), ds.getProgressTotalBlocksProcessed(), ds.getTotalBlocks());
                } catch (IOException e) {
                    // Any IOException, including the end-of-stream and socket errors backupDevice
                    // rethrows, fails only this device; the loop goes on to the next one over the
                    // same connection.
                    member.setState(MemberState.ERROR);
                    synchronized (ctx) {
                        ds.end(DataProtectionPolicyDeviceState.ERROR);
                    }
                    failed++;
                    ctx.addAlert("Messages.UI.device-backup-failed", device.getUniqueID(), String.valueOf(e.getMessage()));
                }
            }
        } catch (AgentException e) {
            // An AgentException anywhere in the loop removes the half-built point before the alert
            // and rethrow.
            md.removeRecoveryPoint(rp);
            md.save();
            ctx.addAlert("Messages.UI.backup-failed-agent-unreachable", agent.getHostname());
            throw e;
        }

        // The tree is written before the state checks, so it is written even for a point that is
        // then removed.
        md.writeTree(rp.getId(), root);
        if (hasInterruptSignal()) {
            // An interrupted run keeps its point as BACKUP_INTERRUPTED, skips the limit and ends
            // without an exception.
            rp.setState(RecoveryPointState.BACKUP_INTERRUPTED);
            md.save();
            return;
        }
        // With no complete device the point is removed; two disabled devices give failed 0 and the
        // no-devices message, two failed devices give the failure message.
        if (complete == 0) {
            md.removeRecoveryPoint(rp);
            md.save();
            if (failed == 0) {
                throw new DiskSafeException("Errors.UI.no-devices-to-back-up", pointer.getDescription());
            }
            throw new DiskSafeException("Errors.UI.backup-of-devices-failed", pointer.getDescription());
        }
        // A partly failed run still makes its point AVAILABLE and applies the limit before the
        // exception at the end.
        rp.setState(RecoveryPointState.AVAILABLE);
        md.save();
        synchronized (ctx) {
            stats.setRecoveryPointID(rp.getId());
            stats.setCreatedOnTimestamp(rp.getCreatedOnTimestamp());
        }
        ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.recovery-point-created", rp.getId());
        applyRecoveryPointLimit(ctx, md, rp, spec == null ? null : spec.getRecoveryPointLimit());
        if (failed > 0) {
            throw new DiskSafeException("Errors.UI.backup-of-devices-failed", pointer.getDescription());
        }
    }

    private static boolean hasCompleteMember(RecoveryPoint rp, Device device) {
        for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
            // Devices are matched by unique ID, not by object identity.
            if (m.getDevice().getUniqueID().equals(device.getUniqueID()) && m.getState() == MemberState.COMPLETE) {
                return true;
            }
        }
        return false;
    }

    /** Merges the oldest unlocked recovery points away while there are more than limit. */
    private static void applyRecoveryPointLimit(TaskExecutionContext ctx, DiskSafeMetaData md, RecoveryPoint newest,
            Integer limit) throws Exception {
        // A null, zero or negative limit keeps every recovery point.
        if (limit == null || limit <= 0) {
            return;
        }
        List<RecoveryPoint> rps = md.getRecoveryPoints();
        int count = rps.size();
        // Points are visited in the order getRecoveryPoints returns them, and only successful
        // folds reduce count: with limit 3, five points and the first one locked, the next two are
        // folded and the loop stops at count 3.
        for (RecoveryPoint old : rps) {
            if (count <= limit) {
                break;
            }
            // The new point, locked points and points still backing up are never folded.
            if (old.equals(newest) || old.isLocked() || old.getState() == RecoveryPointState.BACKINGUP) {
                continue;
            }
            // A point that cannot be folded is skipped and does not lower count.
            if (!TaskUtil.foldIntoNext(md, old)) {
                continue;
            }
            count--;
            ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.recovery-point-merged-by-limit",
                    old.getId(), limit);
        }
        // One save after all folds.
        md.save();
    }

    /** A file to read from the agent, and the folder its node goes into. */
    private static class Pending {
        /**
         * The listing entry, kept so that its path and times are available once the file has been
         * read.
         */
        final FileInfo info;
        /**
         * The folder made while building the tree; the file's node is added to it only after a
         * successful read.
         */
        final Directory parent;

        Pending(FileInfo info, Directory parent) {
            this.info = info;
            this.parent = parent;
        }
    }

    private void backupDevice(TaskExecutionContext ctx, AgentConnection conn, DiskSafeMetaData md, RecoveryPoint rp,
            Device device,
            BackupType type, DataProtectionPolicyDeviceStats ds, Directory root, Directory previousRoot,
            List<FileExclusion> excludes) throws IOException {
        synchronized (ctx) {
            ds.startDevice(type);
            ds.startSnapshot();
        }
        // snapshot: the device's folder as the agent lists it now (the folders above it get the point's time)
        List<FileInfo> listing = new ArrayList<FileInfo>();
        List<String> deviceTokens = RecoveryPoint.tokenizePath(device.getUniqueID());
        // Creates the folders of the device's path in root, stamped with the point's creation
        // time.
        TaskUtil.ensureDirectory(root, deviceTokens, rp.getCreatedOnTimestamp().getTime());
        synchronized (ctx) {
            ds.startExcludes();
        }
        // walk fills listing with every kept entry, each folder before its contents.
        walk(conn, device.getUniqueID(), excludes, listing);

        // build the tree; unchanged files keep the previous point's blocks, the others are read below
        List<Pending> toRead = new ArrayList<Pending>();
        long blocksToRead = 0;
        for (FileInfo fi : listing) {
            List<String> tokens = RecoveryPoint.tokenizePath(fi.getFilePath());
            // A path with no tokens has no name to add and is skipped.
            if (tokens.isEmpty()) {
                continue;
            }
            String name = tokens.get(tokens.size() - 1);
            Directory parent = TaskUtil.ensureDirectory(root, tokens.subList(0, tokens.size() - 1));
            switch (fi.getFileType()) {
            case FT_DIRECTORY:
                Directory d = new Directory(name, fi.getMtime(), fi.getAtime());
                FsObject placeholder = parent.getChild(name);
                // A folder made earlier by ensureDirectory may already hold children; they are
                // moved onto d so they are kept when d is added under the same name.
                if (placeholder instanceof Directory) {
                    for (FsObject child : ((Directory) placeholder).getChildren()) {
                        d.addChild(child);
                    }
                }
                parent.addChild(d);
                break;
            case FT_SYMLINK:
                parent.addChild(new SymLink(name, fi.getLinkTarget(), fi.getMtime(), fi.getAtime()));
                break;
            default:
                // A seed never consults the previous tree, so every file is read.
                FsObject prev = previousRoot == null || type == BackupType.SEED ? null
                        : TaskUtil.lookup(previousRoot, tokens);
                // A file is taken as unchanged only when both size and modification time equal the
                // previous node's; it then reuses that node's block list without reading.
                if (prev instanceof com.dalralin.backup.server.fs.File && prev.getSize() == fi.getSize()
                        && prev.getModifyTime() == fi.getMtime()) {
                    com.dalralin.backup.server.fs.File old = (com.dalralin.backup.server.fs.File) prev;
                    parent.addChild(new com.dalralin.backup.server.fs.File(name, old.getSize(), old.getBlocks(),
                            fi.getMtime(), fi.getAtime()));
                } else {
                    toRead.add(new Pending(fi, parent));
                    // Ceiling division: a zero-byte file adds 0 blocks, a file one byte longer
                    // than BLOCK_SIZE adds 2.
                    blocksToRead += (fi.getSize() + BlockStore.BLOCK_SIZE - 1) / BlockStore.BLOCK_SIZE;
                }
            }
        }

        // transfer: read the new and changed files, storing the blocks the disk safe lacks
        synchronized (ctx) {
            ds.startTransfer(blocksToRead);
        }
        BlockStore store = md.getBlockStore();
        CompressionType compression = md.getCompressionType();
        Integer level = md.getCompressionLevel();
        // One block-sized buffer is reused for every read.
        byte[] buffer = new byte[BlockStore.BLOCK_SIZE];
        for (Pending p : toRead) {
            // An interrupt returns without endTransfer, leaving the caller to mark the device
            // ERROR.
            if (hasInterruptSignal()) {
                return;
            }
            String path = p.info.getFilePath();
            ctx.setVerboseRunningStatus("Messages.UI.reading-file", path);
            List<String> blocks = new ArrayList<String>();
            long size = 0;
            try (InputStream in = conn.readFile(path)) {
                int n;
                // readNBytes fills the buffer unless the stream ends, so every block but a file's
                // last is full size; a return of 0 ends the file.
                while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                    String hash = BlockStore.hash(buffer, n);
                    // The block is keyed by its hash; the byte count store returns is what
                    // addBlock records as stored, next to n read.
                    long stored = store.store(hash, buffer, n, compression, level);
                    blocks.add(hash);
                    size += n;
                    synchronized (ctx) {
                        ds.addBlock(n, stored);
                    }
                }
            } catch (EOFException | SocketException e) {
                throw e;
            } catch (IOException e) {
                ctx.addLogMessage(Level.WARNING, LogMessageSource.AGENT, "Messages.UI.could-not-read-file",
                        path, String.valueOf(e.getMessage()));
                // A skipped file is left out of the tree entirely.
                continue;
            }
            // The node's name is the text after the path's last slash.
            String name = p.info.getFilePath().substring(p.info.getFilePath().lastIndexOf('/') + 1);
            p.parent.addChild(new com.dalralin.backup.server.fs.File(name, size, blocks, p.info.getMtime(),
                    p.info.getAtime()));
        }
        // Clears the per-file status once every file has been read.
        ctx.setVerboseRunningStatus(null);
        synchronized (ctx) {
            ds.endTransfer();
        }
    }

    /** Lists a folder of the agent depth first, leaving out what the excludes match. */
    private void walk(AgentConnection conn, String dirPath, List<FileExclusion> excludes, List<FileInfo> out)
            throws IOException {
        for (FileInfo fi : conn.listDirectory(dirPath, 0)) {
            // An interrupt ends the listing early, leaving out the rest.
            if (hasInterruptSignal()) {
                return;
            }
            // An excluded folder is neither listed nor descended into.
            if (ExcludeUtil.isExcluded(excludes, fi.getFilePath())) {
                continue;
            }
            out.add(fi);
            if (fi.getFileType() == FileInfo.FileType.FT_DIRECTORY) {
                walk(conn, fi.getFilePath(), excludes, out);
            }
        }
    }
}
