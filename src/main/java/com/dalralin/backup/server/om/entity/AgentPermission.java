package com.dalralin.backup.server.om.entity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * The rights a user or a group has on one agent.
 */
@MappedSuperclass
public abstract class AgentPermission extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private Agent agent;

    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    @Fetch(FetchMode.SELECT)
    private Set<GrantedAgentPermission> permissions = new HashSet<GrantedAgentPermission>();

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /** @return the live, mutable set of rights */
    public Set<GrantedAgentPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<GrantedAgentPermission> permissions) {
        this.permissions = permissions;
    }

    /** @return true if FULL or the given right is granted */
    public boolean hasPermission(GrantedAgentPermission permission) {
        return permissions.contains(GrantedAgentPermission.FULL) || permissions.contains(permission);
    }

    /** Agents match when equal or when either is not set yet (rows being edited for one agent). */
    protected boolean sameAgent(AgentPermission other) {
        return agent == null || other.agent == null || agent.equals(other.agent);
    }
}
