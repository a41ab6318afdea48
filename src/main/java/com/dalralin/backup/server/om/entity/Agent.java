/*
 * Maps a protected machine, identified by hostname and port, to a JPA entity with a stored OS type
 * and three eagerly loaded one-to-many collections, each fetched by its own select: disk safe
 * pointers, group permissions and user permissions. All three collections are the inverse side,
 * owned by the `agent` field of the child rows. Merging or removing an agent cascades only to the
 * two permission collections. The label constructor builds an unsaved list placeholder whose id is
 * cleared, so it never equals a stored agent.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A protected machine, reached at hostname and port.
 */
@Entity
public class Agent extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /** Operating system of an agent; UNKNOWN until the agent was asked. */
    public enum AgentOSType {
        /**
         * WINDOWS separates paths with a backslash; LINUX and UNKNOWN both use a forward slash, so
         * an agent whose OS was never detected gets slash-separated paths.
         */
        WINDOWS("\\"),
        LINUX("/"),
        UNKNOWN("/");

        private final String pathSeparator;

        private AgentOSType(String pathSeparator) {
            this.pathSeparator = pathSeparator;
        }

        public String getPathSeparator() {
            return pathSeparator;
        }
    }

    private String hostname;
    private Integer portNumber;
    private String description;
    /**
     * Stored as the constant's name, so renaming a constant makes existing rows with the old name
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private AgentOSType agentOSType = AgentOSType.UNKNOWN;

    /**
     * Not cascaded, so removing an agent leaves its disk safe pointers in place, and a pointer
     * added here is linked only if its own agent field is set.
     */
    @OneToMany(mappedBy = "agent", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Collection<DiskSafePointer> diskSafePointerCollection = new ArrayList<DiskSafePointer>();

    /**
     * Merge and remove cascade to these rows, but the foreign key comes from each row's agent
     * field, so a row added here without setAgent is stored unlinked.
     */
    @OneToMany(mappedBy = "agent", fetch = FetchType.EAGER, cascade = { CascadeType.MERGE, CascadeType.REMOVE })
    @Fetch(FetchMode.SELECT)
    private Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

    @OneToMany(mappedBy = "agent", fetch = FetchType.EAGER, cascade = { CascadeType.MERGE, CascadeType.REMOVE })
    @Fetch(FetchMode.SELECT)
    private Collection<UserAgentPermission> userAgentPermissions = new HashSet<UserAgentPermission>();

    /**
     * Protected no-argument constructor used by JPA when loading rows.
     */
    protected Agent() {
    }

    public Agent(String hostname, Integer portNumber) {
        this.hostname = hostname;
        this.portNumber = portNumber;
    }

    /** A placeholder (e.g. "select an agent" at the top of a list): the label as hostname, no id. */
    public Agent(String label) {
        this.hostname = label;
        // With a null id, BaseEntity equality falls back to identity, so the placeholder equals
        // only itself and hashes by identity.
        setId(null);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AgentOSType getAgentOSType() {
        return agentOSType;
    }

    public void setAgentOSType(AgentOSType agentOSType) {
        this.agentOSType = agentOSType;
    }

    public Collection<DiskSafePointer> getDiskSafePointerCollection() {
        return diskSafePointerCollection;
    }

    public Collection<GroupAgentPermission> getGroupAgentPermissions() {
        return groupAgentPermissions;
    }

    public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
        this.groupAgentPermissions = groupAgentPermissions;
    }

    public Collection<UserAgentPermission> getUserAgentPermissions() {
        return userAgentPermissions;
    }

    public void setUserAgentPermissions(Collection<UserAgentPermission> userAgentPermissions) {
        this.userAgentPermissions = userAgentPermissions;
    }

    /**
     * Returns the hostname, which is the label for a placeholder and may be null for an agent
     * built by the no-argument constructor.
     */
    @Override
    public String toString() {
        return hostname;
    }
}
