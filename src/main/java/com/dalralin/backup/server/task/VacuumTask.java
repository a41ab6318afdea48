/*
 * Opens the disk safe named by the context and holds its block write lock. Under that lock it
 * lists every stored block, deletes each one not in the used set, saves the metadata and logs what
 * was freed. VacuumStats goes into the context before work begins, and the disk safe is handed
 * back to DiskSafeManager whatever happens.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.om.task.Task;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;

/**
 * Deletes the blocks of a disk safe that no recovery point uses, and records VacuumStats.
 */
public class VacuumTask extends Task {

    public VacuumTask() {
    }

    @Override
    public void execute(TaskExecutionContext ctx) throws Exception {
        DiskSafePointer pointer = TaskUtil.diskSafePointer(ctx);
        File dir = pointer.getDiskSafeFile();
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(dir);
        VacuumStats stats = new VacuumStats();
        ctx.setContextData("vacuumStats", stats);
        ctx.setContextData("compressionType", md.getCompressionType());
        ctx.setContextData("compressionLevel", md.getCompressionLevel());
        ctx.setRunningStatus(true, "Messages.UI.vacuuming-disk-safe", pointer.getDescription());
        // The used set and the block list are both read under this write lock, and the deletions
        // follow while it is still held, so code taking the same lock cannot change the blocks in
        // between.
        md.getBlockLock().writeLock().lock();
        try {
            BlockStore store = md.getBlockStore();
            Set<String> used = md.getUsedBlocks();
            Set<String> all = store.listBlocks();
            synchronized (ctx) {
                stats.start(md.getBytesOnDisk(), all.size());
            }
            for (String hash : all) {
                // On interrupt the loop stops, but the metadata is still saved and the stats
                // closed, so the run reports what was freed so far.
                if (hasInterruptSignal()) {
                    break;
                }
                // Used blocks get -1, which addChecked counts as checked but not freed.
                long freed = used.contains(hash) ? -1 : store.delete(hash);
                synchronized (ctx) {
                    stats.addChecked(freed);
                }
            }
            md.save();
            synchronized (ctx) {
                stats.end(md.getBytesOnDisk());
            }
            ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.vacuum-freed-pages",
                    stats.getTotalPages(), stats.getTotalUnCompressedBytes());
        } finally {
            md.getBlockLock().writeLock().unlock();
            DiskSafeManager.getInstance().returnDiskSafe(dir, md);
        }
    }
}
