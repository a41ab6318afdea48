package com.dalralin.backup.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import com.dalralin.agent.StandInAgent;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Shared test helper: starts the real server once per JVM (temporary data folder, free port)
 * and opens headless Chromium on it.
 */
public final class TestServer {

    /** The first superuser that the server creates (see README). */
    public static final String ADMIN_USER = "admin";
    public static final String ADMIN_PASSWORD = "admin123";

    /**
     * Guarded by the synchronized get() and never reset. All test classes in one JVM share one
     * server and one database, so test data must use names unique across tests.
     */
    private static TestServer instance;

    private final int port;

    private TestServer(int port) {
        this.port = port;
    }

    /**
     * Starts the server the first time it is called, in this JVM.
     *
     * @return the running server
     */
    public static synchronized TestServer get() {
        if(instance == null) {
            try {
                // A fresh temporary data folder is used for each JVM.
                Path data = Files.createTempDirectory("cdp-test-data");
                // Port 0 lets the system choose the port; the socket is closed before the server
                // binds it.
                int port = freePort();
                Main.start("--data", data.toString(), "--port", String.valueOf(port));
                instance = new TestServer(port);
            }
            catch(Exception e) {
                // On failure the instance stays null, so the next call tries to start again.
                throw new IllegalStateException("Could not start the server", e);
            }
        }

        return instance;
    }

    /**
     * @param path an absolute path on the server, e.g. /login.zul
     * @return the full URL of the path
     */
    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /**
     * @return a free TCP port on this machine
     */
    public static int freePort() throws IOException {
        try(ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Opens a new headless Chromium (Debian's chromium and chromedriver); the caller quits it.
     *
     * @return the browser
     */
    public static WebDriver browser() {
        // Both paths are fixed to the Debian package locations.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // Flags cut background network traffic, updates and sync, and fix the window size so the
        // layout is the same on every run.
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--window-size=1280,1024");
        WebDriver driver = new ChromeDriver(options);
        // The implicit wait applies to every find. findElements on an absent element waits the
        // full 10 seconds before returning an empty list.
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(10));
        return driver;
    }

    /**
     * Logs in through the login page and waits until the browser has left it (or, for a refused
     * login, until the login page is shown again).
     *
     * @param d the browser
     * @param user the user name
     * @param password the password
     */
    public static void login(WebDriver d, String user, String password) {
        d.get(get().url("/login.zul"));
        d.findElement(By.name("j_username")).sendKeys(user);
        d.findElement(By.name("j_password")).sendKeys(password);
        d.findElement(By.id("loginButton")).click();
        // Either condition ends the wait. A refused login lands on a URL still containing
        // login.zul, which the first condition alone would never accept.
        new WebDriverWait(d, Duration.ofSeconds(20)).until(ExpectedConditions.or(
                ExpectedConditions.not(ExpectedConditions.urlContains("login.zul")),
                ExpectedConditions.urlContains("login_error")));
    }

    /**
     * Starts the stand-in agent (stubs/agent) in this JVM on a free localhost port.
     *
     * @param deviceFolders the folders it serves as devices
     * @return the running agent (getPort()); the caller closes it
     */
    public static StandInAgent startAgent(Path... deviceFolders) throws IOException {
        // Port 0 lets the agent pick a free port; getPort() tells which one.
        return new StandInAgent(0, Arrays.asList(deviceFolders));
    }
}
