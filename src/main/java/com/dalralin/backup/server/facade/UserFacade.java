package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static methods on users: look-up, name and password, and the agents a user holds a
 * permission on (as a user or through a group). A superuser holds every permission.
 */
public class UserFacade {

    /**
     * The count is written into each hash, so changing it affects only new hashes; older ones keep
     * checking with the count they were made with.
     */
    private static final int HASH_ITERATIONS = 20000;

    /**
     * One generator is shared by all calls and draws every salt.
     */
    private static final SecureRandom random = new SecureRandom();

    public static List<Agent> getAgentsWithBrowsePermissions(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.BROWSE);
    }

    public static List<Agent> getAgentsWithDiskSafePermissions(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.DISK_SAFE);
    }

    public static List<Agent> getAgentsWithPolicyPermissions(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.POLICY);
    }

    public static List<Agent> getAgentsWithTaskHistoryPermissions(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.TASK_HISTORY);
    }

    public static Collection<Agent> getAgentsWithUserPermissions(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.USERS);
    }

    public static List<Agent> getEditableAgents(User user) {
        return getAgentsWithPermission(user, GrantedAgentPermission.AGENT);
    }

    /**
     * @return the agents on which the user holds the permission (FULL counts as every permission)
     */
    private static List<Agent> getAgentsWithPermission(User user, GrantedAgentPermission permission) {
        // Every agent is loaded and tested one by one, in the order findAll returns them.
        List<Agent> agents = new ArrayList<Agent>();

        for(Agent agent : EntityManagerFacade.findAll(Agent.class))
            if(userHasPermission(user, agent, permission))
                agents.add(agent);

        return agents;
    }

    /**
     * Determines if the user holds the permission on the agent, directly or through one of
     * his groups.
     *
     * @return if the permission is held
     */
    public static boolean userHasPermission(User user, Agent agent, GrantedAgentPermission permission) {
        // A missing user or agent holds no permission, not even for a superuser.
        if(user == null || agent == null)
            return false;

        // Tested before any permission row, so a superuser needs none.
        if(user.isSuperUser())
            return true;

        for(UserAgentPermission p : agent.getUserAgentPermissions())
            if(user.equals(p.getUser()) && p.hasPermission(permission))
                return true;

        for(GroupAgentPermission p : agent.getGroupAgentPermissions()) {
            Group group = p.getGroup();

            // A group whose user set is null is skipped rather than failing.
            if(group != null && group.getUsers() != null && group.getUsers().contains(user) && p.hasPermission(permission))
                return true;
        }

        return false;
    }

    /**
     * @param username the user name (e.g. the Spring Security principal)
     * @return the user of that name, or null
     */
    public static User getUser(String username) {
        if(username == null)
            return null;

        List<User> users = EntityManagerFacade.findByQueryParameter(User.class,
                new QueryParameter<String>("username", "username", username, QueryComparisonOperator.EQUAL));

        // Only the first match is used; setUserProperties refuses a name another user already has.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Sets the user's name and, when one is given, password (stored hashed) and saves the user.
     *
     * @param user the user to change (a new user is created)
     * @param username the new user name
     * @param password the new password, or null/empty to keep the current one
     */
    public static void setUserProperties(User user, String username, String password) throws UserException {
        if(username == null || username.trim().isEmpty())
            throw new UserException("Errors.UI.username-cannot-be-empty");

        // The trimmed name is both checked and stored, so " bob" and "bob" count as the same name.
        username = username.trim();
        User other = getUser(username);

        // A user may keep his own name when saved again.
        if(other != null && !other.equals(user))
            throw new UserException("Errors.UI.username-is-in-use", username);

        user.setUsername(username);

        // An empty or null password keeps the stored hash, but a user who has none yet must be
        // given one.
        if(password != null && !password.isEmpty())
            user.setPassword(hashPassword(password));
        else if(user.getPassword() == null)
            throw new UserException("Errors.UI.password-cannot-be-empty");

        try {
            EntityManagerFacade.merge(user);
        }
        catch(PersistenceException e) {
            throw new UserException(e, "Errors.UI.could-not-save-user");
        }
    }

    /**
     * Removes the user after taking him out of his groups, volumes and agent permissions; his
     * sub-users pass to his own parent user.
     */
    public static void deleteUser(User user) throws UserException {
        try {
            // The loop runs over a copy, so it works whether or not removing from the group also
            // changes user.getGroups().
            for(Group group : new ArrayList<Group>(user.getGroups())) {
                group.getUsers().remove(user);
                EntityManagerFacade.merge(group);
            }
            for(Volume volume : new ArrayList<Volume>(user.getVolumes())) {
                volume.getUsers().remove(user);
                EntityManagerFacade.merge(volume);
            }
            // Permission rows are found by scanning every agent; only agents that lost a row are
            // merged.
            for(Agent agent : EntityManagerFacade.findAll(Agent.class))
                if(agent.getUserAgentPermissions().removeIf(p -> user.equals(p.getUser())))
                    EntityManagerFacade.merge(agent);
            // Sub-users move up one level; when the user has no parent they get none.
            for(User subUser : new ArrayList<User>(user.getSubUsers())) {
                subUser.setParentUser(user.getParentUser());
                EntityManagerFacade.merge(subUser);
            }
            // Removed last, after every reference listed above is gone.
            EntityManagerFacade.remove(user);
        }
        catch(PersistenceException e) {
            throw new UserException(e, "Messages.UI.could-not-delete-user", user.getUsername());
        }
    }

    /**
     * @return if the password is the user's
     */
    public static boolean testPassword(User user, String password) {
        return user != null && checkPassword(user.getPassword(), password);
    }

    /**
     * @return the salted PBKDF2 hash of the password, as stored with the user
     */
    public static String hashPassword(String password) {
        // A fresh 16-byte salt per call, so the same password never gives the same stored string
        // twice.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // Format "pbkdf2:<iterations>:<salt>:<key>", e.g. "pbkdf2:20000:" then 24 Base64
        // characters of salt and 44 of key. Base64 never holds ':', so checkPassword splits it
        // into exactly 4 parts.
        return "pbkdf2:" + HASH_ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    /**
     * @param hash a hash made by hashPassword
     * @param password the password to check
     * @return if the password matches the hash
     */
    public static boolean checkPassword(String hash, String password) {
        if(hash == null || password == null)
            return false;

        String[] parts = hash.split(":");

        // Any other format counts as a mismatch rather than an error.
        if(parts.length != 4 || !"pbkdf2".equals(parts[0]))
            return false;

        try {
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // Uses the stored count, not HASH_ITERATIONS. A bad number, bad Base64, empty salt or
            // zero count all throw IllegalArgumentException.
            byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
            // Compares the whole arrays in time that does not depend on where they differ.
            return MessageDigest.isEqual(expected, actual);
        }
        catch(IllegalArgumentException e) {
            // A malformed stored hash never matches.
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // 256 bits gives a 32-byte key.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        }
        catch(GeneralSecurityException e) {
            // Turned unchecked because a caller cannot recover from the algorithm being
            // unavailable.
            throw new IllegalStateException(e);
        }
    }
}
