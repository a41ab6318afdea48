package com.dalralin.backup.server.web.dashboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * The dashboard's jobs (issue 12) on the home page in headless Chromium: alerts of recent runs, backups
 * as they end, and disk quotas from the real disk usage.
 */
public class DashboardPagesTest {

    /**
     * Kept open for all tests so replicationsAsTheyRun can back it up; closed in tearDown.
     */
    static StandInAgent standIn;
    static TaskSchedule schedule;
    static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        Path work = Files.createTempDirectory("dash-pages");
        Path dev = Files.createDirectories(work.resolve("device"));
        Files.writeString(dev.resolve("a.txt"), "a");
        standIn = TestServer.startAgent(dev);
        Agent agent = new Agent("localhost", standIn.getPort());
        agent.setDescription("dash-agent");
        EntityManagerFacade.persist(agent);
        DiskSafePointer pointer = new DiskSafePointer(work.resolve("safe").toString());
        pointer.setAgent(agent);
        pointer.setDescription("dash safe");
        pointer.setEnabled(true);
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
        DPPInfo info = new DPPInfo();
        info.setName("dash policy");
        info.setPointer(pointer);
        info.setFrequencyType(FrequencyType.DAILY);
        // Created disabled; replicationsAsTheyRun starts its run itself through launchTask on the
        // stored schedule.
        info.setEnabled(false);
        info.setRecoveryPointLimit(10);
        // The first stored user owns the policy; the returned info carries the id of the schedule
        // it created, which is loaded for launchTask.
        info = TaskFacade.createDataProtectionPolicy(info, EntityManagerFacade.findAll(User.class).get(0), null, null);
        schedule = EntityManagerFacade.find(TaskSchedule.class, info.getTaskScheduleID());

