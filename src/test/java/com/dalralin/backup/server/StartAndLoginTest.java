/*
 * Drives the running server end to end. One headless browser is opened once for the class, quit at
 * the end, and used by every page test, while the public key check uses a plain HTTP client.
 * Before each test the cookies are dropped, so every test begins logged out.
 */
package com.dalralin.backup.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.util.misc.UIInsulator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The server starts, a person logs in and out, the server key is served.
 */
class StartAndLoginTest {

    /**
     * Shared by all tests of the class, which is why logOut resets its cookies before each one.
     */
    private static WebDriver browser;

    @BeforeAll
    static void start() {
        TestServer.get();
        browser = TestServer.browser();
    }

    @AfterAll
    static void quit() {
        browser.quit();
    }

    @BeforeEach
    void logOut() {
        // WebDriver deletes cookies only for the current page's domain, so the browser must first
        // be on the server.
        browser.get(TestServer.get().url("/login.zul"));
        browser.manage().deleteAllCookies();
    }

    @Test
    void loggedOutHomeShowsLoginPage() {
        // Without a session, the root is expected to lead to the login page with its user name
        // field.
        browser.get(TestServer.get().url("/"));
        assertTrue(browser.getCurrentUrl().contains("/login.zul"));
        assertFalse(browser.findElements(By.name("j_username")).isEmpty());
    }

    @Test
    void adminSeesHomeFrameWithSectionMenu() {
        TestServer.login(browser, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
        String page = browser.findElement(By.tagName("body")).getText();
        // The message carries the page text, so a failure shows what was rendered.
        assertTrue(page.contains("CDP Server Data Center Edition"), page);
        assertTrue(page.contains(TestServer.ADMIN_USER), page);
        for(String section : new String[] {"Agents", "Disk Safes", "Policies", "Recovery Points", "Task History",
                "Users", "Groups", "Volumes", "Configuration", "Log out"})
            assertTrue(page.contains(section), section + " missing in: " + page);
    }

    @Test
    void wrongPasswordStaysOnLoginWithError() {
        // The wait in login also ends when the URL shows a login error, so a refused login does
        // not time out.
        TestServer.login(browser, TestServer.ADMIN_USER, "wrong-password");
        assertTrue(browser.getCurrentUrl().contains("/login.zul"));
        assertTrue(browser.findElement(By.tagName("body")).getText().contains("Login failed"));
    }

    @Test
    void logoutReturnsToLogin() {
        TestServer.login(browser, TestServer.ADMIN_USER, TestServer.ADMIN_PASSWORD);
        // a script click: the first-visit activation prompt may lie over the page
        ((JavascriptExecutor) browser).executeScript("arguments[0].click()",
                browser.findElement(By.xpath("//*[text()='Log out']")));
        new WebDriverWait(browser, Duration.ofSeconds(20)).until(ExpectedConditions.urlContains("/login.zul"));
        // Loading the root again after logout proves the session is gone, not just that the page
        // moved.
        browser.get(TestServer.get().url("/"));
        assertTrue(browser.getCurrentUrl().contains("/login.zul"));
    }

    @Test
    void serverAllowPrintsPublicKey() throws Exception {
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestServer.get().url("/serverallow"))).build(),
                HttpResponse.BodyHandlers.ofString());
        // The body must be exactly the key string from UIInsulator plus one newline, in PEM form.
        assertEquals(200, resp.statusCode());
        assertTrue(resp.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertEquals(UIInsulator.getInstance().getPublicKeyString() + "\n", resp.body());
        assertTrue(resp.body().startsWith("-----BEGIN PUBLIC KEY-----"));
    }
}
