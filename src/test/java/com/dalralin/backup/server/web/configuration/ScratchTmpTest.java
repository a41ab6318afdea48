package com.dalralin.backup.server.web.configuration;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.web.ZkBrowser;

public class ScratchTmpTest {
    @Test
    public void run() throws Exception {
        WebDriver d = TestServer.browser();
        String base = "http://localhost:18714";
        try {
            d.get(base + "/login.zul");
            d.findElement(By.name("j_username")).sendKeys("admin");
            d.findElement(By.name("j_password")).sendKeys("admin123");
            d.findElement(By.id("loginButton")).click();
            ZkBrowser z = new ZkBrowser(d);
            Thread.sleep(3000);
            ConfigurationPagesTest.openPanel(z, base, "Licence Information");
            z.click("Activate");
            z.check("Yes, activate a licence now");
            z.click("Next");
            z.check("Manual activation");
            z.click("Next");
            z.type("Licence id", java.util.UUID.randomUUID().toString());
            java.nio.file.Files.write(java.nio.file.Path.of("/tmp/shot-config2.png"), ((org.openqa.selenium.TakesScreenshot) d).getScreenshotAs(org.openqa.selenium.OutputType.BYTES));
            z.click("Next");
            z.click("Next");
            z.click("Next");
            Thread.sleep(1500);
            java.nio.file.Files.write(java.nio.file.Path.of("/tmp/shot-config1.png"), ((org.openqa.selenium.TakesScreenshot) d).getScreenshotAs(org.openqa.selenium.OutputType.BYTES));
            System.err.println("DEBUG inputs " + d.findElements(By.xpath("//input[@type='file']")).size() + " iframes " + d.findElements(By.tagName("iframe")).size());
            java.nio.file.Files.write(java.nio.file.Path.of("/tmp/config-page.html"), d.getPageSource().getBytes());
        } finally {
            d.quit();
        }
    }
}
