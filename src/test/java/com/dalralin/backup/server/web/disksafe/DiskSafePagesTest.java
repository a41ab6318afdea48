/*
 * Drives the disk safe web pages through a ZkBrowser and checks each action against the stored
 * state read back through DiskSafeFacade and EntityManagerFacade. setUp runs once for both tests:
 * it obtains the TestServer, makes two device folders under a temporary work directory, starts a
 * StandInAgent serving them, persists an Agent on its port and logs in as the admin. Both tests
 * share that agent, the browser session and the work directory. The pointer and data helpers find
 * a disk safe by its description, so each test gives its safes descriptions of their own.
 */
package com.dalralin.backup.server.web.disksafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * The disk safe section's jobs, worked in headless Chromium as a person would, with the
 * stand-in agent serving two folders.
 */
public class DiskSafePagesTest {

    private static StandInAgent standIn;
    private static Agent agent;
    /**
     * Parent of the device folders and of every disk safe folder the tests create; tearDown does
     * not remove it.
     */
    private static Path work;
    /**
     * One browser for both tests; its driver b.d is quit in tearDown.
     */
    private static ZkBrowser b;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.get();
        work = Files.createTempDirectory("ds-pages");
        Files.createDirectories(work.resolve("dev1"));
        Files.createDirectories(work.resolve("dev2"));
        // The agent serves dev1 and dev2, which the devices test later lists with "Get devices
        // from agent".
        standIn = TestServer.startAgent(work.resolve("dev1"), work.resolve("dev2"));
        agent = new Agent("localhost", standIn.getPort());
        // The Agent drop-downs in the pages are chosen by this description, "ds-agent".
        agent.setDescription("ds-agent");
        EntityManagerFacade.persist(agent);
        b = new ZkBrowser(TestServer.browser());
        // Logged in once here; every test relies on this session.
        TestServer.login(b.d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // JUnit still runs @AfterAll when @BeforeAll fails part way, so each resource is checked
        // for null before it is closed.
        if (b != null) {
            b.d.quit();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * Linear scan of every stored pointer; returns the first whose description equals the
     * argument, or null when none does.
     */
    private static DiskSafePointer pointer(String description) {
        for (DiskSafePointer p : EntityManagerFacade.findAll(DiskSafePointer.class)) {
            if (description.equals(p.getDescription())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Reads the disk safe data afresh on each call, so an assertion sees what the page has just
     * saved.
     */
    private static DiskSafeData data(String description) throws Exception {
        return DiskSafeFacade.getDiskSafeData(pointer(description));
    }

    /**
     * Create (a relative location refused first), list, filter, details, edit, bulk edit, close and open,
     * remove and open again from its path, delete.
     */
    @Test
    void diskSafeLifecycle() throws Exception {
        // The folder does not exist yet, so creating the safe first asks whether to create it.
        Path folder = work.resolve("safe1");
        b.d.get(TestServer.get().url("/DiskSafe/"));
        b.click("Create disk safe");
        b.choose("Agent", "ds-agent");
        b.type("Description", "safe one");
        // A relative location is refused with a message and the dialog stays open, so Location is
        // typed again below.
        b.type("Location", "relative/path");
        b.click("Create");
        b.waitText("The path must be absolute.");
        b.type("Location", folder.toString());
        b.click("Create");
        b.click("OK");                                 // the folder does not exist: create it
        b.click("OK");                                 // created
        assertTrue(Files.isDirectory(folder));
        // Selecting the row opens its details.
        b.select("safe one");
        b.waitText("Deltas");                          // the details with the size stats

        b.click("Basic filter");
        b.check("Description");
        b.type("Description", "no such safe");
        b.click("Filter");
        // Waiting for the row to vanish shows the filter has been applied before it is cleared.
        b.waitGone(ZkBrowser.rowBy("safe one"));
        b.click("Clear filter");
        b.row("safe one");

        b.rowButton("safe one", "Edit");
        b.choose("Compression type", "None");
        b.click("Save");
        b.waitRowText("safe one", "None");
        assertEquals(CompressionType.NONE, data("safe one").getCompressionType());

        b.rowCheck("safe one");
        b.click("Bulk edit");
        b.choose("Agent", "ds-agent");
        b.click("Save");
        // After the bulk save, with only the agent chosen, the row shows ZLIB again, and the
        // stored compression type is checked to match.
        b.waitRowText("safe one", "ZLIB");
        assertEquals(CompressionType.ZLIB, data("safe one").getCompressionType());
        b.click("Bulk edit");                          // still ticked; Agent left empty keeps the agent
        // The select is found by the table row whose first cell holds the label "Compression
        // level".
        new Select(b.waitFor(x -> x.findElement(By.xpath("//tr[./td[1]//*[text()='Compression level']]//select"))))
                .selectByVisibleText("Low");
        b.click("Save");
        b.waitRowText("safe one", "Low");
        // The level chosen as "Low" is stored as 1.
        assertEquals(Integer.valueOf(1), data("safe one").getCompressionLevel());
        assertEquals(agent, pointer("safe one").getAgent());

        // Closing asks for two confirmations, then the row's state reads "Closed".
        b.rowButton("safe one", "Close");
        b.click("OK");
        b.click("OK");
        b.waitRowText("safe one", "Closed");
        b.rowButton("safe one", "Open");
        b.click("OK");
        b.waitRowText("safe one", "Open");

        // Closed again, so that Remove acts on a closed disk safe.
        b.rowButton("safe one", "Close");
        b.click("OK");
        b.click("OK");
        b.rowButton("safe one", "Remove");
        b.click("OK");
        b.click("OK");
        b.waitGone(ZkBrowser.rowBy("safe one"));
        assertTrue(Files.isDirectory(folder));         // removed: the folder is kept

        // The kept folder is opened again as a new pointer under a new description.
        b.click("Open disk safe");
        b.choose("Agent", "ds-agent");
        b.type("Description", "safe one again");
        b.type("Location", folder.toString());
        b.click("Open");
        b.click("OK");
        // Holding the metadata open through DiskSafeManager makes the safe count as in use, so the
        // next Delete is refused.
        DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(folder.toFile());
        b.rowButton("safe one again", "Delete");       // in use (as by a running task): refused, the page usable
        b.click("OK");
        b.waitText("The disk safe is in use.");
        b.click("Close");
        b.waitGone(By.xpath("//*[normalize-space(text())='Deleting the disk safe...']"));
        // Returning the metadata releases the safe; without it the second Delete would be refused
        // as well.
        DiskSafeManager.getInstance().returnDiskSafe(folder.toFile(), md);
        b.rowButton("safe one again", "Delete");
        b.click("OK");
        b.click("OK");
        b.waitGone(ZkBrowser.rowBy("safe one again"));
        assertFalse(Files.exists(folder));             // deleted: the folder is gone

        // bulk open of two closed disk safes that cannot be read: each one is tried
        for (String name : new String[] { "bulk a", "bulk b" }) {
            // Each bulk safe gets its own folder, the description with its space replaced, e.g.
            // "bulk a" becomes work/bulk-a.
            DiskSafePointer p = new DiskSafePointer(work.resolve(name.replace(' ', '-')).toString());
            p.setDescription(name);
            DiskSafeFacade.createDiskSafe(p, EncryptionType.NONE, CompressionType.ZLIB, 3, true);
            DiskSafeFacade.close(p);
            // With the metadata file deleted from the closed safe, opening it again fails.
            Files.delete(work.resolve(name.replace(' ', '-')).resolve(DiskSafeMetaData.META_FILE));
        }
        // Reloaded so the two safes made through the facade show up as rows.
        b.d.get(TestServer.get().url("/DiskSafe/"));
        b.rowCheck("bulk a");
        b.rowCheck("bulk b");
        // The toolbar Open acts on every ticked row; both error messages must appear, so a failure
        // on the first does not stop the second.
        b.toolbar("Open");
        b.waitText("Could not open the disk safe " + work.resolve("bulk-a") + ".");
        b.waitText("Could not open the disk safe " + work.resolve("bulk-b") + ".");
    }

    /** Devices: get them from the agent, add one, its details, disable and enable, remove. */
    @Test
    void devices() throws Exception {
        DiskSafePointer pointer = new DiskSafePointer(work.resolve("safe2").toString());
        pointer.setAgent(agent);
        pointer.setDescription("safe two");
        pointer.setEnabled(true);
        // The pointer is made through the facade, tied to the shared agent and enabled, so the
        // page needs only the Devices action.
        DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 3, false);
        // The device's path is its unique ID, as the assertion after Add checks.
        String dev1 = work.resolve("dev1").toString();

        b.d.get(TestServer.get().url("/DiskSafe/"));
        b.rowButton("safe two", "Devices");
        b.click("Get devices from agent");
        // Add on the dev1 row stores that one device in the safe.
        b.rowButton(dev1, "Add");
        b.waitText("Stored");
        List<Device> stored = data("safe two").getStoredDevices();
        assertEquals(1, stored.size());
        assertEquals(dev1, stored.get(0).getUniqueID());
        b.select(dev1);                                // the first such row: the stored device
        b.waitText("Mount points");

        // Disabling asks for confirmation, then the enabled column reads "No".
        b.rowButton(dev1, "Disable");
        b.click("OK");
        b.waitRowText(dev1, "No");
        assertFalse(data("safe two").getStoredDevices().get(0).isEnabled());
        // Enabling needs no confirmation.
        b.rowButton(dev1, "Enable");
        b.waitRowText(dev1, "Yes");
        assertTrue(data("safe two").getStoredDevices().get(0).isEnabled());

        b.rowButton(dev1, "Remove");
        b.click("OK");
        // waitFor treats null as not yet, and an exception reading the data counts as not yet too,
        // so this polls until the stored device list is empty.
        b.waitFor(x -> {
            try {
                return data("safe two").getStoredDevices().isEmpty() ? true : null;
            } catch (Exception e) {
                return null;
            }
        });
    }
}
