/*
 * Drives the recovery point pages in a browser against three recovery points made in setUp, and
 * checks downloads, restores, locks and merges against the disk safe itself. setUp writes
 * docs/x1.txt, docs/x2.txt and a symbolic link docs/loop to itself, then runs three backups with
 * docs/note.txt holding a different note each time. It keeps the recovery point IDs in ids in the
 * order the disk safe gives them; the tests rely on that matching the backup order, so id(0) holds
 * "first note" and id(1) "second note". The tests run in their @Order: the first three need all
 * three points, and lockAndMerge, run last, merges points away.
 */
package com.dalralin.backup.server.web.recoverypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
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
 * The recovery point section's jobs, worked in headless Chromium after three backups of a
 * stand-in agent's folder; the merges come last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RecoveryPointsPagesTest {

    private static StandInAgent standIn;
    private static DiskSafePointer pointer;
    private static Path dev;
    /**
     * Read once in setUp; lockAndMerge compares the live list against it.
     */
    private static List<Long> ids;
    private static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        Path work = Files.createTempDirectory("rp-pages");
        dev = Files.createDirectories(work.resolve("device"));
        Files.createDirectories(dev.resolve("docs"));
        Files.writeString(dev.resolve("docs/x1.txt"), "x1");
        Files.writeString(dev.resolve("docs/x2.txt"), "x2");
        // The relative target "loop" resolves to the link itself.
        Files.createSymbolicLink(dev.resolve("docs/loop"), Path.of("loop"));
        standIn = TestServer.startAgent(dev);
        Agent agent = new Agent("localhost", standIn.getPort());
        agent.setDescription("rp-agent");
        EntityManagerFacade.persist(agent);
        pointer = new DiskSafePointer(work.resolve("safe").toString());
        pointer.setAgent(agent);
        pointer.setDescription("rp safe");
        pointer.setEnabled(true);
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
        for (String note : Arrays.asList("first note", "second note", "third note")) {
            Path file = dev.resolve("docs/note.txt");
            Files.writeString(file, note);
            // The modification time is put ahead of now by one second per character of the note,
            // e.g. "first note" has 10 characters, so 10 s, and "second note" 11 s.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + note.length() * 1000L));
            backup();
        }
        ids = recoveryPointIds();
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
     * Submits a DataProtectionPolicyTask for the safe's agent straight to the scheduler, then
     * polls its stored context every 100 ms, up to 300 times (about 30 s), throwing AssertionError
     * if it has not reached FINISHED by then.
     */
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

    private static List<Long> recoveryPointIds() throws Exception {
        // The metadata is returned in finally, so the safe is released even when reading the
        // points fails.
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
        try {
            return md.getRecoveryPoints().stream().map(RecoveryPoint::getId).toList();
        } finally {
            DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), md);
        }
    }

    private static String id(int index) {
        return ids.get(index).toString();
    }

    /**
     * Every recovery point row shows the safe's description, so this waits until exactly the given
     * number of rows are listed; null keeps waitFor polling.
     */
    private void openSection(int rows) {
        b.d.get(TestServer.get().url("/RecoveryPoints/"));
        b.waitFor(x -> b.rowCount("rp safe") == rows ? true : null);
    }

    /** Opens the browse window of a recovery point and goes down to the docs folder. */
    private void browseDocs(String rpId) {
        b.rowButton(rpId, "Browse");
        // Walks the absolute path of the docs folder one segment at a time, the leading slash
        // dropped, e.g. /tmp/rp-pages1/device/docs gives tmp, rp-pages1, device, docs; for each it
        // clicks the first matching toolbar button that is displayed.
        for (String name : dev.resolve("docs").toString().substring(1).split("/")) {
            b.waitFor(x -> {
                for (WebElement e : x.findElements(By.xpath("//*[contains(@class,'z-toolbar-button')][normalize-space(.)='"
                        + name + "']"))) {
                    if (e.isDisplayed()) {
                        e.click();
                        return true;
                    }
                }
                return null;
            });
        }
        // Waits until the docs folder's listing shows note.txt.
        b.row("note.txt");
    }

    /** The list of the disk safe's recovery points, basic and advanced filter, the details of one. */
    @Test
    @Order(1)
    void listFilterDetails() {
        openSection(3);
        b.select(id(2));
        b.waitText("Newest");
        b.click("Basic filter");
        b.check("State");
        b.check("Available");                          // leaves only "Locked"
        b.click("Filter");
        // All three rows disappear, as none is locked.
        b.waitGone(ZkBrowser.rowBy("rp safe"));
        b.click("Clear filter");
        b.waitFor(x -> b.rowCount("rp safe") == 3 ? true : null);
        b.click("Advanced filter");
        b.check("Backup type");
        b.check("Change tracking");                    // leaves only "Initial replica"
        b.click("Filter");
        b.waitFor(x -> b.rowCount("rp safe") == 1 ? true : null);
        // The only row left is the first backup, the initial replica.
        b.row(id(0));
        b.click("Clear filter");
    }

    /**
     * Browse to a folder of the first recovery point, page and sort it, and download a file: the bytes at
     * that backup.
     */
    @Test
    @Order(2)
    void browseAndDownload() throws Exception {
        openSection(3);
        browseDocs(id(0));
        // The "Items per page" input inside the highlighted browse window.
        WebElement perPage = b.waitFor(x -> x.findElement(By.xpath("//*[normalize-space(text())='Items per page']"
                + "/following::input[1][ancestor::div[contains(concat(@class,' '),'z-window-highlighted ')]]")));
        perPage.clear();
        // TAB moves focus off the field so the new page size takes effect.
        perPage.sendKeys("2", Keys.TAB);
        b.waitGone(ZkBrowser.rowBy("x2.txt"));         // two entries a page: x2.txt is on the second
        By nameHeader = By.xpath("//div[contains(concat(@class,' '),'z-window-highlighted ')]"
                + "//*[contains(@class,'z-list-header')][normalize-space(.)='Name']");
        b.d.findElement(nameHeader).click();           // ascending, then descending
        // The pause lets the first sort land before the second click.
        Thread.sleep(1000);
        b.d.findElement(nameHeader).click();
        // Descending by name the folder reads x2.txt, x1.txt, note.txt, loop, so a two-row first
        // page shows x2.txt and not note.txt.
        b.waitFor(x -> b.rowCount("x2.txt") == 1 && b.rowCount("note.txt") == 0 ? true : null);
        perPage.clear();
        perPage.sendKeys("30", Keys.TAB);
        b.row("note.txt");
        // Clicking a file's name starts its download.
        b.d.findElement(By.xpath("//*[contains(@class,'z-toolbar-button')][normalize-space(.)='note.txt']")).click();
        // ZK hands the download to a hidden frame: fetch its address with the browser's session
        String src = b.waitFor(x -> {
            List<WebElement> frames = x.findElements(By.id("zk_download"));
            return frames.isEmpty() ? null : frames.get(0).getAttribute("src");
        });
        // The browser's session cookie is copied so that the separate HTTP request is made as the
        // logged-in user.
        String cookie = "JSESSIONID=" + b.d.manage().getCookieNamed("JSESSIONID").getValue();
        HttpResponse<String> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(src.startsWith("http") ? src : TestServer.get().url(src))).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString());
        // The file is read from the first recovery point, so it holds the first note.
        assertEquals("first note", download.body());
        b.d.findElement(By.xpath("//*[contains(@class,'z-toolbar-button')][normalize-space(.)='loop']")).click();
        String loopError = "Could not read the file system at " + dev.resolve("docs/loop") + ".";   // a link to itself
        // Clicks the first Close button after the error message, which closes the error dialog.
        b.waitFor(x -> x.findElement(By.xpath("//*[normalize-space(text())='" + loopError + "']"
                + "/following::*[self::button or contains(@class,'z-button-cm')][normalize-space(.)='Close'][1]"))).click();
        b.waitGone(By.xpath("//*[normalize-space(text())='" + loopError + "']"));
        // Closes the browse window itself.
        b.click("Close");

        // what is not a file is not downloaded, and leaves the disk safe free
        FileDownloadInputStream folder = new FileDownloadInputStream(pointer, ids.get(0), dev.resolve("docs").toString());
        assertThrows(IOException.class, folder::read);
        folder.close();
        // After the stream is closed the safe is not in use.
        assertFalse(DiskSafeFacade.isInUse(pointer));
    }

    /** Restore a chosen file of the second recovery point to another folder of the agent. */
    @Test
    @Order(3)
    void restoreToAnotherFolder() throws Exception {
        // A folder beside the device folder, named "restored".
        Path target = dev.resolveSibling("restored");
        openSection(3);
        browseDocs(id(1));
        b.rowCheck("note.txt");
        b.click("Restore files");
        b.check("Restore to another folder");
        b.type("Restore to another folder", target.toString());
        b.click("Restore");
        b.click("OK");                                 // the restore is scheduled
        // The restore runs as a scheduled task, so this polls until the file appears.
        b.waitFor(x -> Files.isRegularFile(target.resolve("note.txt")) ? true : null);
        // Restored from the second recovery point, so it holds the second note.
        assertEquals("second note", Files.readString(target.resolve("note.txt")));
    }

    /** Lock and unlock one and many; merge one (a locked point is not merged away) and many. */
    @Test
    @Order(4)
    void lockAndMerge() throws Exception {
        openSection(3);
        b.rowButton(id(0), "Lock");
        b.click("OK");
        b.waitRowText(id(0), "Locked");
        b.rowButton(id(0), "Unlock");
        b.click("OK");
        b.waitRowText(id(0), "Available");

        b.rowCheck(id(0));
        b.rowCheck(id(1));
        b.toolbar("Lock");                             // lock the selected points
        b.click("OK");
        b.waitRowText(id(1), "Locked");
        b.rowCheck(id(0));
        b.rowCheck(id(1));
        b.toolbar("Unlock");
        b.click("OK");
        b.waitRowText(id(0), "Available");
        b.waitRowText(id(1), "Available");

        // With id(0) locked, merging id(1) removes only id(1), leaving the first and third points.
        b.rowButton(id(0), "Lock");
        b.click("OK");
        b.waitRowText(id(0), "Locked");
        b.rowButton(id(1), "Merge");
        b.click("OK");
        // ids() gives null on a read failure, which keeps waitFor polling.
        b.waitFor(x -> Arrays.asList(ids.get(0), ids.get(2)).equals(ids()) ? true : null);

        // Two rows remain after the first merge.
        openSection(2);
        b.rowButton(id(0), "Unlock");
        b.click("OK");
        b.rowCheck(id(0));
        b.toolbar("Merge");
        b.click("OK");
        // Once unlocked, id(0) is merged too, leaving only the third point.
        b.waitFor(x -> Arrays.asList(ids.get(2)).equals(ids()) ? true : null);
        assertTrue(recoveryPointIds().contains(ids.get(2)));
    }

    /**
     * Wraps recoveryPointIds for use inside waitFor, turning any exception into null.
     */
    private static List<Long> ids() {
        try {
            return recoveryPointIds();
        } catch (Exception e) {
            return null;
        }
    }
}
