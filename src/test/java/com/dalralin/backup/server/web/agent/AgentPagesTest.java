/*
 * Works the /Agent/ pages in one browser logged in as the administrator, and checks each action
 * against the database through EntityManagerFacade and AgentFacade. Tests make agents with
 * persistAgent, which records them in made; @AfterEach removes any that still exist. Elements are
 * found by XPath built by the helpers at the end: button labels, list rows by description, form
 * rows by label, and POPUP for the topmost window. Each is awaited for up to 20 seconds. One test
 * talks to a StandInAgent on a temporary folder, and one logs a second user into a second browser.
 */
package com.dalralin.backup.server.web.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;

/**
 * The agent section (/Agent/), worked in headless Chromium as the administrator.
 */
public class AgentPagesTest {

    /** The topmost popup window */
    private static final String POPUP = "(//div[contains(concat(' ',@class,' '),' z-window-highlighted ')"
            + " or contains(concat(' ',@class,' '),' z-window-modal ')])[last()]";

    /**
     * Shared by every test and the static helpers; created in login and closed in quit.
     */
    private static WebDriver d;

    /** Agents the test made; removed after it */
    private final List<Agent> made = new ArrayList<Agent>();

    @BeforeAll
    public static void login() {
        TestServer.get();
        // one page holds the test's agents besides those other tests left
        User admin = UserFacade.getUser(TestServer.ADMIN_USER);
        admin.setData("agentsPerPage", 100);
        EntityManagerFacade.merge(admin);
        // The browser is made and logged in only after the setting is saved.
        d = TestServer.browser();
        TestServer.login(d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    public static void quit() {
        d.quit();
    }

    @AfterEach
    public void removeAgents() {
        // A test may already have deleted its agents through the page, so each is looked up again
        // and removed only if it is still found.
        for (Agent agent : made) {
            Agent found = EntityManagerFacade.find(Agent.class, agent.getId());
            if (found != null) {
                EntityManagerFacade.remove(found);
            }
        }
    }

    @Test
    public void create(@TempDir Path device) throws Exception {
        try (StandInAgent stand = TestServer.startAgent(device)) {
            openSection();
            click(x(button("Create agent")));
            // the stand-in on this machine: 127.1 is 127.0.0.1, as other tests' agents already hold the names
            // localhost and 127.0.0.1 and the page refuses a host name in use
            type(field(POPUP, "Host name"), "127.1");
            type(field(POPUP, "Port"), String.valueOf(stand.getPort()));
            // Creating with no description must fail with a message and store nothing.
            click(x(POPUP + button("Create")));
            waitFor(text("The description cannot be empty."));
            assertNull(agent("127.1"));

            type(field(POPUP, "Description"), "stand-in agent");
            click(x(POPUP + button("Create")));
            waitFor(text("The agent was created."));
            // Recorded once it exists, so @AfterEach removes it.
            made.add(agent("127.1"));
            click(x(button("OK")));
            waitFor(x(row("stand-in agent")));
            // the agent made in the page reaches the stand-in, and its answer is kept for the list
            assertEquals(Agent.AgentOSType.LINUX, AgentFacade.getOSTypeFromAgent(agent("127.1")));
            // Reloading the list makes the kept OS type show in the row's cell.
            openSection();
            waitFor(x(row("stand-in agent") + "/td[normalize-space(.)='LINUX']"));
        }
    }

    @Test
    public void createRefusedAtLicenceAgentCount() {
        // Adds agents until 10 exist in total; made.size() gives each filler a new description and
        // hostname. None are added if 10 or more already exist.
        while (EntityManagerFacade.getAgentCount() < 10) {
            persistAgent("licence filler " + made.size(), "filler" + made.size() + ".localhost", 1167);
        }
        openSection();
        click(x(button("Create agent")));
        // The refusal shows as soon as Create agent is clicked, before any form.
        waitFor(text("You have reached the maximum number of agents your licence allows."));
    }

    @Test
    public void listAndFilters() {
        persistAgent("filter alpha", "alpha.localhost", 1001);
        persistAgent("filter beta", "beta.localhost", 2002);
        persistAgent("other gamma", "gamma.localhost", 3003);
        openSection();
        waitFor(x(row("filter alpha")));
        waitFor(x(row("other gamma")));

        click(x(button("Basic filter")));
        // Ticks the Description criterion in the popup, then types into the textbox in the same
        // labelled row.
        click(checkbox(POPUP, "Description"));
        type(x(POPUP + "//tr[.//label[normalize-space(.)='Description']]//input[contains(@class,'z-textbox')]"),
                "filter");
        click(x(POPUP + button("Filter")));
        // The basic filter on the text filter hides other gamma and keeps both filter rows.
        waitGone(x(row("other gamma")));
        waitFor(x(row("filter beta")));

        click(x(button("Advanced filter")));
        click(checkbox(POPUP, "Minimum port"));
        // The advanced filter drops the description criterion: other gamma comes back, and only
        // filter alpha (port 1001) falls below 2000.
        type(x(POPUP + "//tr[.//label[normalize-space(.)='Minimum port']]//input[contains(@class,'z-intbox')]"),
                "2000");
        click(checkbox(POPUP, "Maximum port"));        // left empty: no upper bound
        click(x(POPUP + button("Filter")));
        waitGone(x(row("filter alpha")));
        waitFor(x(row("other gamma")));

        click(x(button("Clear filter")));
        // Clearing the filter brings filter alpha back.
        waitFor(x(row("filter alpha")));
    }

    @Test
    public void editAndBulkEdit() {
        persistAgent("edit me", "edit.localhost", 1001);
        persistAgent("bulk one", "bulk1.localhost", 1002);
        openSection();
        // The Edit button inside the row's own cells opens the popup for that agent.
        click(x(row("edit me") + button("Edit")));
        type(field(POPUP, "Description"), "edited");
        click(x(POPUP + button("Save")));
        waitFor(x(row("edited")));
        // The saved description is checked in the database as well as in the list.
        assertEquals("edited", agent("edit.localhost").getDescription());

        click(x(row("edited") + "//input[@type='checkbox']"));
        click(x(row("bulk one") + "//input[@type='checkbox']"));
        click(x(button("Bulk edit")));
        // The bulk edit popup has one integer box, the port, which is applied to both ticked
        // agents.
        type(x(POPUP + "//input[contains(@class,'z-intbox')]"), "2222");
        click(x(POPUP + button("Save")));
        // Polls the database, not the page, for up to 20 seconds until the save lands. The other
        // agent is checked after that.
        new WebDriverWait(d, Duration.ofSeconds(20)).until(x -> agent("bulk1.localhost").getPortNumber() == 2222);
        assertEquals(2222, agent("edit.localhost").getPortNumber().intValue());
    }

    @Test
    public void deleteAndBulkDelete() {
        Agent withPolicy = persistAgent("has a policy", "policy.localhost", 1001);
        persistAgent("delete me", "delete.localhost", 1002);
        persistAgent("bulk a", "bulka.localhost", 1003);
        persistAgent("bulk b", "bulkb.localhost", 1004);
        DiskSafeTaskInstance policy = new DiskSafeTaskInstance();
        policy.setName("agent page policy");
        policy.setTaskClass(DataProtectionPolicyTask.class);
        policy.setAgent(withPolicy);
        EntityManagerFacade.persist(policy);
        try {
            openSection();
            // An agent used by a policy is not deleted; the refresh clears the message before the
            // next action.
            click(x(row("has a policy") + button("Delete")));
            waitFor(text("This agent is used by a policy: delete or edit the policy first."));
            d.navigate().refresh();

            click(x(row("delete me") + button("Delete")));
            // The confirm popup names the agent's hostname.
            waitFor(x(POPUP + "//span[normalize-space(.)='delete.localhost']"));
            click(x(POPUP + button("Delete")));
            waitGone(x(row("delete me")));
            assertNull(agent("delete.localhost"));

            // bulk delete too keeps an agent that a policy uses
            click(x(row("has a policy") + "//input[@type='checkbox']"));
            click(x(row("bulk a") + "//input[@type='checkbox']"));
            click(x(row("bulk b") + "//input[@type='checkbox']"));
            // The three ticked rows go in one step. The one with a policy is kept with a message
            // naming its description; the other two are deleted.
            click(x(button("Bulk delete")));
            click(x(POPUP + button("Delete")));
            waitFor(text("Could not delete the agent has a policy."));
            waitGone(x(row("bulk b")));
            assertNull(agent("bulka.localhost"));
            assertNull(agent("bulkb.localhost"));
            // The policy still points at its agent after both refused deletes.
            assertEquals(withPolicy, EntityManagerFacade.find(DiskSafeTaskInstance.class, policy.getId()).getAgent());
        } finally {
            // Runs before @AfterEach, so the policy is gone before removeAgents deletes its agent.
            EntityManagerFacade.remove(EntityManagerFacade.find(DiskSafeTaskInstance.class, policy.getId()));
        }
    }

    @Test
    public void detailsWithPermissions() throws Exception {
        persistAgent("shared agent", "shared.localhost", 1001);
        persistAgent("hidden agent", "hidden.localhost", 1002);
        // agent-operator is the user granted permissions in the page, who logs in later.
        User user = new User();
        UserFacade.setUserProperties(user, "agent-operator", "operator-pw");
        Group group = new Group();
        group.setName("agent operators");
        group.setDescription("");
        EntityManagerFacade.persist(group);
        WebDriver other = null;
        try {
            openSection();
            click(x(row("shared agent") + button("Edit")));
            // Picks the group, then the user, from the combobox of each permission groupbox. Each
            // Add puts the choice into that groupbox's grid.
            choose(POPUP + groupbox("Group permissions"), "agent operators");
            click(x(POPUP + groupbox("Group permissions") + button("Add")));
            choose(POPUP + groupbox("User permissions"), "agent-operator");
            click(x(POPUP + groupbox("User permissions") + button("Add")));
            // the user may edit the agent (second permission column of the users grid)
            click(x(POPUP + groupbox("User permissions") + "//tr[contains(@class,'z-row')]/td[3]//input"));
            click(x(POPUP + button("Save")));
            waitGone(x(POPUP));

            // Selecting the row shows the agent's details, where the granted group and user appear
            // as buttons.
            click(x(row("shared agent")));
            waitFor(x(button("agent operators")));
            waitFor(x(button("agent-operator")));
            // The grants reached the database: the user holds AGENT permission on the shared
            // agent.
            assertTrue(UserFacade.userHasPermission(user, agent("shared.localhost"), GrantedAgentPermission.AGENT));

            // A second browser, logged in as the operator, is expected to list only the agent it
            // was granted.
            other = TestServer.browser();
            TestServer.login(other, "agent-operator", "operator-pw");
            other.get(TestServer.get().url("/Agent/"));
            new WebDriverWait(other, Duration.ofSeconds(20)).until(ExpectedConditions.presenceOfElementLocated(
                    x(row("shared agent"))));
            // Checked only once the shared row is present, so the list has been drawn.
            assertTrue(other.findElements(x(row("hidden agent"))).isEmpty());
        } finally {
            if (other != null) {
                other.quit();
            }
            // Agents are removed here, before the group and the user named in their permissions.
            // Clearing made leaves nothing for @AfterEach.
            removeAgents();
            made.clear();
            EntityManagerFacade.remove(EntityManagerFacade.find(Group.class, group.getId()));
            UserFacade.deleteUser(UserFacade.getUser("agent-operator"));
        }
    }

    // ---- helpers ----

    private Agent persistAgent(String description, String hostname, int port) {
        // Stores the agent straight in the database and records it for removal after the test.
        Agent agent = new Agent(hostname, port);
        agent.setDescription(description);
        EntityManagerFacade.persist(agent);
        made.add(agent);
        return agent;
    }

    private static Agent agent(String hostname) {
        // Looks the agent up by exact hostname; returns null if there is none, or the first if
        // there are several.
        List<Agent> agents = EntityManagerFacade.findByQueryParameter(Agent.class,
                new QueryParameter<String>("hostname", "hostname", hostname, QueryComparisonOperator.EQUAL));
        return agents.isEmpty() ? null : agents.get(0);
    }

    private static void openSection() {
        d.get(TestServer.get().url("/Agent/"));
        // The Create agent button shows once the section has drawn.
        waitFor(x(button("Create agent")));
    }

    private static String button(String label) {
        // Matches a cell of class z-button-cm whose whole normalized text is the label. Callers
        // append it to a scope such as POPUP or a row.
        return "//td[contains(@class,'z-button-cm')][normalize-space(.)='" + label + "']";
    }

    /** The agent list's row of the agent with that description */
    private static String row(String description) {
        // The spaces around the class list make the class match a whole word, not a longer class
        // name. A cell must hold exactly the description.
        return "//tr[contains(concat(' ',@class,' '),' z-list-item ')][td[normalize-space(.)='" + description + "']]";
    }

    private static String groupbox(String caption) {
        // A groupbox div holding a cell with the caption; its combobox and buttons are found from
        // here.
        return "//div[contains(concat(' ',@class,' '),' z-groupbox ')][.//td[normalize-space(.)='" + caption + "']]";
    }

    private static By x(String xpath) {
        return By.xpath(xpath);
    }

    private static By text(String text) {
        // normalize-space(text()) reads only the element's first own text node, so text split
        // across child elements does not match.
        return x("//*[normalize-space(text())='" + text + "']");
    }

    /** The input in the popup's form row labelled so */
    private static By field(String scope, String label) {
        // Any input in a z-row grid row whose span holds the label, limited to the scope.
        return x(scope + "//tr[contains(@class,'z-row')][.//span[normalize-space(.)='" + label + "']]//input");
    }

    private static By checkbox(String scope, String label) {
        // The input inside the z-checkbox span whose label has that text.
        return x(scope + "//span[contains(@class,'z-checkbox')][label[normalize-space(.)='" + label + "']]/input");
    }

    /** Picks an item of the (read-only) combobox in scope */
    private static void choose(String scope, String item) {
        // Opens the drop-down with its arrow button. The items sit in a z-combobox-pp list outside
        // the scope, so the second XPath searches the whole page.
        click(x(scope + "//*[contains(@class,'z-combobox-btn')]"));
        // item labels are written with non-breaking spaces
        click(x("//*[contains(@class,'z-combobox-pp')]//tr[td[normalize-space(translate(., '\u00a0', ' '))='" + item
                + "']]"));
    }

    private static void type(By by, String text) {
        // Waits until the field is visible and replaces its content. TAB then moves focus off the
        // field, ending the edit as a user would.
        WebElement input = waitFor(by);
        input.clear();
        input.sendKeys(text, Keys.TAB);
    }

    private static void click(By by) {
        // Waits up to 20 seconds until the element is visible and enabled, then clicks it.
        new WebDriverWait(d, Duration.ofSeconds(20)).until(ExpectedConditions.elementToBeClickable(by)).click();
    }

    private static WebElement waitFor(By by) {
        // Returns the element once it is visible; times out after 20 seconds.
        return new WebDriverWait(d, Duration.ofSeconds(20)).until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    /** Waits until no element shows; one that a re-drawn list replaced is looked up again */
    private static void waitGone(By by) {
        // Also holds when nothing matches at all.
        new WebDriverWait(d, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class)
                .until(x -> x.findElements(by).stream().noneMatch(WebElement::isDisplayed));
    }
}
