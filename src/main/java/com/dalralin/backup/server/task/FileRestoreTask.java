/*
 * Restores chosen objects of one recovery point in a disk safe to an agent over an
 * AgentConnection. execute turns the spec into source paths and opens one object per path,
 * optionally walks those trees to estimate size and count, then opens the connection and hands
 * each object to restore, which recurses depth-first into directories. The ctx, spec, stats and
 * conn fields are set by execute and read by restore and exists, so those helpers work only after
 * execute has set them. Updates to stats hold the ctx lock.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.net.AgentConnection;
import com.dalralin.backup.server.net.RestoreProto.FileInfo;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.om.task.Task;

import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Writes files and folders of a recovery point ("fileRestoreSpec") back to the agent, to their own place or
 * into an alternate folder, recording a RestoredFile per object and FileRestoreStats.
 */
public class FileRestoreTask extends Task {

    private TaskExecutionContext ctx;
    private FileRestoreSpec spec;
    private FileRestoreStats stats;
    /**
     * Opened only after the estimate; the finally block in execute closes it when set.
     */
    private AgentConnection conn;
    /** Names found in the agent's folders, for not overwriting existing files. */
    private final Map<String, Set<String>> existing = new HashMap<String, Set<String>>();

    public FileRestoreTask() {
    }

    @Override
    public void execute(TaskExecutionContext ctx) throws Exception {
        this.ctx = ctx;
        // The context must hold a FileRestoreSpec under this key, or the cast fails.
        spec = (FileRestoreSpec) ctx.getContextData("fileRestoreSpec");
        DiskSafePointer pointer = TaskUtil.diskSafePointer(ctx);
        Agent agent = ctx.getAgent() != null ? ctx.getAgent() : pointer.getAgent();
        stats = new FileRestoreStats();
        // Published before any work so it can be read while the task runs, which is why later
        // updates hold the ctx lock.
        ctx.setContextData("fileRestoreStats", stats);

        File dir = pointer.getDiskSafeFile();
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(dir);
        try {
            RecoveryPoint rp = md.openRecoveryPointForReading(spec.getRecoveryPointID());
            String base = spec.getBasePath() == null ? "/" : spec.getBasePath();
            List<String> baseTokens = RecoveryPoint.tokenizePath(base);
            List<String> sources = new ArrayList<String>();
            // With no child tokens the base itself is restored; otherwise each child is appended
            // to the base, e.g. base tokens [home] and child tokens [a] give "/home/a".
            if (spec.getChildTokens().isEmpty()) {
                sources.add(join("", baseTokens));
            } else {
                for (String child : spec.getChildTokens()) {
                    List<String> tokens = new ArrayList<String>(baseTokens);
                    tokens.addAll(RecoveryPoint.tokenizePath(child));
                    sources.add(join("", tokens));
                }
            }
            List<FsObject> objects = new ArrayList<FsObject>();
            for (String source : sources) {
                // objects and sources share indexes; the transfer loop pairs them by position.
                objects.add(rp.openFSObject(RecoveryPoint.tokenizePath(source)));
            }
            if (spec.isEstimateRestoreSize()) {
                ctx.setRunningStatus(true, "Messages.UI.estimating-restore-size");
                stats.startEstimate();
                // Slot 0 sums bytes, slot 1 counts objects.
                long[] estimate = new long[2];
                for (FsObject obj : objects) {
                    estimate(obj, estimate);
                }
                synchronized (ctx) {
                    stats.endEstimate(estimate[0], estimate[1]);
                }
            }
            ctx.setRunningStatus(true, "Messages.UI.restoring-files", agent.getHostname());
            try {
                conn = AgentConnection.open(agent);
            } catch (AgentException e) {
                ctx.addAlert("Messages.UI.restore-failed-agent-unreachable", agent.getHostname());
                // The alert is added, and the rethrow still fails the task.
                throw e;
            }
            stats.startTransfer();
            // An interrupt skips the remaining objects, but endTransfer and the summary log still
            // run.
            for (int i = 0; i < objects.size() && !hasInterruptSignal(); i++) {
                String source = sources.get(i);
                String target = source;
                if (spec.getUseAlternateLocation()) {
                    String name = objects.get(i).getName();
                    // Each top-level object goes under the alternate folder by its own name, e.g.
                    // "/tmp/out/" with tokens [etc] gives "/tmp/out/etc"; an empty name becomes
                    // "restore".
                    target = join(spec.getAlternateLocation(), RecoveryPoint.tokenizePath(name.isEmpty() ? "restore" : name));
                }
                restore(objects.get(i), source, target);
            }
            synchronized (ctx) {
                stats.endTransfer();
            }
            ctx.addLogMessage(Level.INFO, LogMessageSource.SERVER, "Messages.UI.restore-finished",
                    stats.getTotalSuccessfulObjectCount(), stats.getTotalFailedObjectCount());
            if (stats.getTotalFailedObjectCount() > 0) {
                ctx.addAlert("Messages.UI.files-not-restored", stats.getTotalFailedObjectCount());
            }
        } finally {
            // Null when opening failed or an earlier step threw.
            if (conn != null) {
                conn.close();
            }
            DiskSafeManager.getInstance().returnDiskSafe(dir, md);
        }
    }