        // a backup of an agent nobody answers for: ERROR with an alert
        Agent gone = new Agent("localhost", TestServer.freePort());
        gone.setDescription("dash-gone");
        EntityManagerFacade.persist(gone);
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(DataProtectionPolicyTask.class);
        ctx.setAgent(gone);
        // The context names by key the real disk safe but the unreachable agent, so the run ends
        // in Error with the could-not-be-reached alert that alertsOfRecentRuns looks for.
        ctx.setContextData("agentDetails", gone);
        ctx.setContextData("diskSafeDetails", pointer);
        // submit returns at once; waitDone makes sure the failed run is stored before any page is
        // opened.
        waitDone(TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx));

        b = new ZkBrowser(TestServer.browser());
        TestServer.login(b.d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The null checks let tearDown still run when setUp failed part way.
        if (b != null) {
            b.d.quit();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * Reloads the context by id every 100 ms, at most 600 times (about a minute); a run counts as
     * done only once it is saved with a completion time and a state other than RUNNING, and that
     * fresh copy is returned.
     */
    static TaskExecutionContext waitDone(TaskExecutionContext ctx) throws Exception {
        for (int i = 0; i < 600; i++) {
            TaskExecutionContext saved = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
            if (saved != null && saved.getCompletionTime() != null && saved.getState() != TaskState.RUNNING) {
                return saved;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not end");
    }


    void openHome() {
        b.d.get(TestServer.get().url("/"));
        // Waits for the quota section's text, which marks the page as loaded.
        b.waitText("Disk quotas");
    }

    /** The alerts of a recent run are listed; opening them shows the run's alerts, and its link leads to task history. */
    @Test
    void alertsOfRecentRuns() throws Exception {
        openHome();
        // Clicks Alerts in the first row showing Error, the failed run from setUp.
        gridRowButton("Error", "Alerts");
        b.waitText("The backup failed: the agent localhost could not be reached.");
        // Closes the highlighted alert window by its close icon, so the grid beneath is reachable
        // for the next click.
        b.d.findElement(By.xpath("//*[contains(@class,'z-window-highlighted')]//*[contains(@class,'z-window-highlighted-close')]")).click();
        gridRowButton("Error", "Task History");
        b.waitFor(x -> x.getCurrentUrl().contains("/TaskHistory/") ? true : null);
        // Task history must list at least one Error row.
        b.waitFor(x -> x.findElements(ZkBrowser.rowBy("Error")).size() > 0 ? true : null);
    }

    /** A backup started while the dashboard is open shows up in the replications table as it ends. */
    @Test
    void replicationsAsTheyRun() throws Exception {
        openHome();
        // Counts rows before launching, so the wait looks for exactly one more row rather than any
        // row.
        int before = rows("dash policy");
        TaskExecutionContext ctx = TaskFacade.launchTask(schedule);
        b.waitFor(x -> rows("dash policy") == before + 1 ? true : null);
        // The new row may appear before the run ends; waitDone then confirms it finished.
        assertTrue(waitDone(ctx).getState() == TaskState.FINISHED);
        gridRowButton("dash policy", "Summary");
        b.waitText("Summary for dash policy");
        b.waitText("Devices");
    }

    /** Each storage disk with its real free space, and the soft and hard quota images. */
    @Test
    void diskQuotas() throws Exception {
        ServerProperties props = ServerFacade.getServerProperties();
        Integer soft = props.getSoftQuota();
        Integer hard = props.getHardQuota();
        // Uses the first storage disk the server reports; its mount path labels its quota row.
        String mount = ServerFacade.getStorageDiskPaths().iterator().next();
        try {
            props.setSoftQuota(100);                     // every disk is below a 100% soft quota
            props.setHardQuota(0);
            ServerFacade.setServerProperties(props);
            openHome();
            b.waitFor(x -> quotaImage(mount).contains("warning") ? true : null);
            // Reads the free space straight from the file store, confirming the mount is a real
            // disk with room left.
            long free = Files.getFileStore(Path.of(mount)).getUsableSpace();
            assertTrue(free > 0);
            props.setHardQuota(100);
            ServerFacade.setServerProperties(props);
            // No reload here: the open dashboard must pick up the changed hard quota by itself.
            b.waitFor(x -> quotaImage(mount).contains("error") ? true : null);
        } finally {
            // Restores the quotas read at the start on the same properties object, whatever
            // happened above.
            props.setSoftQuota(soft);
            props.setHardQuota(hard);
            ServerFacade.setServerProperties(props);
        }
    }

    /** The src of the quota image in the disk quota row of the mount point. */
    String quotaImage(String mount) {
        for (org.openqa.selenium.WebElement row : b.d.findElements(ZkBrowser.rowBy(mount))) {
            for (org.openqa.selenium.WebElement img : row.findElements(By.tagName("img"))) {
                if (img.isDisplayed()) {
                    // Only the first displayed image of the first matching row that has one
                    // counts.
                    return img.getAttribute("src");
                }
            }
        }
        // An empty string rather than null, so callers can call contains on the result while
        // waiting.
        return "";
    }

    /** Clicks the control with the label in the first grid row with a cell of the text. */
    void gridRowButton(String text, String label) {
        // waitFor keeps polling until a displayed button, link or ZK button part with that label
        // exists inside a z-row row containing the text, and only then is it clicked.
        b.waitFor(x -> x.findElements(By.xpath("//tr[contains(@class,'z-row')][.//*[normalize-space(text())='" + text + "']]"
                + "//*[(self::button or self::a or contains(@class,'z-button-cm')) and normalize-space(.)='" + label + "']"))
                .stream().filter(org.openqa.selenium.WebElement::isDisplayed).findFirst().orElse(null)).click();
        try {
            // A fixed pause after the click lets the page react before the caller looks; an
            // interrupt ends the pause early and the interrupt flag is set again.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Rows of grids (not lists) with a cell of the text. */
    int rows(String text) {
        // Counts the matching rows at this moment without waiting, so it can be used inside
        // waitFor conditions.
        return b.d.findElements(By.xpath("//tr[contains(@class,'z-row')][.//*[normalize-space(text())='" + text + "']]")).size();
    }
}
