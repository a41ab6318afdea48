/*
 * Maps a user group to the table and entity name UserGroup. The group owns two many-to-many links,
 * users through GroupUser and volumes through VolumeGroup, so editing those collections and
 * merging the group writes the join rows. Agent permission rows are the inverse side and are
 * merged or removed with the group. All three collections load eagerly, each with its own select.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A group of users, given volumes and rights on agents. Its JPQL entity name is {@code UserGroup}
 * ({@code Group} is a reserved word).
 */
@Entity(name = "UserGroup")
@Table(name = "UserGroup")
public class Group extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    /**
     * Owning side of GroupUser: replacing or editing this collection and merging the group
     * rewrites the group's user rows.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "GroupUser", joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    @Fetch(FetchMode.SELECT)
    private Collection<User> users = new ArrayList<User>();

    /** the same join table as {@link Volume#getGroups()}: either side may be edited and merged */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "VolumeGroup", joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "volume_id"))
    @Fetch(FetchMode.SELECT)
    private Collection<Volume> volumes = new ArrayList<Volume>();

    /**
     * Owned by each permission row's group field; merge and remove cascade, but a row added
     * without its group set is saved unlinked.
     */
    @OneToMany(mappedBy = "group", fetch = FetchType.EAGER, cascade = { CascadeType.MERGE, CascadeType.REMOVE })
    @Fetch(FetchMode.SELECT)
    private Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

    /**
     * Public no-argument constructor; the id is still assigned by BaseEntity when the object is
     * created.
     */
    public Group() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Volume> getVolumes() {
        return volumes;
    }

    public void setVolumes(Collection<Volume> volumes) {
        this.volumes = volumes;
    }

    public Collection<GroupAgentPermission> getGroupAgentPermissions() {
        return groupAgentPermissions;
    }

    public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
        this.groupAgentPermissions = groupAgentPermissions;
    }

    /**
     * Returns the name, which is null until it is set.
     */
    @Override
    public String toString() {
        return name;
    }
}
