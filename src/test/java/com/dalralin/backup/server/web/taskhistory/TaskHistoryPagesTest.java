/*
 * Drives the task history section in a browser against a run history built once in setUp and
 * shared by every test through the static fields. setUp orders its steps so the data is known:
 * each backup is waited on before the next file is written, and waitQuiet holds the tests back
 * until every scheduled run has ended. Some tests add runs of their own, so checks count relative
 * to a value read first, or pick rows by name rather than by position. Each test begins with
 * openSection, which loads the list and, unless asked, stops it refreshing so rows do not move
 * under the test. The waits poll the database (waitDone, waitQuiet) or the page
 * (ZkBrowser.waitFor); the only fixed pauses are the short sleeps after a tab click or a pager
 * edit.
 */
package com.dalralin.backup.server.web.taskhistory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chromium.HasCdp;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * The task history section's jobs, worked in headless Chromium over real runs of all four task
 * kinds: backups of a stand-in agent's folder, one backup of an unreachable agent (an alert), a restore,
 * a merge and a vacuum.
 */
public class TaskHistoryPagesTest {

    /**
     * Serves the dev folder as an agent until tearDown closes it.
     */
    static StandInAgent standIn;
    static DiskSafePointer pointer;
    static TaskSchedule schedule;
    /**
     * The device folder: its root is on the device button, and its files are the ones backed up
     * and restored.
     */
    static Path dev;
    /**
     * Kept for its recovery point ID, which setUp merges and detailsOfEachKind looks for.
     */
    static TaskExecutionContext firstBackup;
    /**
     * One browser, logged in as the admin user, used by every test and quit in tearDown.
     */
    static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        Path work = Files.createTempDirectory("th-pages");
        dev = Files.createDirectories(work.resolve("device"));
        Files.writeString(dev.resolve("top.txt"), "top");
        standIn = TestServer.startAgent(dev);
        Agent agent = new Agent("localhost", standIn.getPort());
        agent.setDescription("th-agent");
        EntityManagerFacade.persist(agent);
        pointer = new DiskSafePointer(work.resolve("safe").toString());
        pointer.setAgent(agent);
        pointer.setDescription("th safe");
        pointer.setEnabled(true);
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
        DPPInfo info = new DPPInfo();
        info.setName("th policy");
        info.setPointer(pointer);
        info.setFrequencyType(FrequencyType.DAILY);
        // The policy is disabled; the backups here are started by the explicit launchTask calls.
        info.setEnabled(false);
        info.setRecoveryPointLimit(10);
        // admin() returns the first stored user, not a user looked up by name.
        info = TaskFacade.createDataProtectionPolicy(info, admin(), null, null);
        schedule = EntityManagerFacade.find(TaskSchedule.class, info.getTaskScheduleID());
        // The first backup is waited on before second.txt is written, so the first recovery point
        // holds only top.txt and the second holds both files.
        firstBackup = waitDone(TaskFacade.launchTask(schedule));
        Files.writeString(dev.resolve("second.txt"), "second");
        TaskExecutionContext secondBackup = waitDone(TaskFacade.launchTask(schedule));

        // a restore of both files into another folder, a merge of the first recovery point, a vacuum
        DataProtectionPolicyStats stats = (DataProtectionPolicyStats) firstBackup.getContextData("dataProtectionPolicyStats");
        FileRestoreSpec spec = new FileRestoreSpec();
        // The second backup's recovery point is used because only it holds both files named in the
        // spec.
        spec.setRecoveryPointID(((DataProtectionPolicyStats) secondBackup.getContextData("dataProtectionPolicyStats")).getRecoveryPointID());
        spec.setBasePath(dev.toString());
        spec.setChildTokens(new ArrayList<String>(Arrays.asList("top.txt", "second.txt")));
        // Restoring to an alternate folder leaves dev and its files as they were.
        spec.setUseAlternateLocation(true);
        spec.setAlternateLocation(Files.createDirectories(work.resolve("restored")).toString());
        // The restore, merge and vacuum are not waited on one by one; waitQuiet below covers them.
        TaskFacade.scheduleRestore(agent, pointer, spec);
        DiskSafeFacade.mergeRecoveryPoints(pointer, new ArrayList<Long>(Arrays.asList(stats.getRecoveryPointID())));
        TaskFacade.scheduleVacuum(pointer);

