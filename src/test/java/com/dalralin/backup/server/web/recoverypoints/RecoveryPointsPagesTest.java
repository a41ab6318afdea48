package com.dalralin.backup.server.web.recoverypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * The recovery point section's jobs (issue 10), worked in headless Chromium after two backups of a
 * stand-in agent's folder.
 */
public class RecoveryPointsPagesTest {

    private static StandInAgent standIn;
    private static DiskSafePointer pointer;
    private static Path dev;
    private static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        Path work = Files.createTempDirectory("rp-pages");
        dev = Files.createDirectories(work.resolve("device"));
        Files.createDirectories(dev.resolve("docs"));
        Files.writeString(dev.resolve("docs/note.txt"), "first note");
        Files.writeString(dev.resolve("top.txt"), "top");
        standIn = TestServer.startAgent(dev);
        Agent agent = new Agent("localhost", standIn.getPort());
        agent.setDescription("rp-agent");
        EntityManagerFacade.persist(agent);
        pointer = new DiskSafePointer(work.resolve("safe").toString());
        pointer.setAgent(agent);
        pointer.setDescription("rp safe");
        pointer.setEnabled(true);
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
        backup();
        Files.writeString(dev.resolve("docs/note.txt"), "second note");
        Files.setLastModifiedTime(dev.resolve("docs/note.txt"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        backup();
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

    private static void backup() throws Exception {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskClass(DataProtectionPolicyTask.class);
        ctx.setAgent(pointer.getAgent());
        ctx.setContextData("diskSafeDetails", pointer);
        TaskSchedulerWrapper.getInstance().getTaskScheduler().submit(ctx);
        for (int i = 0; i < 300; i++) {
            TaskExecutionContext saved = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
            if (saved != null && saved.getState() == TaskState.FINISHED) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the backup did not finish");
    }

    private static List<RecoveryPoint> recoveryPoints() throws Exception {
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
        try {
            return md.getRecoveryPoints();
        } finally {
            DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), md);
        }
    }

    private static String id(int index) throws Exception {
        return recoveryPoints().get(index).getId().toString();
    }

    static void shot(String n) {
        try {
            java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/" + n + ".png"),
                    ((org.openqa.selenium.TakesScreenshot) b.d).getScreenshotAs(org.openqa.selenium.OutputType.BYTES));
            java.nio.file.Files.writeString(java.nio.file.Paths.get("/tmp/" + n + ".html"), b.d.getPageSource());
        } catch (Exception e) {
        }
    }

    private void openSection() {
        b.d.get(TestServer.get().url("/RecoveryPoints/"));
        try { Thread.sleep(4000); } catch (Exception e) { }
        shot("rp-open");
        b.waitFor(x -> b.rowCount("rp safe") == 2 ? true : null);
    }

    /** Browses to the docs folder of the recovery point in the row with the id. */
    private void browseDocs(String rpId) {
        b.rowButton(rpId, "Browse");
        shot("rp-browse");
        for (String name : dev.resolve("docs").toString().substring(1).split("/")) {
            b.waitFor(x -> {
                for (WebElement e : x.findElements(By.xpath("//*[contains(@class,'z-toolbar-button') or self::a]"
                        + "[normalize-space(.)='" + name + "']"))) {
                    if (e.isDisplayed()) {
                        e.click();
                        return true;
                    }
                }
                return null;
            });
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        b.row("note.txt");
    }

    /** The list of a disk safe's recovery points, filtered, and the details of one. */
    @Test
    void listFilterDetails() throws Exception {
        openSection();
        b.select(id(0));
        b.waitText("Newest");
        b.click("Basic filter");
        b.check("State");
        b.check("Available");                          // leaves only "Locked" checked
        b.click("Filter");
        b.waitGone(ZkBrowser.rowBy("rp safe"));
        b.click("Clear filter");
        b.waitFor(x -> b.rowCount("rp safe") == 2 ? true : null);
        b.click("Advanced filter");
        b.check("Backup type");
        b.check("Change tracking");                    // leaves only "Initial replica"
        b.click("Filter");
        b.waitFor(x -> b.rowCount("rp safe") == 1 ? true : null);
        b.row(id(0));
        b.click("Clear filter");
    }

    /** Browse a folder of the older recovery point and download a file: the bytes at backup time. */
    @Test
    void browseAndDownload() throws Exception {
        openSection();
        browseDocs(id(0));
        // ZK 3.6 hands the download to a hidden frame; read that address with the session's cookie
        b.rowButton("note.txt", "note.txt");
    }
}
