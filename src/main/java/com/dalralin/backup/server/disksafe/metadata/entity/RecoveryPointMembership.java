/*
 * Ties one recovery point to one device and records how that device was backed up. The point and
 * device are set only by the three-argument constructor. The no-argument constructor leaves them
 * and the backup type null. After construction, only the state and the backup type can change.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

/**
 * One device's part of a recovery point.
 */
public class RecoveryPointMembership implements Serializable {

    static final long serialVersionUID = 1L;

    public enum BackupType {
        SEED, CHANGE_TRACKING, CHECKSUM
    }

    public enum MemberState {
        ERROR, COMPLETE, INCOMPLETE, DELETING, DELETED, REMOVED
    }

    /**
     * Both constructors start a member as INCOMPLETE, so it counts as unfinished until setState
     * moves it to another state.
     */
    private MemberState state = MemberState.INCOMPLETE;
    private BackupType backupType;
    private RecoveryPoint recoveryPoint;
    private Device device;

    public RecoveryPointMembership() {
    }

    public RecoveryPointMembership(RecoveryPoint recoveryPoint, Device device, BackupType backupType) {
        this.recoveryPoint = recoveryPoint;
        this.device = device;
        this.backupType = backupType;
    }

    public MemberState getState() {
        return state;
    }

    public void setState(MemberState state) {
        this.state = state;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public void setBackupType(BackupType backupType) {
        this.backupType = backupType;
    }

    public RecoveryPoint getRecoveryPoint() {
        return recoveryPoint;
    }

    public Device getDevice() {
        return device;
    }
}
