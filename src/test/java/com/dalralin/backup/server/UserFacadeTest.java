/*
 * Checks user rules against the database of the shared test server, which each test starts through
 * TestServer.get. Each test uses its own user, group and agent names, because all tests in the JVM
 * share one database and user names must be unique.
 */
package com.dalralin.backup.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.facade.UserException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The rules of UserFacade on the real database.
 */
class UserFacadeTest {

    @Test
    void groupPermissionsGrantAgentsAndFullImpliesAll() throws Exception {
        TestServer.get();
        User user = new User();
        // The user is stored here, and getUser below finds it by name without a separate persist.
        UserFacade.setUserProperties(user, "perm-user", "secret");

        Group group = new Group();
        group.setName("perm-group");
        group.setUsers(Collections.singletonList(user));
        EntityManagerFacade.persist(group);

        Agent browseOnly = new Agent("browse-host", 5000);
        Agent full = new Agent("full-host", 5001);
        EntityManagerFacade.persist(browseOnly);
        EntityManagerFacade.persist(full);

        // browse-host gets only BROWSE and full-host only FULL, each through one group permission
        // that the agent holds.
        for(Agent agent : new Agent[] {browseOnly, full}) {
            GroupAgentPermission p = new GroupAgentPermission();
            p.setGroup(group);
            p.setAgent(agent);
            p.setPermissions(new HashSet<GrantedAgentPermission>(EnumSet.of(
                    agent == full ? GrantedAgentPermission.FULL : GrantedAgentPermission.BROWSE)));
            agent.setGroupAgentPermissions(new HashSet<GroupAgentPermission>(Collections.singleton(p)));
            EntityManagerFacade.merge(agent);
        }

        // Reloaded by name so that group membership and permissions are read from the database.
        user = UserFacade.getUser("perm-user");
        // Both agents are browsable, only the FULL one is editable, and FULL also grants RESTORE,
        // which BROWSE does not.
        assertEquals(2, UserFacade.getAgentsWithBrowsePermissions(user).size());
        assertEquals(Collections.singletonList(full), UserFacade.getEditableAgents(user));
        assertTrue(UserFacade.userHasPermission(user, full, GrantedAgentPermission.RESTORE));
        assertFalse(UserFacade.userHasPermission(user, browseOnly, GrantedAgentPermission.RESTORE));
    }

    @Test
    void passwordIsHashedAndNamesAreUnique() throws Exception {
        TestServer.get();
        User user = new User();
        UserFacade.setUserProperties(user, "hash-user", "pass-1");
        user = UserFacade.getUser("hash-user");

        // The stored password must not hold the plain text, yet testPassword must still accept the
        // right password and refuse another.
        assertFalse(user.getPassword().contains("pass-1"));
        assertTrue(UserFacade.testPassword(user, "pass-1"));
        assertFalse(UserFacade.testPassword(user, "pass-2"));

        // an empty new password keeps the old one
        UserFacade.setUserProperties(user, "hash-user", "");
        assertTrue(UserFacade.testPassword(UserFacade.getUser("hash-user"), "pass-1"));

        User other = new User();
        // A new user may not take a name already in use, here the first superuser's.
        assertThrows(UserException.class, () -> UserFacade.setUserProperties(other, TestServer.ADMIN_USER, "x"));
    }
}
