/*
 * Represents a console account and serves directly as the Spring Security UserDetails principal:
 * it stores a unique username, the password, a superuser flag, the user who created it with the
 * users it created, and per-user integer preferences. Volume and group membership is only read
 * here, since Volume and Group own those links. The four account status checks always return true,
 * so Spring Security never rejects a stored user as locked, expired or disabled.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.UserDetails;

/**
 * A console user; it is also the Spring Security principal. Authorities: ROLE_USER, plus ROLE_ADMIN for
 * a superuser. The password is stored as given (UserFacade decides its form).
 */
@Entity
@Table(name = "CdpUser")
public class User extends BaseEntity implements UserDetails {
    private static final long serialVersionUID = 1L;

    /**
     * The unique constraint makes the database reject a second user with the same username.
     */
    @Column(unique = true)
    private String username;
    private String password;
    private boolean superUser;

    /** the user who created this one; null for the first user */
    @ManyToOne
    private User parentUser;

    /**
     * Inverse side of parentUser: adding a user here alone does not persist the link; the child's
     * setParentUser must be called.
     */
    @OneToMany(mappedBy = "parentUser", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Collection<User> subUsers = new ArrayList<User>();

    /**
     * Mapped by Volume.users, so grants are saved only when changed on the Volume side; this
     * collection just reflects them after a load.
     */
    @ManyToMany(mappedBy = "users", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Collection<Volume> volumes = new ArrayList<Volume>();

    /**
     * Likewise owned by the users attribute of Group.
     */
    @ManyToMany(mappedBy = "users", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Collection<Group> groups = new ArrayList<Group>();

    /** per-user UI preferences (page sizes) */
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "dataKey")
    @Column(name = "dataValue")
    @Fetch(FetchMode.SELECT)
    private Map<String, Integer> data = new HashMap<String, Integer>();

    public User() {
    }

    /**
     * parentUser is left null; set it afterwards for any user created by another user.
     */
    public User(String username, String password, boolean superUser) {
        this.username = username;
        this.password = password;
        this.superUser = superUser;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    public User getParentUser() {
        return parentUser;
    }

    public void setParentUser(User parentUser) {
        this.parentUser = parentUser;
    }

    /** @return the users created by this user (the current user is not counted) */
    public Collection<User> getSubUsers() {
        return subUsers;
    }

    public Collection<Volume> getVolumes() {
        return volumes;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    /** @return the stored preference, or null */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        // The stored values are Integer, so asking for any other type compiles but throws
        // ClassCastException where the result is assigned, e.g. assigning it to a String.
        return (T) data.get(key);
    }

    public void setData(String key, Integer value) {
        data.put(key, value);
    }

    @Override
    public GrantedAuthority[] getAuthorities() {
        // Builds a fresh array on each call.
        if (superUser) {
            return new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER"),
                    new GrantedAuthorityImpl("ROLE_ADMIN") };
        }
        return new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER") };
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return username;
    }
}
