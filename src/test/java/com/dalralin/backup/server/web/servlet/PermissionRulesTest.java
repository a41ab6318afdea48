/*
 * Checks that UserFacade's per-permission agent queries and AccessControlFilter.userCanAccess
 * agree with one fixture built in setUp. In that fixture, member holds AGENT and USERS directly on
 * agent a and FULL on agent b through a group, while nobody holds nothing. The static fields are
 * filled once before either test runs, and the tests only read them. The sections test asks the
 * filter about every AccessControlledSection value in a loop, so a new enum value is checked
 * without changing the loop.
 */
package com.dalralin.backup.server.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.servlet.AccessControlFilter.AccessControlledSection;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The permission rules the sections rest on: the agents UserFacade finds for a user (as a user, through
 * a group, FULL counting as every permission) and the AccessControlFilter decisions built on them.
 */
class PermissionRulesTest {

    private static Agent a;
    private static Agent b;
    private static User member;
    private static User nobody;

    @BeforeAll
    static void setUp() {
        // Called first, as in the other setups, so the test server exists before anything is
        // persisted through EntityManagerFacade.
        TestServer.get();
        a = agent();
        b = agent();
        member = user();
        nobody = user();

        // member: AGENT and USERS on a as a user, FULL on b through a group
        UserAgentPermission up = new UserAgentPermission();
        up.setAgent(a);
        up.setUser(member);
        up.setPermissions(new HashSet<GrantedAgentPermission>(
                Arrays.asList(GrantedAgentPermission.AGENT, GrantedAgentPermission.USERS)));
        // The permission is never persisted on its own; it is stored through the merge of the
        // agent whose collection holds it.
        a.getUserAgentPermissions().add(up);
        EntityManagerFacade.merge(a);

        Group group = new Group();
        // A random suffix keeps names distinct on a server shared by several test classes.
        group.setName("perm-" + UUID.randomUUID());
        group.getUsers().add(member);
        // The group is persisted before the permission points at it, then merged again once the
        // permission is in its collection.
        EntityManagerFacade.persist(group);
        GroupAgentPermission gp = new GroupAgentPermission();
        gp.setAgent(b);
        gp.setGroup(group);
        gp.setPermissions(new HashSet<GrantedAgentPermission>(EnumSet.of(GrantedAgentPermission.FULL)));
        group.getGroupAgentPermissions().add(gp);
        EntityManagerFacade.merge(group);
    }

    private static Agent agent() {
        Agent agent = new Agent("perm-" + UUID.randomUUID(), 1167);
        EntityManagerFacade.persist(agent);
        return agent;
    }

    private static User user() {
        // The third argument is the superuser flag, as the user pages test shows, so both users
        // here are non-superusers judged only by their grants.
        User user = new User("perm-" + UUID.randomUUID(), UserFacade.hashPassword("secret"), false);
        EntityManagerFacade.persist(user);
        return user;
    }

    @Test
    void agentsFromUserAndGroupPermissions() {
        // a comes from the direct AGENT grant and b from the group's FULL; containsAll lets the
        // result hold other agents the shared server may have.
        assertTrue(UserFacade.getEditableAgents(member).containsAll(Arrays.asList(a, b)));
        assertTrue(UserFacade.getAgentsWithUserPermissions(member).containsAll(Arrays.asList(a, b)));
        // BROWSE only through FULL on b
        assertTrue(UserFacade.getAgentsWithBrowsePermissions(member).contains(b));
        // a has only AGENT and USERS, so neither the browse query nor the disk safe query may
        // return it.
        assertFalse(UserFacade.getAgentsWithBrowsePermissions(member).contains(a));
        assertFalse(UserFacade.getAgentsWithDiskSafePermissions(member).contains(a));
        // member has no direct grant on b, so policy and task history access on b can only come
        // from FULL.
        assertTrue(UserFacade.getAgentsWithPolicyPermissions(member).contains(b));
        assertTrue(UserFacade.getAgentsWithTaskHistoryPermissions(member).contains(b));

        // With no grant of any kind, each query returns an empty collection rather than null.
        assertTrue(UserFacade.getEditableAgents(nobody).isEmpty());
        assertTrue(UserFacade.getAgentsWithUserPermissions(nobody).isEmpty());
    }

    @Test
    void sectionsOfANonSuperuser() {
        AccessControlFilter filter = new AccessControlFilter();
        // Starts empty and gains each section the filter admits member to.
        EnumSet<AccessControlledSection> allowed = EnumSet.noneOf(AccessControlledSection.class);
        for (AccessControlledSection s : AccessControlledSection.values()) {
            if (filter.userCanAccess(member, s)) {
                allowed.add(s);
            }
        }
        // Equality, not containment: every section outside these six must be refused to member.
        assertEquals(EnumSet.of(AccessControlledSection.AGENT, AccessControlledSection.USER,
                AccessControlledSection.DISKSAFE, AccessControlledSection.POLICY,
                AccessControlledSection.RECOVERYPOINTS, AccessControlledSection.TASKHISTORY), allowed);

        for (AccessControlledSection s : AccessControlledSection.values()) {
            // The section's name is the failure message, so a failing run names the section that
            // was let through.
            assertFalse(filter.userCanAccess(nobody, s), s.name());
        }
    }
}
