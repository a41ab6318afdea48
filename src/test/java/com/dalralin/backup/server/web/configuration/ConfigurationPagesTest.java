/*
 * Drives the Configuration section of the shared in-process test server through one browser
 * session, logged in once as administrator, and checks each panel against the server-side facades
 * it edits or reports. The WebDriver and its ZkBrowser wrapper are static and shared by all tests,
 * so each test navigates from the section's URL itself rather than relying on where the last one
 * left the page. The static helpers openPanel, menu and value are also called by
 * LicenseAndRestartTest against a server on another port. Tests that change server properties or
 * the admin password put the previous values back in finally blocks.
 */
package com.dalralin.backup.server.web.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.zkoss.zk.ui.WrongValueException;

import com.dalralin.backup.server.Main;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.ZkBrowser;
import com.dalralin.util.misc.UIInsulator;

/**
 * The Configuration section (/Configuration/) on the shared test server, worked in headless Chromium
 * as the administrator.
 */
public class ConfigurationPagesTest {

    /**
     * Shared by every test in the class and quit once after all of them.
     */
    private static WebDriver d;

    private static ZkBrowser z;

    /**
     * Logs in before the wrapper is built, so every test starts from an authenticated session.
     */
    @BeforeAll
    public static void login() {
        d = TestServer.browser();
        TestServer.login(d, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
        z = new ZkBrowser(d);
    }

    @AfterAll
    public static void quit() {
        d.quit();
    }

    /** Opens the section and one of its panels by its menu entry. */
    static void openPanel(ZkBrowser z, String base, String entry) {
        z.d.get(base + "/Configuration/");
        menu(z, entry);
    }

    static void menu(ZkBrowser z, String entry) {
        // Polls until some displayed toolbar button or link has whitespace-normalized text equal
        // to the entry, then clicks the first one; returning null keeps waitFor polling, so
        // elements that are present but hidden are skipped until one becomes visible.
        z.waitFor(x -> {
            for (var e : x.findElements(By.xpath("//*[contains(@class,'z-toolbar-button') or self::a][normalize-space(.)='" + entry + "']"))) {
                if (e.isDisplayed()) {
                    e.click();
                    return true;
                }
            }
            return null;
        });
    }

    /** The text shown next to a label in a form grid. */
    static String value(ZkBrowser z, String label) {
        return z.waitFor(x -> {
            var found = x.findElements(By.xpath("//tr[./td[1]//*[normalize-space(text())='" + label + "']]/td[2]//span"));
            // When several grid rows carry the label, the last span found wins; an empty text
            // counts as not yet rendered, so waitFor keeps polling until the value is filled in.
            return found.isEmpty() || found.get(found.size() - 1).getText().isEmpty() ? null : found.get(found.size() - 1).getText();
        });
    }

    @Test
    public void serverOptionsSavedAndShownAgain() throws Exception {
        ServerProperties before = ServerFacade.getServerProperties();
        try {
            ServerProperties allow = new ServerProperties();    // a setting the panel does not show
            allow.setServerAllowIP("127.0.0.2");
            // Stored before the panel is opened, so saving the panel must keep this value instead
            // of overwriting it; the allow IP and activation URL assertions check exactly that.
            ServerFacade.setServerProperties(allow);
            openPanel(z, TestServer.get().url(""), "Server Options");
            z.type("Task history limit", "321");
            z.click("Save");
            z.waitText("The server options were saved.");
            z.click("OK");
            assertEquals(321, ServerFacade.getServerProperties().getTaskHistoryLimit());
            assertEquals("127.0.0.2", ServerFacade.getServerProperties().getServerAllowIP());
            assertEquals(before.getActivationURL(), ServerFacade.getServerProperties().getActivationURL());

            openPanel(z, TestServer.get().url(""), "Server Options");
            // Reopening the panel reloads it from the server, so the field's value attribute, not
            // its text, must show the saved 321.
            z.waitFor(x -> "321".equals(z.field("Task history limit").getAttribute("value")) ? true : null);
        }
        finally {
            // Puts back the properties read at the start, so the shared server is left as it was
            // for other tests.
            ServerFacade.setServerProperties(before);
        }
    }

    @Test
    public void serverInfoIsLive() {
        d.get(TestServer.get().url("/Configuration/"));
        // The server's facades run in this JVM, so the OS name shown must equal the test JVM's own
        // system property.
        assertEquals(System.getProperty("os.name"), value(z, "OS name"));
        String heapUsed = value(z, "Heap used");
        // The ternary is reversed: it returns true only once the heap figure differs from the
        // first reading, which shows the page updates the value without a reload.
        z.waitFor(x -> heapUsed.equals(value(z, "Heap used")) ? null : true);
    }

    @Test
    public void licenseInfoShowsTheTrial() {
        openPanel(z, TestServer.get().url(""), "Licence Information");
        assertEquals("Trial licence", value(z, "Licence type"));
        assertEquals("Valid", value(z, "Status"));
        assertEquals("10", value(z, "Agents allowed"));
        assertEquals("[Trial Key]", value(z, "Licence key"));
        // Formats the licence's time limit in the default locale's medium date and time style, the
        // same text the page must show for Expires.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
                .format(UIInsulator.getInstance().getTimeLimit()), value(z, "Expires"));
    }