    /**
     * Trailing slashes of the prefix are stripped before tokens are appended, so join("/a/", [b,
     * c]) gives "/a/b/c", and join("/", []) or join("", []) gives "/".
     */
    private static String join(String prefix, List<String> tokens) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
            sb.setLength(sb.length() - 1);
        }
        for (String t : tokens) {
            sb.append('/').append(t);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * Each object adds its own size and one to the count, directories included, and directories
     * add their whole subtree.
     */
    private static void estimate(FsObject obj, long[] sizeAndCount) {
        sizeAndCount[0] += obj.getSize();
        sizeAndCount[1]++;
        if (obj instanceof BaseDirectory) {
            for (FsObject child : ((BaseDirectory) obj).getChildren()) {
                estimate(child, sizeAndCount);
            }
        }
    }

    /**
     * Each parent folder is listed on the agent once and cached in existing; the target path is
     * then matched against the listed file paths. The parent of "/x" is "/" because the slash sits
     * at index 0.
     */
    private boolean exists(String path) {
        int slash = path.lastIndexOf('/');
        String parent = slash <= 0 ? "/" : path.substring(0, slash);
        Set<String> names = existing.get(parent);
        if (names == null) {
            names = new HashSet<String>();
            try {
                for (FileInfo fi : conn.listDirectory(parent, 0)) {
                    names.add(fi.getFilePath());
                }
            } catch (IOException e) {
                // no such folder yet: nothing exists in it
            }
            // A failed listing is cached as empty, so later targets in that folder count as
            // absent. The cache is not updated after writes.
            existing.put(parent, names);
        }
        return names.contains(path);
    }

    private void restore(FsObject obj, String source, String target) throws IOException {
        if (hasInterruptSignal()) {
            return;
        }
        // The alternate target is recorded only when an alternate location is in use.
        RestoredFile rf = new RestoredFile(ctx instanceof RestoreFilesTaskExecutionContext
                ? (RestoreFilesTaskExecutionContext) ctx : null, source,
                spec.getUseAlternateLocation() ? target : null, obj.getInodeType());
        ctx.setVerboseRunningStatus("Messages.UI.restoring-file", source);
        try {
            if (obj instanceof BaseDirectory) {
                // Made before its children so they have a folder to be written into.
                conn.makeDirectory(target);
            } else if (obj instanceof SymLink) {
                rf.setError("Errors.UI.symbolic-link-not-restored", source, ((SymLink) obj).getLink());
            } else if (!spec.isOverWriteExisting() && exists(target)) {
                rf.setError("Errors.UI.file-exists-not-overwritten", target);
            } else {
                // Wraps the file data so bytes are added to stats as the connection reads them,
                // under the ctx lock.
                InputStream data = new FilterInputStream(((com.dalralin.backup.server.fs.File) obj).getData()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0) {
                            synchronized (ctx) {
                                stats.addBytes(n);
                            }
                        }
                        return n;
                    }
                };
                try {
                    conn.writeFile(target, data, obj.getModifyTime());
                } finally {
                    // The stream is closed even when the write fails.
                    data.close();
                }
            }
        } catch (EOFException | SocketException e) {
            throw e;
        } catch (IOException | MetaDataException e) {
            rf.setError("Errors.UI.could-not-restore-file", target, String.valueOf(e.getMessage()));
        }
        synchronized (ctx) {
            if (ctx instanceof RestoreFilesTaskExecutionContext) {
                ((RestoreFilesTaskExecutionContext) ctx).addRestoredFile(rf);
            }
            stats.addObject(rf.getSuccessful());
        }
        // A failed object is also logged as a warning with its error key and params.
        if (!rf.getSuccessful()) {
            ctx.addLogMessage(Level.WARNING, LogMessageSource.SERVER, rf.getErrorMsgKey(),
                    rf.getErrorMsgParams().toArray(new java.io.Serializable[0]));
        }
        // A failed directory skips its subtree; those children are neither restored nor counted.
        // Child paths extend both sides, e.g. "/home" plus child "a" gives "/home/a".
        if (obj instanceof BaseDirectory && rf.getSuccessful()) {
            for (FsObject child : ((BaseDirectory) obj).getChildren()) {
                restore(child, join(source, RecoveryPoint.tokenizePath(child.getName())),
                        join(target, RecoveryPoint.tokenizePath(child.getName())));
            }
        }
    }
}
