package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * The rights of a group on an agent. Rows are identified by group (and agent), not by id.
 */
@Entity
public class GroupAgentPermission extends AgentPermission {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private Group group;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupAgentPermission)) {
            return false;
        }
        GroupAgentPermission other = (GroupAgentPermission) o;
        // A row without a group equals only itself.
        return group != null && group.equals(other.group) && sameAgent(other);
    }

    @Override
    public int hashCode() {
        // Hashes on the group only, which agrees with equals. Changing the group of a row held in
        // a hash set breaks later look-ups.
        return group == null ? 0 : group.hashCode();
    }
}