    /** A new server runs as a Data Center trial of 30 days from its first start (kept in the data folder). */
    @Test
    public void trialRules() throws Exception {
        TestServer.get();
        Properties state = new Properties();
        // TestServer.get() runs first so that the server, and with it the trial file in its data
        // folder, exists before the file is read.
        try (InputStream in = Files.newInputStream(Main.getDataFolder().resolve("license/trial.properties"))) {
            state.load(in);
        }
        UIInsulator licence = UIInsulator.getInstance();
        assertTrue(licence.isTrial() && licence.isDataCenterEdition() && licence.hasMultipleUsers() && licence.isValid());
        // The limit must be exactly 30 days after trialStart: 30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms, which is beyond int range, hence the long literal.
        assertEquals(Long.parseLong(state.getProperty("trialStart")) + 30L * 24 * 60 * 60 * 1000, licence.getTimeLimit().getTime());
    }

    @Test
    public void onlineActivationIsRefused() {
        openPanel(z, TestServer.get().url(""), "Licence Information");
        z.click("Activate");
        z.check("Yes, activate a licence now");
        z.click("Next");
        z.check("Online activation");
        z.click("Next");
        z.type("Licence id", UUID.randomUUID().toString());
        z.click("Activate");
        z.waitText("The activation failed: the activation server refused the connection.");
        // A failed activation must leave the server on its trial.
        assertTrue(UIInsulator.getInstance().isTrial());
    }

    @Test
    public void manualKeyFileIsRefused(@TempDir Path dir) throws Exception {
        // a key file in the expected form whose signature is not the vendor's
        Path keyFile = Files.writeString(dir.resolve("dalralin-license.bin"), "licenseId=" + UUID.randomUUID()
                + "\nedition=DATA_CENTER\nagents=1000\nproductCode=" + UIInsulator.getInstance().getServerProductCode()
                + "\nsignature=" + "QUJD".repeat(86) + "\n");

        openPanel(z, TestServer.get().url(""), "Licence Information");
        z.click("Activate");
        z.check("Yes, activate a licence now");
        z.click("Next");
        z.check("Manual activation");
        z.click("Next");
        z.type("Licence id", UUID.randomUUID().toString());
        z.click("Next");
        // Waits on the page source for the activation request step, so the following Next clicks
        // don't run ahead of the wizard.
        z.waitFor(x -> x.getPageSource().contains("Send this activation request") ? true : null);
        z.click("Next");
        z.click("Next");
        // The upload control sits in an iframe: the driver switches into the first iframe found,
        // gives the file input the key file's path, clicks the visible Upload button, then returns
        // to the main document before checking the message.
        d.switchTo().frame(z.<WebElement>waitFor(x -> x.findElement(By.tagName("iframe"))));
        d.findElement(By.xpath("//input[@type='file']")).sendKeys(keyFile.toString());
        d.findElements(By.xpath("//input[@value='Upload']")).stream().filter(WebElement::isDisplayed).findFirst().get().click();
        d.switchTo().defaultContent();
        z.waitText("The key file was refused: it is not a valid licence key for this server.");
        assertTrue(UIInsulator.getInstance().isTrial());
        // The agent count stays at the trial's 10, not the 1000 written in the refused file.
        assertEquals(10, UIInsulator.getInstance().getLicenseAgentCount());
    }

    /**
     * The user options' password change (shown in single-user editions; the trial is Data Center):
     * the old password is checked, the new one works at the next login.
     */
    @Test
    public void passwordChange() throws Exception {
        TestServer.get();
        User admin = EntityManagerFacade.getDefaultUser();
        // The constraint is called directly, outside the browser and with a null component: a
        // wrong old password must raise WrongValueException, the right one must pass.
        assertThrows(WrongValueException.class, () -> new OldPasswordConstraint().validate(null, "wrong"));
        new OldPasswordConstraint().validate(null, TestServer.ADMIN_PASSWORD);
        UserFacade.setUserProperties(admin, admin.getUsername(), "changed123");
        // A separate fresh browser is used for the new login, so the shared session of the other
        // tests stays logged in.
        WebDriver other = TestServer.browser();
        try {
            TestServer.login(other, TestServer.ADMIN_USER, "changed123");
            assertFalse(other.getCurrentUrl().contains("login"));
            // Clearing cookies keeps the second login from being carried by the first one's
            // session.
            other.manage().deleteAllCookies();
            TestServer.login(other, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
            // The old password is now refused, and the login ends on the login_error URL.
            assertTrue(other.getCurrentUrl().contains("login_error"));
        }
        finally {
            other.quit();
            // Restores the original password even when an assertion fails, since the other tests
            // log in with it.
            UserFacade.setUserProperties(admin, admin.getUsername(), TestServer.ADMIN_PASSWORD);
        }
    }
}
