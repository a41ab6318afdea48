package com.dalralin.backup.server.web.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * The policy section's jobs, worked in headless Chromium against the stand-in agent (issue 9).
 */
public class PolicyPagesTest {

    /**
     * The highlighted ZK window, i.e. the open dialog; waiting for it to be gone shows a Save has
     * closed its dialog.
     */
    private static final By POPUP = By.xpath("//*[contains(@class,'z-window-highlighted')]");

    private static StandInAgent standIn;
    private static Agent agent;
    /**
     * The one disk safe that every policy in these tests backs up to.
     */
    private static DiskSafePointer pointer;
    /**
     * The agent's folder; the tests build exclusion paths and recovery point lookups from it.
     */
    private static Path dev;
    private static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        Path work = Files.createTempDirectory("policy-pages");
        dev = Files.createDirectories(work.resolve("dev"));
        // keep.txt is to be backed up, skip.txt is excluded through the file browser, and
        // logs/a.log through the "*.log" pattern while the logs folder itself is kept.
        Files.writeString(dev.resolve("keep.txt"), "kept");
        Files.writeString(dev.resolve("skip.txt"), "left out");
        Files.createDirectories(dev.resolve("logs"));
        Files.writeString(dev.resolve("logs/a.log"), "log");
        standIn = TestServer.startAgent(dev);
        agent = new Agent("127.0.0.1", standIn.getPort());
        agent.setDescription("policy agent");
        // The operating system is set here, unlike the unreachable agent in setOSType, whose type
        // starts as UNKNOWN.
        agent.setAgentOSType(Agent.AgentOSType.LINUX);
        EntityManagerFacade.persist(agent);
        pointer = new DiskSafePointer();
        pointer.setDescription("policy safe");
        pointer.setDiskSafePath(work.resolve("safe").toString());
        pointer.setAgent(agent);
        pointer.setEnabled(true);
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 6, true);
        b = new ZkBrowser(TestServer.browser());
        TestServer.login(b.d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (b != null) {
            b.d.quit();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * Scans every policy and wraps the first whose name matches in a new DPPInfo, or gives null;
     * each call reads afresh, so it shows the state after a page action.
     */
    private static DPPInfo policy(String name) {
        for (TaskInstance instance : TaskFacade.getAllPolicies()) {
            if (instance.getName().equals(name)) {
                return new DPPInfo(instance);
            }
        }
        return null;
    }

    /**
     * Creates a policy straight through TaskFacade, skipping the pages: enabled, limit 3, with the
     * given frequency and cron expression.
     */
    private static DPPInfo create(String name, FrequencyType type, String cron) throws Exception {
        DPPInfo info = new DPPInfo();
        info.setName(name);
        info.setDescription(name + " policy");
        info.setAgent(agent);
        info.setPointer(pointer);
        info.setEnabled(true);
        info.setRecoveryPointLimit(3);
        info.setFrequencyType(type);
        info.setCrontabEntry(new CrontabEntry(cron));
        return TaskFacade.createDataProtectionPolicy(info, null, null, null);
    }

    private static void openSection() {
        b.d.get(TestServer.get().url("/Policy/"));
    }

    /** Create: an empty name is refused; then agent, disk safe, daily schedule and limit; the list and details. */
    @Test
    void createPolicy() throws Exception {
        openSection();
        b.toolbar("Create policy");
        b.choose("Agent", "127.0.0.1");
        b.choose("Disk safe", "policy safe");
        b.choose("Frequency", "Daily");
        // Ticking "2" picks hour 2 of the daily schedule, stored as "0 0 2 ? * ? *": second 0,
        // minute 0, hour 2.
        b.check("2");
        b.type("Recovery point limit", "5");
        b.click("Create");
        // The empty name is refused and the dialog stays open, so the name is typed and Create
        // pressed again.
        b.waitText("The name cannot be empty.");
        b.type("Name", "nightly");
        b.type("Description", "the nightly backup");
        b.click("Create");
        b.click("OK");
        b.select("nightly");
        b.waitText("Policy details");
        DPPInfo info = policy("nightly");
        assertEquals(FrequencyType.DAILY, info.getFrequencyType());
        assertEquals("0 0 2 ? * ? *", info.getCrontabEntry().getCronExpression());
        assertEquals(Integer.valueOf(5), info.getRecoveryPointLimit());
        assertEquals(pointer, info.getPointer());
        // An enabled, scheduled policy has a next execution time.
        assertTrue(info.getNextExecutionTime() != null);
    }

    /** Edit one policy, then bulk edit two. */
    @Test
    void editAndBulkEdit() throws Exception {
        create("edit one", FrequencyType.HOURLY, "0 5 * ? * ? *");
        // The cron expression of a NOW policy has every field as a wildcard.
        create("edit two", FrequencyType.NOW, "* * * ? * ? *");
        openSection();
        b.rowButton("edit one", "Edit");
        b.type("Description", "changed");
        b.type("Recovery point limit", "7");
        b.click("Save");
        b.waitRowText("edit one", "changed");
        assertEquals(Integer.valueOf(7), policy("edit one").getRecoveryPointLimit());
        // Saving with only the description and limit changed keeps the frequency.
        assertEquals(FrequencyType.HOURLY, policy("edit one").getFrequencyType());

        b.rowCheck("edit one");
        b.rowCheck("edit two");
        b.toolbar("Bulk edit");
        b.type("Recovery point limit", "9");
        b.click("Save");
        // A bulk save gives no row text to wait for, so the closing of the dialog is waited for
        // instead.
        b.waitGone(POPUP);
        assertEquals(Integer.valueOf(9), policy("edit one").getRecoveryPointLimit());
        assertEquals(Integer.valueOf(9), policy("edit two").getRecoveryPointLimit());
    }

    /** Disable and enable many, delete one and many. */
    @Test
    void enableDisableAndDelete() throws Exception {
        create("state one", FrequencyType.HOURLY, "0 5 * ? * ? *");
        create("state two", FrequencyType.HOURLY, "0 6 * ? * ? *");
        create("state three", FrequencyType.HOURLY, "0 7 * ? * ? *");
        openSection();
        b.rowCheck("state one");
        b.rowCheck("state two");
        // The toolbar Disable opens a confirmation whose button is also labelled Disable.
        b.toolbar("Disable");
        b.click("Disable");
        b.waitGone(POPUP);
        assertFalse(policy("state one").getEnabled());
        // A disabled policy has no next execution time.
        assertNull(policy("state two").getNextExecutionTime());
        b.rowCheck("state one");
        b.rowCheck("state two");
        b.toolbar("Enable");
        // Polls until both policies read as enabled again.
        b.waitFor(x -> policy("state one").getEnabled() && policy("state two").getEnabled());

        b.rowButton("state three", "Delete");
        b.click("Delete");
        b.waitGone(ZkBrowser.rowBy("state three"));
        assertNull(policy("state three"));
        // Reloaded before ticking the remaining rows for the bulk delete.
        openSection();
        b.rowCheck("state one");
        b.rowCheck("state two");
        b.toolbar("Delete");
        b.click("Delete");
        b.waitFor(x -> policy("state one") == null && policy("state two") == null);
    }

    /** Basic filter by name, advanced filter by frequency, clear. */
    @Test
    void filters() throws Exception {
        create("filter daily", FrequencyType.DAILY, "0 0 3 ? * ? *");
        create("filter hourly", FrequencyType.HOURLY, "0 1 * ? * ? *");
        openSection();
        b.row("filter hourly");
        b.toolbar("Basic filter");
        b.check("Name");
        // The name filter "filter d" keeps "filter daily" and hides "filter hourly".
        b.type("Name", "filter d");
        b.click("Filter");
        b.waitGone(ZkBrowser.rowBy("filter hourly"));
        b.row("filter daily");
        b.toolbar("Clear filter");
        b.row("filter hourly");
        b.toolbar("Advanced filter");
        b.check("Frequency");
        b.check("Daily");
        b.click("Filter");
        b.waitGone(ZkBrowser.rowBy("filter hourly"));
        b.row("filter daily");
        // A second advanced filter, by Hourly this time, hides the daily policy.
        b.toolbar("Advanced filter");
        b.check("Frequency");
        b.check("Hourly");
        b.click("Filter");
        b.waitGone(ZkBrowser.rowBy("filter daily"));
        b.row("filter hourly");
        b.toolbar("Clear filter");                      // the filter is kept in the session
        b.row("filter daily");
    }

    /** An agent that can't be reached: its operating system is asked for and saved. */
    @Test
    void setOSType() throws Exception {
        // A free port on ::1 has nothing listening, so the agent cannot be reached and the page
        // asks for its operating system.
        Agent unreachable = new Agent("::1", TestServer.freePort());
        unreachable.setAgentOSType(Agent.AgentOSType.UNKNOWN);
        EntityManagerFacade.persist(unreachable);
        openSection();
        b.toolbar("Create policy");
        b.choose("Agent", "::1");
        // Once Windows is saved, the create dialog shows the Windows-only option "Skip all VSS
        // writers".
        b.check("Windows");
        b.click("Save");
        b.waitText("Skip all VSS writers");
        // Read back by ID to show the chosen type was saved.
        assertEquals(Agent.AgentOSType.WINDOWS,
                EntityManagerFacade.find(Agent.class, unreachable.getId()).getAgentOSType());
    }

    /** Excludes chosen in the file browser and typed in; run now makes a recovery point without them. */
    @Test
    void excludesAndRunNow() throws Exception {
        create("with excludes", FrequencyType.NOW, "* * * ? * ? *");
        openSection();
        b.rowButton("with excludes", "Edit");
        tab("File and folder excludes");
        // Opens the device folder in the file browser by its label, the path followed by "/".
        b.waitFor(x -> x.findElement(By.xpath("//*[normalize-space(text())='" + dev + "/']"))).click();
        // The row's image is its checkbox; the wait below holds until its source shows it checked.
        b.row("skip.txt").findElement(By.tagName("img")).click();
        b.waitFor(x -> b.row("skip.txt").findElement(By.tagName("img")).getAttribute("src")
                .contains("checkbox-checked-light"));
        tab("Advanced excludes");
        // The pattern field is the first input after the "Pattern" label.
        b.waitFor(x -> x.findElement(By.xpath("//*[normalize-space(text())='Pattern']/following::input[1]")))
                .sendKeys("*.log");
        b.check("Recursive");
        b.click("Add");
        b.row("*.log");
        b.click("Save");
        b.waitGone(POPUP);
        // The policy's task instance is read again to get its serialized spec.
        TaskInstance instance = EntityManagerFacade.find(TaskInstance.class,
                policy("with excludes").getTaskInstanceID());
        DataProtectionPolicySpec spec = (DataProtectionPolicySpec) instance.getTaskData()
                .getSerializable("dataProtectionPolicySpec");
        // compileSelectedExclusions turns the file browser selection into patterns; the first is
        // skip.txt's absolute path.
        assertEquals(dev.resolve("skip.txt").toString(), ExcludeUtil
                .compileSelectedExclusions(spec.getFileAndFolderExcludes(), false).get(0).getExclusionPattern());
        assertEquals("*.log", spec.getAdvancedExcludes().get(0).getExclusionPattern());
        b.select("with excludes");                     // details: both kinds of excludes listed
        tab("Excludes");
        b.row(dev.resolve("skip.txt").toString());
        b.row("*.log");

        b.rowButton("with excludes", "Run now");
        b.click("OK");
        // Polls every execution context for one of this policy's task instance that has a
        // completion time.
        TaskExecutionContext run = b.waitFor(x -> {
            for (TaskExecutionContext ctx : EntityManagerFacade.findAll(TaskExecutionContext.class)) {
                if (ctx.getTaskInstance() != null && ctx.getTaskInstance().getId().equals(instance.getId())
                        && ctx.getCompletionTime() != null) {
                    return ctx;
                }
            }
            return null;
        });
        assertEquals(TaskState.FINISHED, run.getState());
        // The run's stats hold the ID of the recovery point it made.
        Long rp = ((DataProtectionPolicyStats) run.getContextData("dataProtectionPolicyStats")).getRecoveryPointID();
        assertTrue(exists(rp, dev.resolve("keep.txt")));
        // The logs folder is in the backup while logs/a.log is not, so the recursive "*.log"
        // pattern reaches into subfolders.
        assertTrue(exists(rp, dev.resolve("logs")));
        assertFalse(exists(rp, dev.resolve("skip.txt")));
        assertFalse(exists(rp, dev.resolve("logs/a.log")));
    }

    /**
     * Looks the path up in the given recovery point of the shared safe; any exception counts as
     * not present.
     */
    private static boolean exists(Long rp, Path path) {
        try {
            return DiskSafeFacade.getFsObject(pointer, rp, path.toString()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clicks the element whose text is the label, inside an element with a z-tab class, once it is
     * present.
     */
    private static void tab(String label) {
        b.waitFor(x -> x.findElement(By.xpath("//*[contains(@class,'z-tab')]//*[normalize-space(text())='"
                + label + "']"))).click();
    }
}
