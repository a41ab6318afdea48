/*
 * Drives the volume pages of a running test server through one browser session that is logged in
 * as the administrator before any test runs. The single test builds a base volume and a user
 * through the facades, then works the page through creation, editing, details, filters, import and
 * deletion of volumes named with a random suffix. After each step it checks the page and also the
 * stored entity, read back by name, or the folders on disk.
 */
package com.dalralin.backup.server.web.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ZulPage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The volume section worked in headless Chromium: create under the path and quota rules,
 * edit, details with the disk usage and the users, filters, import and delete.
 */
class VolumePagesTest {

    /**
     * Shared by every test of the class: start() opens it and logs it in, and quit() closes it.
     */
    private static WebDriver d;

    @BeforeAll
    static void start() {
        TestServer.get();
        d = TestServer.browser();
        TestServer.login(d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
    }

    @AfterAll
    static void quit() {
        // If start() failed before the browser was assigned, d is still null and there is nothing
        // to quit.
        if (d != null) {
            d.quit();
        }
    }

    /**
     * Scans every stored volume and returns the first with this name, or null; the test uses null
     * to tell that a deleted volume is gone.
     */
    private static Volume volume(String name) {
        for (Volume v : EntityManagerFacade.findAll(Volume.class)) {
            if (name.equals(v.getName())) {
                return v;
            }
        }
        return null;
    }

    @Test
    void volumes() throws Exception {
        // A short random part keeps the names of this run apart from volumes left by earlier runs
        // on the same server.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String v = "vol-" + id;
        String imported = "imp-" + id;
        Path root = Files.createTempDirectory("volume-pages");
        // The base volume has zero quotas, so the soft-quota range filter below must leave it out,
        // and its folder root/base is what makes the nested path below fail.
        Volume base = new Volume();
        base.setName("base-" + id);
        base.setVolumePath(root.resolve("base").toString());
        base.setSoftQuota(0d);
        base.setHardQuota(0d);
        VolumeFacade.createVolume(base);
        User user = new User(null, null, false);
        UserFacade.setUserProperties(user, "vu-" + id, "secret1");

        ZulPage page = new ZulPage(d);
        page.open("/Volume/");
        // Raises the page size so the rows checked below appear without paging.
        page.type("Items per page", "500");

        page.click("Create Volume");
        page.type("Name", v);
        // root/base/inner lies inside the folder of the base volume, so the page refuses it.
        page.type("Path", root.resolve("base/inner").toString());
        page.waitShows("inside or around the folder of the volume base-" + id);
        page.type("Path", root.resolve("new").toString());
        // The first input is the number and the second the unit combo.
        List<WebElement> soft = page.inputs("Soft quota");
        List<WebElement> hard = page.inputs("Hard quota");
        page.type(soft.get(0), "5120");
        page.choose(soft.get(1), "MB");
        // 5120 MB is 5 GB, more than the 2 GB hard quota, so Create is refused.
        page.type(hard.get(0), "2");
        page.choose(hard.get(1), "GB");
        page.click("Create");
        page.waitShows("The hard quota must not be smaller than the soft quota.");
        page.type(hard.get(0), "10");                              // 10 GB against 5120 MB: compared in bytes
        page.type(soft.get(0), "5120");
        page.click("Create");
        page.click("OK");                                          // the folder does not exist: create it
        page.waitShows("The volume " + v + " was created.");
        page.click("OK");
        assertTrue(Files.isDirectory(root.resolve("new")));
        // Quotas are stored in bytes with binary units: 5120 MB = 5120 × 2^20 = 5 × 2^30.
        assertEquals(5d * (1L << 30), volume(v).getSoftQuota());
        assertEquals(10d * (1L << 30), volume(v).getHardQuota());

        page.rowButton(v, "Edit");
        page.choose(page.groupboxCombo("Users"), user.getUsername());
        page.groupboxButton("Users", "Add");
        page.click("Save");
        // Polls the stored volume until the saved user list contains the user.
        page.waitUntil(x -> volume(v).getUsers().contains(user));

        page.clickRow(v);
        page.waitShows(user.getUsername());                       // details: who may use it
        // The details name the file store that holds the temporary folder.
        assertTrue(page.shows(Files.getFileStore(root).name()));   // and the disk holding it

        page.click("Basic filter");
        page.check("Path");
        // A path that matches no volume must empty the list of v.
        page.type("Path", "/no/such/volume");
        page.click("OK");
        page.waitUntil(x -> !page.hasListRow(v));
        page.click("Clear filter");
        page.click("Advanced filter");
        page.check("Soft quota");
        // Four inputs: lower value, lower unit, upper value, upper unit; 4 to 6 GB keeps v at 5 GB
        // and drops base at 0.
        List<WebElement> range = page.inputs("Soft quota");
        page.type(range.get(0), "4");
        page.choose(range.get(1), "GB");
        page.type(range.get(2), "6");
        page.choose(range.get(3), "GB");
        page.click("OK");
        page.waitUntil(x -> page.hasListRow(v) && !page.hasListRow(base.getName()));
        page.click("Clear filter");

        Path existing = Files.createDirectories(root.resolve("existing"));
        page.click("Import Volume");
        page.type("Name", imported);
        page.type("Path", root.resolve("missing").toString());
        // Import refuses a folder that does not exist, where creation offered to make it.
        page.waitShows("The path does not exist.");
        page.type("Path", existing.toString());
        // a count of deltas takes no byte unit, not even the one chosen before the type
        page.choose(page.inputs("Soft quota").get(1), "GB");
        page.choose(page.inputs("Quota type").get(0), "Number of deltas");
        page.type(page.inputs("Soft quota").get(0), "100");
        page.type(page.inputs("Hard quota").get(0), "250");
        page.click("Import");
        page.waitShows("The volume " + imported + " was imported.");
        page.click("OK");
        // A delta count is stored as typed, with no byte factor.
        assertEquals(100d, volume(imported).getSoftQuota());
        assertEquals(250d, volume(imported).getHardQuota());

        page.rowButton(imported, "Delete");
        page.click("OK");
        // Waits until the row and the stored volume are both gone.
        page.waitUntil(x -> !page.hasListRow(imported) && volume(imported) == null);
        assertTrue(Files.isDirectory(existing));                  // the folder stays
    }
}
