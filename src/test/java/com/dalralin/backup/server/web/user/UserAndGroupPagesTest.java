/*
 * Works the group and user sections in a browser. Each test creates its own uniquely named users
 * and groups and logs in as one of them, so no test relies on another's data. The only per-test
 * state is the WebDriver field: as() opens a fresh browser into it, and quit closes it after each
 * test. Results are checked on the page and in the database through UserFacade and
 * EntityManagerFacade, and the database checks after a save are polled with waitUntil rather than
 * read once.
 */
package com.dalralin.backup.server.web.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ZulPage;

import java.util.EnumSet;
import java.util.List;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The user and group sections worked in headless Chromium (issue 4), each test as its own user.
 */
class UserAndGroupPagesTest {

    /**
     * Replaced by each call of as() and quit after each test; itemsPerPageKeptAcrossLogins quits
     * it partway and calls as() again.
     */
    private WebDriver d;

    @BeforeAll
    static void start() {
        TestServer.get();
    }

    @AfterEach
    void quit() {
        // d is null when a test fails before as() runs.
        if (d != null) {
            d.quit();
        }
    }

    private static String name(String prefix) {
        // Eight characters of a random UUID, for example "grp-" followed by them, keep names apart
        // across tests on the shared server.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static User user(String username, boolean superUser, User parent) throws Exception {
        // The user starts with no name or hash; setUserProperties gives it both, with the password
        // "secret1" that as() logs in with.
        User user = new User(null, null, superUser);
        user.setParentUser(parent);
        UserFacade.setUserProperties(user, username, "secret1");
        // The user is read back by name, so the caller gets the stored user.
        return UserFacade.getUser(username);
    }

    /** Logs in a new browser as the user and shows all list items on the page. */
    private ZulPage as(User user, String section) {
        d = TestServer.browser();
        TestServer.login(d, user.getUsername(), "secret1");
        ZulPage page = new ZulPage(d);
        page.open(section);
        return page;
    }

    private static Group group(String name) {
        // Scans every group; null when none has the name, which the assertNull after deleting
        // relies on.
        for (Group g : EntityManagerFacade.findAll(Group.class)) {
            if (name.equals(g.getName())) {
                return g;
            }
        }
        return null;
    }

    @Test
    void groups() throws Exception {
        String g = name("grp");
        User member = user(name("gm"), false, null);
        // The logged-in user is a superuser, while member, who is added to the group, is not.
        ZulPage page = as(user(name("ga"), true, null), "/Group/");

        page.click("Create Group");
        // Create is clicked with no name first, to get the validation message.
        page.click("Create");
        page.waitShows("The name cannot be empty.");
        page.type("Name", g);
        page.type("Description", "about " + g);
        page.choose(page.groupboxCombo("Users"), member.getUsername());
        page.groupboxButton("Users", "Add");
        page.click("Create");
        page.waitShows("The group " + g + " was created.");
        page.click("OK");
        assertTrue(group(g).getUsers().contains(member));

        page.clickRow(g);
        page.waitShows(member.getUsername());                 // details: the members

        page.rowButton(g, "Edit");
        page.type("Description", "edited " + g);
        page.click("Save");
        // The description is polled in the database until the save lands.
        page.waitUntil(x -> "edited ".concat(g).equals(group(g).getDescription()));

        page.click("Basic filter");
        page.check("Name");
        // No group has this name, so g has to leave the list.
        page.type("Name", "no-such-group");
        page.click("OK");
        page.waitUntil(x -> !page.hasListRow(g));
        page.click("Clear filter");
        page.waitUntil(x -> page.hasListRow(g));
        page.click("Advanced filter");
        page.check("Description");
        page.type("Description", "edited");
        page.click("OK");
        // Only rows with the edited description may remain; a row containing "about" would mean
        // the description filter was ignored.
        page.waitUntil(x -> page.hasListRow(g) && !page.hasListRow("about"));
        page.click("Clear filter");

        page.rowButton(g, "Delete");
        page.click("OK");
        page.waitUntil(x -> !page.hasListRow(g));
        assertNull(group(g));
    }

