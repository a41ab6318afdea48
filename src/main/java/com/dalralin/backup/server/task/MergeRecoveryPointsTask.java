/*
 * Merges the listed recovery points of one disk safe away in ascending id order, folding each into
 * its next point through TaskUtil.foldIntoNext. Missing, locked, newest and still-backing-up
 * points are logged as warnings and skipped, and an interrupt stops the loop. Metadata is saved
 * after each fold, and the disk safe is returned in finally.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.om.task.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Merges recovery points ("recoveryPointIds") of a disk safe away, each folded into the next one. Locked
 * points, the newest point and a point whose next one is still backing up are kept.
 */
public class MergeRecoveryPointsTask extends Task {

    public MergeRecoveryPointsTask() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(TaskExecutionContext ctx) throws Exception {
        DiskSafePointer pointer = TaskUtil.diskSafePointer(ctx);
        // Copied so sorting leaves the context's list untouched; the list must be present, and
        // sorting puts older ids first.
        List<Long> ids = new ArrayList<Long>((List<Long>) ctx.getContextData("recoveryPointIds"));
        Collections.sort(ids);
        File dir = pointer.getDiskSafeFile();
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(dir);
        try {
            // The disk safe's compression type is exposed in the context.
            ctx.setContextData("compressionType", md.getCompressionType());
            int merged = 0;
            for (Long id : ids) {
                if (hasInterruptSignal()) {
                    break;
                }
                RecoveryPoint rp = md.getRecoveryPoint(id);
                if (rp == null) {
                    ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, "Errors.UI.recovery-point-not-found", id);
                } else if (rp.isLocked()) {
                    ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, "Messages.UI.locked-recovery-point-not-merged", id);
                } else if (rp.equals(md.getLatestRecoveryPoint()) || rp.getState() == RecoveryPointState.BACKINGUP) {
                    ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, "Messages.UI.newest-recovery-point-not-merged", id);
                } else {
                    ctx.setRunningStatus(true, "Messages.UI.merging-recovery-point", id);
                    // false means the next point is still backing up and nothing was changed, so
                    // there is nothing to save.
                    if (!TaskUtil.foldIntoNext(md, rp)) {
                        // the next point is still backing up: this one is the newest complete one
                        ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, "Messages.UI.newest-recovery-point-not-merged", id);
                        continue;
                    }
                    // Saving per fold keeps finished merges even if a later one fails or the task
                    // is interrupted.
                    md.save();
                    merged++;
                    ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.merged-recovery-point", id);
                }
            }
            // Only folded points are counted; skipped ones are not.
            ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.merged-recovery-points-count", merged);
        } finally {
            DiskSafeManager.getInstance().returnDiskSafe(dir, md);
        }
    }
}
