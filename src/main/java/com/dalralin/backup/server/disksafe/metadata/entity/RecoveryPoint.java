package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A recovery point: the state of the disk safe's devices at one backup. Its file tree (kept in the disk safe
 * folder) holds the devices' files under their full paths, so "/" is its single root.
 */
public class RecoveryPoint implements Serializable {

    static final long serialVersionUID = 1L;

    /** Declaration order is the sort order. */
    public enum RecoveryPointState {
        AVAILABLE, BACKINGUP, BACKUP_INTERRUPTED, DELETE_INTERRUPTED, DELETED, DELETING, LOCKED
    }

    private Long id;
    private Date createdOnTimestamp;
    private RecoveryPointState state = RecoveryPointState.BACKINGUP;
    private List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

    transient DiskSafeMetaData diskSafe;

    public RecoveryPoint() {
    }

    RecoveryPoint(DiskSafeMetaData diskSafe, Long id) {
        this.diskSafe = diskSafe;
        this.id = id;
        this.createdOnTimestamp = new Date();
    }

    /**
     * Splits a path on '/' or '\' into its components; the last one is the file name. A root path gives an
     * empty list.
     */
    public static List<String> tokenizePath(String path) {
        List<String> tokens = new ArrayList<String>();
        if (path != null) {
            for (String t : path.split("[/\\\\]")) {
                if (t.length() > 0) {
                    tokens.add(t);
                }
            }
        }
        return tokens;
    }

    public Long getId() {
        return id;
    }

    public Date getCreatedOnTimestamp() {
        return createdOnTimestamp;
    }

    public RecoveryPointState getState() {
        return state;
    }

    public void setState(RecoveryPointState state) {
        this.state = state;
    }

    public Collection<RecoveryPointMembership> getRecoveryPointMemberships() {
        return recoveryPointMemberships;
    }

    public boolean isAnyMemberComplete() {
        for (RecoveryPointMembership m : recoveryPointMemberships) {
            if (m.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocked() {
        return state == RecoveryPointState.LOCKED;
    }

    public boolean isMultiRooted() {
        return false;
    }

    public String getPathSeparator() {
        return "/";
    }

    /** The root folder of this point's tree (the disk safe keeps recently read trees). */
    public Directory getRoot() throws MetaDataException {
        return diskSafe.readTree(id);
    }

    /**
     * The file system object at the given path components.
     *
     * @throws MetaDataException when the path is not in this recovery point
     */
    public FsObject openFSObject(List<String> pathTokens) throws MetaDataException {
        FsObject obj = getRoot();
        StringBuilder path = new StringBuilder();
        for (String token : pathTokens) {
            path.append('/').append(token);
            obj = obj instanceof BaseDirectory ? ((BaseDirectory) obj).getChild(token) : null;
            if (obj == null) {
                throw new MetaDataException("Errors.UI.path-not-found-in-recovery-point",
                        new Serializable[] { path.toString() });
            }
        }
        return obj;
    }

    /** Ends reading; the tree stays cached in the disk safe as long as memory allows. */
    public void close() {
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RecoveryPoint)) {
            return false;
        }
        return id != null && id.equals(((RecoveryPoint) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