    @Test
    void users() throws Exception {
        String u = name("usr");
        String renamed = name("usr2");
        Group group = new Group();
        group.setName(name("ugrp"));
        EntityManagerFacade.persist(group);
        User me = user(name("ua"), true, null);
        ZulPage page = as(me, "/User/");
        // 500 per page keeps the test's rows on the first page among all users on the shared
        // server.
        page.type("Items per page", "500");

        page.click("Create User");
        // A missing name is tried first, then a mismatched confirmation, before the valid values.
        page.type("Password", "pw-1");
        page.type("Confirm password", "pw-1");
        page.click("Create");
        page.waitShows("The user name cannot be empty.");
        page.type("User name", u);
        page.type("Confirm password", "pw-2");
        page.click("Create");
        page.waitShows("The passwords do not match.");
        page.type("Confirm password", "pw-1");
        page.click("Create");
        page.waitShows("The user " + u + " was created.");
        page.click("OK");
        // The password is checked against the stored hash, not on the page.
        assertTrue(UserFacade.testPassword(UserFacade.getUser(u), "pw-1"));

        page.rowButton(u, "Edit");
        page.type("User name", renamed);
        page.click("Save");
        page.waitUntil(x -> page.hasListRow(renamed));
        User user = UserFacade.getUser(renamed);
        assertTrue(UserFacade.testPassword(user, "pw-1"));    // no password typed: kept

        page.rowButton(renamed, "Groups");
        // The checkbox in the group's row adds the user to that group.
        page.rowCheckbox(group.getName()).click();
        page.click("Save");
        page.waitUntil(x -> EntityManagerFacade.find(Group.class, group.getId()).getUsers().contains(user));
        page.clickRow(renamed);
        page.waitShows(group.getName());                      // details: the groups

        page.click("Filter");
        page.type("User name", renamed);
        page.click("OK");
        // Filtering by the renamed user's name has to hide the logged-in user.
        page.waitUntil(x -> page.hasListRow(renamed) && !page.hasListRow(me.getUsername()));
        page.click("Clear filter");

        page.rowButton(me.getUsername(), "Delete");
        // The logged-in user's own Delete is refused with this message.
        page.waitShows("You cannot delete yourself.");
        page.click("Close");
        page.rowButton(renamed, "Delete");
        page.click("OK");
        page.waitUntil(x -> !page.hasListRow(renamed));
        assertNull(UserFacade.getUser(renamed));
        // Deleting the user also removes it from the group's members.
        assertFalse(EntityManagerFacade.find(Group.class, group.getId()).getUsers().contains(user));
    }

    /** A user allowed to edit users on an agent reaches the user section, with his sub-users, and no other. */
    @Test
    void nonSuperuserSeesOnlyPermittedSections() throws Exception {
        User manager = user(name("mgr"), false, null);
        // sub has manager as its parent user, so manager's user list should show it.
        User sub = user(name("sub"), false, manager);
        Agent agent = new Agent(name("host"), 1167);
        EntityManagerFacade.persist(agent);
        UserAgentPermission perm = new UserAgentPermission();
        perm.setAgent(agent);
        perm.setUser(manager);
        // The only grant is USERS on one agent.
        perm.setPermissions(new HashSet<GrantedAgentPermission>(EnumSet.of(GrantedAgentPermission.USERS)));
        agent.getUserAgentPermissions().add(perm);
        EntityManagerFacade.merge(agent);

        ZulPage page = as(manager, "/");
        // The Users toolbar button is waited for as the sign that the page has rendered, before
        // the other buttons are checked as absent.
        page.waitUntil(x -> !x.findElements(By.xpath("//*[contains(@class,'z-toolbar-button')][normalize-space(.)='Users']")).isEmpty());
        for (String section : new String[] { "Agents", "Groups", "Volumes", "Configuration", "Disk Safes" }) {
            assertTrue(d.findElements(By.xpath("//*[contains(@class,'z-toolbar-button')][normalize-space(.)='" + section + "']")).isEmpty(), section);
        }
        page.open("/Group/");
        // Opening the group section ends at the root address, so the section is refused.
        assertEquals(TestServer.get().url("/"), d.getCurrentUrl());
        page.open("/User/");
        page.waitUntil(x -> page.hasListRow(sub.getUsername()));
        // The admin user is not among manager's users.
        assertFalse(page.hasListRow(TestServer.ADMIN_USER));
    }

    @Test
    void itemsPerPageKeptAcrossLogins() throws Exception {
        User user = user(name("ipp"), true, null);
        ZulPage page = as(user, "/Group/");
        page.type("Items per page", "7");
        // The size is stored as the Integer 7 in the user's data under "groupsPerPage"; the loop
        // polls until it is saved.
        page.waitUntil(x -> Integer.valueOf(7).equals(UserFacade.getUser(user.getUsername()).getData("groupsPerPage")));
        // A fresh browser and login follow, so the value shown next can only come from the stored
        // setting.
        d.quit();

        page = as(user, "/Group/");
        List<WebElement> in = page.inputs("Items per page");
        // The last Items per page input is read, since the page may hold more than one.
        assertEquals("7", in.get(in.size() - 1).getAttribute("value"));
    }
}
