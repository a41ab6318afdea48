package com.dalralin.backup.server.om.entity;

/**
 * A right on an agent given to a user or group. FULL implies all the others.
 */
public enum GrantedAgentPermission {
    FULL,
    AGENT,
    DISK_SAFE,
    POLICY,
    RESTORE,
    BROWSE,
    USERS,
    TASK_HISTORY
}