        // a backup of an agent nobody answers for: ERROR with an alert
        Agent gone = new Agent("localhost", TestServer.freePort());
        gone.setDescription("gone-agent");
        EntityManagerFacade.persist(gone);
        // The run is built by hand rather than from a policy, with the agent and disk safe passed
        // as context data.
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(com.dalralin.backup.server.task.DataProtectionPolicyTask.class);
        ctx.setAgent(gone);
        ctx.setContextData("agentDetails", gone);
        ctx.setContextData("diskSafeDetails", pointer);
        waitDone(TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx));
        // The tests open the browser only after every queued and running run has ended, so the
        // history they see is complete.
        waitQuiet();

        b = new ZkBrowser(TestServer.browser());
        TestServer.login(b.d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // b is null when setUp failed before the browser was created.
        if (b != null) {
            b.d.quit();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    static User admin() {
        // get(0) assumes at least one user is stored.
        return EntityManagerFacade.findAll(User.class).get(0);
    }

    static TaskExecutionContext waitDone(TaskExecutionContext ctx) throws Exception {
        // Tries up to 600 times, 100 ms apart, so it gives up after about 60 seconds.
        for (int i = 0; i < 600; i++) {
            // The run is read again by ID each time, so the state saved by the task's thread is
            // seen, and the saved copy is what gets returned.
            TaskExecutionContext saved = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
            // Both conditions are required: a completion time together with a state other than
            // RUNNING.
            if (saved != null && saved.getCompletionTime() != null && saved.getState() != TaskState.RUNNING) {
                return saved;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not end");
    }

    /** Waits until no run is queued or running. */
    static void waitQuiet() throws Exception {
        for (int i = 0; i < 600; i++) {
            boolean busy = false;
            for (TaskExecutionContext c : EntityManagerFacade.findAll(TaskExecutionContext.class)) {
                // The flags are ORed over all runs, so a single queued or running run, including
                // one from another test, keeps the wait going.
                busy |= c.getState() == TaskState.QUEUED || c.getState() == TaskState.RUNNING;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("runs did not end");
    }


    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of throwing, so tab and itemsPerPage need no
            // throws clause.
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the section; unless the test watches the list refresh itself, turns that off (rows stay put). */
    void openSection(boolean refresh) {
        b.d.get(TestServer.get().url("/TaskHistory/"));
        // At least one th policy row is taken as the sign that the list has loaded.
        b.waitFor(x -> b.rowCount("th policy") >= 1 ? true : null);
        if (!refresh) {
            // check toggles the box, so this relies on refresh being on when the section opens.
            b.check("Refresh list");
        }
    }

    void openSection() {
        openSection(false);
    }

    /** Selects a detail tab by its label. */
    void tab(String label) {
        // When several tab texts carry the label, the last one in document order is taken; null
        // until one exists keeps waitFor polling.
        WebElement t = b.waitFor(x -> x.findElements(By.xpath("//*[contains(@class,'z-tab-text') and normalize-space(.)='"
                + label + "']")).stream().reduce((first, last) -> last).orElse(null));
        ((JavascriptExecutor) b.d).executeScript("arguments[0].scrollIntoView(); arguments[0].click();", t);
        // The fixed pause lets the tab's content load before the caller looks for it.
        sleep(1500);
    }

    /** The rows the task list shows. */
    int listRows() {
        // Only displayed rows of the listbox that has an Elapsed column are counted, which leaves
        // out the lists on the detail tabs.
        return (int) b.d.findElements(By.xpath("//tr[contains(@class,'z-list-item')]"
                + "[ancestor::*[contains(@class,'z-listbox')][.//*[normalize-space(text())='Elapsed']]]"))
                .stream().filter(WebElement::isDisplayed).count();
    }

    void itemsPerPage(String n) {
        // "1" selects the first Items per page label on the page, the one belonging to the task
        // list.
        itemsPerPage("1", n);
    }

    /** Sets the items per page of the list, or of a detail tab (which = "last()"). */
    void itemsPerPage(String which, String n) {
        // which is an XPath position ("1" or "last()") among the Items per page labels; the field
        // changed is the first input after that label.
        WebElement in = b.waitFor(x -> x.findElement(By.xpath("(//*[normalize-space(text())='Items per page'])[" + which
                + "]/following::input[1]")));
        in.clear();
        // TAB moves focus away so the new value is taken, and the pause lets the list reload.
        in.sendKeys(n, Keys.TAB);
        sleep(1500);
    }

    /** The list pages by the server, and shows a backup that starts while it is open without a reload. */
    @Test
    void listPagesAndRefreshesItself() throws Exception {
        openSection(true);
        try {
            itemsPerPage("2");
            // Two displayed rows show that paging happens on the server at the new size.
            b.waitFor(x -> listRows() == 2 ? true : null);
            // An empty criteria list counts every stored run.
            long runs = EntityManagerFacade.getEntityCount(TaskExecutionContext.class,
                    com.dalralin.backup.server.om.query.QueryLogicalOperator.AND, new ArrayList<>());
            // Pages are runs divided by two, rounded up: 7 runs give (7 + 1) / 2 = 4, shown as "/
            // 4", and 8 runs give 9 / 2 = 4.
            b.waitText("/ " + (runs + 1) / 2);
        } finally {
            // The size goes back to 10 even when a check above fails.
            itemsPerPage("10");
        }
        // The count is read first, because earlier tests may already have added th policy runs.
        int before = b.rowCount("th policy");
        TaskFacade.launchTask(schedule);
        // Refresh was left on, so the new run's row has to appear without the page being reloaded.
        b.waitFor(x -> b.rowCount("th policy") == before + 1 ? true : null);
        // The new run is allowed to end, so no running backup remains for the later tests.
        waitQuiet();
    }

    /** Basic filter by state, advanced filter by alerts, and clearing the filter. */
    @Test
    void basicAndAdvancedFilter() throws Exception {
        openSection();
        b.click("Basic filter");
        b.check("State");
        b.check("Finished");                           // leaves Error (and Queued, Running, Cancelled)
        b.click("Filter");
        // The filtered list is waited for before looking for the Error row, so that check runs on
        // the filtered rows.
        b.waitGone(ZkBrowser.rowBy("Finished"));
        b.row("Error");
        b.click("Clear filter");
        b.row("Vacuum");
        b.click("Advanced filter");
        b.check("Alerts");
        b.click("Filter");
        // The alert filter hides the Vacuum run, which has no alert, while the failed backup
        // stays.
        b.waitGone(ZkBrowser.rowBy("Vacuum"));
        b.row("Error");
        b.click("Clear filter");
        b.row("Vacuum");
        b.click("Advanced filter");
        b.check("Alerts");
        b.check("With alerts");
        b.check("Without alerts");                     // only the runs without alerts
        b.click("Filter");
        b.waitGone(ZkBrowser.rowBy("Error"));
        b.row("Vacuum");
        b.click("Clear filter");
    }

    /** The details of a backup (per-device button), a restore, a merge and a vacuum. */
    @Test
    void detailsOfEachKind() throws Exception {
        openSection();
        b.select("th policy");
        // The device button's label contains dev's root path; the first displayed match is used,
        // and its text becomes the label to click.
        String devButton = b.waitFor(x -> x.findElements(By.xpath("//*[contains(@class,'z-button')][contains(normalize-space(.),'"
                + dev.getRoot() + "')]")).stream().filter(WebElement::isDisplayed).findFirst().orElse(null)).getText();
        b.click(devButton.trim());
        b.waitText(dev.toString());                    // the device's path in its file system box
        b.select("Restore files");
        // The spec named two files, top.txt and second.txt, so two objects are expected.
        b.waitFor(x -> x.findElement(By.xpath("//tr[./td[1]//*[text()='Objects restored']]/td[2]")).getText().equals("2") ? true : null);
        tab("Files restored");
        b.waitText(dev.resolve("top.txt").toString());
        itemsPerPage("last()", "1");                   // the tab's pager counts pages of the new size
        b.waitFor(x -> x.findElement(By.xpath("(//*[normalize-space(text())='Items per page'])[last()]"
                + "/preceding::*[contains(concat(' ',@class,' '),' z-paging ')][1]")).getText().contains("/ 2") ? true : null);
        b.select("Merge recovery points");             // the summary through the converters
        // Each pair is a label and the text expected in the second column of its summary row.
        for (String[] field : new String[][] { { "State", "Finished" }, { "Agent", "localhost" }, { "Compression level", "Medium" } }) {
            b.waitFor(x -> x.findElement(By.xpath("//tr[./td[1]//*[text()='" + field[0] + "']]/td[2]")).getText().equals(field[1]) ? true : null);
        }
        tab("Merged recovery points");
        // The first backup's recovery point ID, the one setUp merged.
        b.waitText(String.valueOf(((DataProtectionPolicyStats) firstBackup.getContextData("dataProtectionPolicyStats")).getRecoveryPointID()));
        b.select("Vacuum");
        b.waitText("Disk space after");
    }

    /** The alerts of a failed run, and its log messages filtered by level. */
    @Test
    void alertsAndLogMessages() throws Exception {
        openSection();
        b.select("Error");
        tab("Alerts");
        // The run at the free port failed this way, and its agent's host is localhost.
        String alert = "The backup failed: the agent localhost could not be reached.";
        b.waitFor(x -> x.findElements(By.xpath("//*[normalize-space(text())='" + alert + "']")).size() > 0 ? true : null);
        tab("Log messages");
        // Exactly one log row carries the alert text.
        b.waitFor(x -> b.rowCount(alert) == 1 ? true : null);
        b.check("Error");                              // hides SEVERE messages
        b.waitGone(ZkBrowser.rowBy(alert));
        // Checking Error a second time toggles it back, so the row returns.
        b.check("Error");
        b.row(alert);
        itemsPerPage("last()", "1");                   // a full page still loads again for a new size or filter
        // Only displayed rows of the listbox with a Message column are counted, which is the log
        // tab; a count of one shows that the new size was applied.
        b.waitFor(x -> x.findElements(By.xpath("//tr[contains(@class,'z-list-item')][ancestor::*[contains(@class,'z-listbox')]"
                + "[.//*[normalize-space(text())='Message']]]")).stream().filter(WebElement::isDisplayed).count() == 1 ? true : null);
        // The alert row still shows when Info is checked.
        b.check("Info");
        b.row(alert);
    }

    /** Save details: the row's button downloads a text of the run (read from ZK's download address). */
    @Test
    void saveDetails() throws Exception {
        openSection();
        Path downloads = Files.createTempDirectory("th-downloads");
        ((HasCdp) b.d).executeCdpCommand("Browser.setDownloadBehavior",
                Map.of("behavior", "allow", "downloadPath", downloads.toString()));
        b.rowButton("th policy", "Save");
        Path file = b.waitFor(x -> {
            try (java.util.stream.Stream<Path> files = Files.list(downloads)) {
                // Partial .crdownload files are skipped, so the file is read only after the
                // download has finished.
                return files.filter(f -> f.getFileName().toString().startsWith("policy-detail-")
                        && !f.toString().endsWith(".crdownload")).findFirst().orElse(null);
            } catch (java.io.IOException e) {
                // A listing error returns null and lets waitFor try again.
                return null;
            }
        });
        String text = Files.readString(file);
        TaskExecutionContext ctx = null;                // the newest run of the policy: the first row
        // listPagesAndRefreshesItself may have launched a later run, so the newest run is searched
        // for here instead of being taken from setUp.
        for (TaskExecutionContext c : EntityManagerFacade.findAll(TaskExecutionContext.class)) {
            if (c.getTaskInstance() != null && "th policy".equals(c.getTaskInstance().getName())
                    && (ctx == null || c.getExecutionTime().after(ctx.getExecutionTime()))) {
                ctx = c;
            }
        }
        // The saved text has to name that run's recovery point.
        long rp = ((DataProtectionPolicyStats) ctx.getContextData("dataProtectionPolicyStats")).getRecoveryPointID();
        assertTrue(text.contains("th policy") && text.contains("th safe"), text);
        assertTrue(text.contains("Recovery point " + rp + " was created."), text);
    }

    /** Cancels a running backup of a large device from its row. */
    @Test
    void cancelRunningTask() throws Exception {
        Path big = Files.createDirectories(Files.createTempDirectory("th-big").resolve("device"));
        // 4 << 20 is 4,194,304 bytes; 100 files of it make about 400 MiB of random data, so the
        // backup runs long enough for its row to be cancelled.
        byte[] block = new byte[4 << 20];
        // Seed 1 gives the same file contents on every run.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 100; i++) {
            random.nextBytes(block);
            Files.write(big.resolve("f" + i), block);
        }
        // try-with-resources closes the large agent even when a check fails.
        try (StandInAgent bigAgent = TestServer.startAgent(big)) {
            Agent agent = new Agent("localhost", bigAgent.getPort());
            agent.setDescription("th-big");
            EntityManagerFacade.persist(agent);
            DiskSafePointer safe = new DiskSafePointer(big.getParent().resolve("safe").toString());
            safe.setAgent(agent);
            safe.setDescription("th big safe");
            safe.setEnabled(true);
            DiskSafeFacade.createDiskSafe(safe, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
            TaskExecutionContext ctx = new TaskExecutionContext();
            ctx.setTaskClass(com.dalralin.backup.server.task.DataProtectionPolicyTask.class);
            ctx.setAgent(agent);
            ctx.setContextData("agentDetails", agent);
            ctx.setContextData("diskSafeDetails", safe);
            // submit returns the context whose ID waitDone polls later.
            ctx = TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx);
            // Refresh stays on so the new run's Running row appears.
            openSection(true);
            b.rowButton("Running", "Cancel");
            // The first OK confirms the cancel, and the second dismisses the Success message.
            b.click("OK");
            b.waitText("Success");
            b.click("OK");
            // The state is read from the saved run after it ends, not from the page.
            assertTrue(waitDone(ctx).getState() == TaskState.CANCELLED);
            b.row("Cancelled");
        }
    }
}
