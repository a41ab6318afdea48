package com.dalralin.backup.server.task;

/**
 * Where the backup of one device stands.
 */
public enum DataProtectionPolicyDeviceState {
    WAITING,
    SNAPSHOT,
    EXCLUDES,
    TRANSFER,
    TRANSFER_ENDED,
    FINISHED,
    ERROR,
    EXPECTED_AND_NOT_FOUND,
    DISABLED_IN_DISK_SAFE,
    NOT_MOUNTED
}
