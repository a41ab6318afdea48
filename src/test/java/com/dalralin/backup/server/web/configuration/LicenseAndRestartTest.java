/*
 * Starts a second server as a separate java process on a fresh temporary data folder and a free
 * port, waits until its login page answers over HTTP, and opens a new browser for each test that
 * uses it. The ordered tests share that process and its data folder, so each one depends on what
 * the previous ones left: the first-visit flag, the changed port and the backdated trial file. The
 * static port field carries the restarted server's port to the later tests, and the process is
 * destroyed after all of them. The backup test instead uses the in-process shared server and
 * backdates that server's own data folder.
 */
package com.dalralin.backup.server.web.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.Main;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.DiskSafeStoreTest;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.web.ZkBrowser;

/**
 * What depends on the licence state and on the web server's life: a server of its own (a child
 * process on its own data folder), whose trial state the tests set as a person would find it.
 * In order: the first visit's activation prompt, the web server restart, the expired trial (which
 * cannot be undone).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LicenseAndRestartTest {

    /**
     * Temporary data folder of the child server; the tests read and write its license files
     * directly, and server.log is written there.
     */
    private static Path data;

    /**
     * Port the child server currently listens on; the restart test changes it so that later tests
     * reach the server at its new port.
     */
    private static int port;

    private static Process server;

    @BeforeAll
    public static void start() throws Exception {
        data = Files.createTempDirectory("cdp-config-test");
        port = TestServer.freePort();
        // Launches the server with the same java executable and class path as the tests, on its
        // own data folder and port; stdout and stderr are merged into server.log in that folder.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.dalralin.backup.server.Main",
                "--data", data.toString(), "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(data.resolve("server.log").toFile()).start();
        // Blocks until the server answers, so the first test cannot try to log in before the
        // server is listening.
        waitForLoginPage(port);
    }

    @AfterAll
    public static void stop() throws Exception {
        server.destroy();
        // Gives the process up to 30 seconds to exit after the termination request; whether it did
        // is not checked.
        server.waitFor(30, TimeUnit.SECONDS);
    }

    private static int status(int port) throws IOException {
        // Any HTTP answer yields its status code; a refused connection surfaces as an IOException
        // such as ConnectException, which the restart test relies on for the old port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/login.zul").openConnection();
        // Only connecting is limited to 2 seconds; no read timeout is set.
        c.setConnectTimeout(2000);
        return c.getResponseCode();
    }

    private static void waitForLoginPage(int port) throws Exception {
        // Polls once a second for up to 120 tries, about two minutes; connection errors count as
        // not started yet, and only a 200 answer ends the wait.
        for (int i = 0; i < 120; i++) {
            try {
                if (status(port) == 200) {
                    return;
                }
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("The server did not answer on port " + port);
    }

    private static ZkBrowser login() {
        WebDriver d = TestServer.browser();
        // Fills the child server's login form by field names and the button id; the returned
        // wrapper owns a new browser that the caller must quit.
        d.get("http://localhost:" + port + "/login.zul");
        d.findElement(By.name("j_username")).sendKeys(TestServer.ADMIN_USER);
        d.findElement(By.name("j_password")).sendKeys(TestServer.ADMIN_PASSWORD);
        d.findElement(By.id("loginButton")).click();
        return new ZkBrowser(d);
    }

    private static boolean shown(ZkBrowser z, String text) {
        // True only when some element whose own normalized text equals the given text is
        // displayed, so copies hidden in the DOM don't count; double quotes delimit the text in
        // the XPath.
        return z.d.findElements(By.xpath("//*[normalize-space(text())=\"" + text + "\"]")).stream().anyMatch(e -> e.isDisplayed());
    }

    @Test
    @Order(1)
    public void activationPromptOnTheFirstVisitOnly() throws Exception {
        ZkBrowser z = login();
        try {
            z.waitText("Do you want to activate a licence for this server now?");
            z.click("OK");
            // Dismissing the prompt must leave activation.flag in the data folder, the marker of a
            // visit that has already happened.
            assertTrue(Files.exists(data.resolve("license/activation.flag")));
        } finally {
            z.d.quit();
        }

        z = login();
        try {
            z.waitText("Logged in as");
            // A fixed pause gives the prompt time to appear if it were going to, since its absence
            // cannot be waited for.
            Thread.sleep(3000);
            assertTrue(!shown(z, "Do you want to activate a licence for this server now?"));
        } finally {
            z.d.quit();
        }
    }

    /** Makes the trial of a data folder one that began 40 days ago, as a person would edit its file. */
    static void backdateTrial(Path dataFolder) throws IOException {
        Properties state = new Properties();
        // 40 days is 40 × 86,400,000 = 3,456,000,000 ms before now, ten days past the 30-day
        // trial; the long literal avoids int overflow.
        state.setProperty("trialStart", String.valueOf(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000));
        // Overwrites the whole file so it keeps only trialStart; the license folder must already
        // exist.
        try (OutputStream out = Files.newOutputStream(dataFolder.resolve("license/trial.properties"))) {
            state.store(out, null);
        }
    }

    /** The expired trial: the prompt and the licence page; deleting the trial's file starts no new trial. */
    @Test
    @Order(3)
    public void expiredTrialPrompt() throws Exception {
        backdateTrial(data);
        ZkBrowser z = login();
        try {
            // The expiry message is matched in the page source, because the date that follows it
            // varies.
            z.waitFor(x -> x.getPageSource().contains("The licence expired on") ? true : null);
            z.click("Yes");
            z.waitText("How do you want to activate the licence?");
            // In this case the wizard must open without a Back button.
            assertTrue(!shown(z, "Back"));

            ConfigurationPagesTest.openPanel(z, "http://localhost:" + port, "Licence Information");
            assertEquals("Invalid", ConfigurationPagesTest.value(z, "Status"));
            assertEquals("0", ConfigurationPagesTest.value(z, "Agents allowed"));

            Files.delete(data.resolve("license/trial.properties"));
            ConfigurationPagesTest.openPanel(z, "http://localhost:" + port, "Licence Information");
            assertEquals("Invalid", ConfigurationPagesTest.value(z, "Status"));
            assertEquals("0", ConfigurationPagesTest.value(z, "Agents allowed"));
        } finally {
            z.d.quit();
        }
    }

    /**
     * The engine holds the licence's agent count (on this JVM's own server): a backup that ran in the
     * trial ends in Error with a licence alert, and makes no recovery point, once the trial has expired.
     */
    @Test
    @Order(4)
    public void backupRefusedOnceTheTrialHasExpired(@TempDir Path tmp) throws Exception {
        // Uses the shared in-process server rather than the child process, because the task engine
        // is called directly in this JVM.
        TestServer.get();
        Path dev = Files.createDirectories(tmp.resolve("device"));
        Files.writeString(dev.resolve("a.txt"), "a");
        try (StandInAgent stand = TestServer.startAgent(dev)) {
            Agent agent = new Agent("localhost", stand.getPort());
            agent.setDescription("licensed");
            EntityManagerFacade.persist(agent);
            DiskSafePointer pointer = DiskSafeStoreTest.create(tmp.resolve("ds"), agent);
            // The first backup runs while the trial is still valid and must finish, making one
            // recovery point.
            assertEquals(TaskState.FINISHED, DiskSafeStoreTest.run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer).getState());

            // Backdating the shared server's own trial file expires its licence before the second
            // run.
            backdateTrial(Main.getDataFolder());
            TaskExecutionContext refused = DiskSafeStoreTest.run(new TaskExecutionContext(), DataProtectionPolicyTask.class, pointer);
            assertEquals(TaskState.ERROR, refused.getState());
            // The first alert of the refused run must carry the licence failure key.
            assertEquals("Messages.UI.backup-failed-license", refused.getTaskAlertCollection().iterator().next().getAlertKey());
            // Still exactly one recovery point, because the refused run added none.
            assertEquals(Integer.valueOf(1), DiskSafeFacade.getDiskSafeData(pointer).getRecoveryPointCount());
        }
    }

    @Test
    @Order(2)
    public void webServerPortInForceAfterRestart() throws Exception {
        // The new port is chosen before the change, so the test knows where the restarted server
        // will answer.
        int newPort = TestServer.freePort();
        ZkBrowser z = login();
        try {
            ConfigurationPagesTest.openPanel(z, "http://localhost:" + port, "Web Server Options");
            z.type("HTTP port", String.valueOf(newPort));
            z.click("Save");
            z.click("Save and restart now");
            // the restart page goes to the restarted server once it answers
            z.waitFor(x -> x.getCurrentUrl().startsWith("http://localhost:" + newPort + "/") ? true : null);
            // The redirect alone doesn't prove the new server serves pages, so this also waits for
            // a 200 on the new port.
            waitForLoginPage(newPort);
            // The old port must refuse connections outright, which shows that nothing listens
            // there any more.
            assertThrows(ConnectException.class, () -> status(port));
            // Later tests in the order, such as the expired trial, log in at the new port through
            // this field.
            port = newPort;
        } finally {
            z.d.quit();
        }
    }
}
