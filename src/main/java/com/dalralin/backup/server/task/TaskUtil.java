package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the disk safe tasks share.
 */
final class TaskUtil {

    private TaskUtil() {
    }

    /** The task's disk safe ("diskSafeDetails") as the database has it now; it must be open. */
    static DiskSafePointer diskSafePointer(TaskExecutionContext ctx) throws DiskSafeException {
        // The context holds a copy; it is looked up again by id so the open state is current.
        DiskSafePointer details = (DiskSafePointer) ctx.getContextData("diskSafeDetails");
        if (details == null) {
            throw new DiskSafeException("Errors.UI.task-has-no-disk-safe");
        }
        DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class, details.getId());
        if (pointer == null) {
            throw new DiskSafeException("Errors.UI.disk-safe-not-found", details.getDescription());
        }
        if (!pointer.isOpen()) {
            throw new DiskSafeException("Errors.UI.disk-safe-is-closed", pointer.getDescription());
        }
        return pointer;
    }

    /** The directory at the given path components, made (with zero times) where missing. */
    static Directory ensureDirectory(Directory root, List<String> tokens) {
        // Zero times mark folders made only to hold others.
        return ensureDirectory(root, tokens, 0);
    }

    /** The directory at the given path components, made with the given times where missing. */
    static Directory ensureDirectory(Directory root, List<String> tokens, long time) {
        Directory dir = root;
        for (String token : tokens) {
            FsObject child = dir.getChild(token);
            // A non-folder under that name does not count: a new folder is added under the name.
            if (!(child instanceof Directory)) {
                child = new Directory(token, time, time);
                dir.addChild(child);
            }
            dir = (Directory) child;
        }
        return dir;
    }

    /** The object at the given path components of a tree, or null. */
    static FsObject lookup(Directory root, List<String> tokens) {
        FsObject obj = root;
        for (String token : tokens) {
            // A path through a file or link yields null; an empty path yields root.
            if (!(obj instanceof BaseDirectory)) {
                return null;
            }
            obj = ((BaseDirectory) obj).getChild(token);
        }
        return obj;
    }

    /**
     * Same rule as the backup's: match by unique ID, complete members only.
     */
    private static boolean hasCompleteMember(RecoveryPoint rp, Device device) {
        for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
            if (m.getDevice().getUniqueID().equals(device.getUniqueID()) && m.getState() == MemberState.COMPLETE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds a recovery point into the next one and drops it. Each recovery point holds whole trees, so the
     * next one already has what its own devices had; the complete devices it lacks are carried over to it.
     * A point whose next one is still backing up is kept.
     *
     * @return whether the point was folded and dropped
     */
    static boolean foldIntoNext(DiskSafeMetaData md, RecoveryPoint rp) throws MetaDataException {
        List<RecoveryPoint> rps = md.getRecoveryPoints();
        int i = rps.indexOf(rp);
        // A point not in the list, or the last one, has no next and is dropped with nothing
        // carried.
        RecoveryPoint next = i >= 0 && i + 1 < rps.size() ? rps.get(i + 1) : null;
        if (next != null && next.getState() == RecoveryPointState.BACKINGUP) {
            return false;
        }
        if (next != null) {
            Directory nextRoot = next.getRoot();
            boolean changed = false;
            // Iterates a copy so adding memberships cannot disturb the loop.
            for (RecoveryPointMembership m : new ArrayList<RecoveryPointMembership>(rp.getRecoveryPointMemberships())) {
                // Only complete devices the next point lacks as complete are carried; incomplete
                // ones go with the dropped point.
                if (m.getState() != MemberState.COMPLETE || hasCompleteMember(next, m.getDevice())) {
                    continue;
                }
                List<String> tokens = RecoveryPoint.tokenizePath(m.getDevice().getUniqueID());
                FsObject sub = lookup(rp.getRoot(), tokens);
                // A device at the root path has no parent to go under; subList below would take
                // index -1.
                if (sub == null || tokens.isEmpty()) {
                    continue;
                }
                // The subtree goes under the same path in the next point's tree.
                ensureDirectory(nextRoot, tokens.subList(0, tokens.size() - 1)).addChild(sub);
                // The carried membership keeps the original backup type and is COMPLETE at once.
                RecoveryPointMembership carried = new RecoveryPointMembership(next, m.getDevice(), m.getBackupType());
                carried.setState(MemberState.COMPLETE);
                md.addMembership(carried);
                changed = true;
            }
            // The next tree is rewritten only when something was carried.
            if (changed) {
                md.writeTree(next.getId(), nextRoot);
            }
        }
        // Removed but not saved; callers save.
        md.removeRecoveryPoint(rp);
        return true;
    }
}
