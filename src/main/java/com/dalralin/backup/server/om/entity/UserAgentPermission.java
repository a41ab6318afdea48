package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * The rights of a user on an agent. Rows are identified by user (and agent), not by id.
 */
@Entity
public class UserAgentPermission extends AgentPermission {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserAgentPermission)) {
            return false;
        }
        UserAgentPermission other = (UserAgentPermission) o;
        return user != null && user.equals(other.user) && sameAgent(other);
    }

    @Override
    public int hashCode() {
        return user == null ? 0 : user.hashCode();
    }
}
