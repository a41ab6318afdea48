package com.dalralin.backup.server.web;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Works ZK 3.6 pages in a browser as a person does: buttons, fields and list rows are found by their
 * visible text (ZK 3.6 does not render component ids), popups before the page behind them.
 */
public class ZkBrowser {

    /**
     * XPath test for a button: a plain button element, or the z-button-cm cell that ZK renders
     * around a button's label.
     */
    private static final String BUTTON = "(self::button or contains(@class,'z-button-cm'))";
    /**
     * Searched in this order: modal windows, highlighted popups, then the whole page (the empty
     * prefix). The appended space makes a longer class such as z-window-modal-x not match.
     */
    private static final String[] SCOPES = { "//div[contains(concat(@class,' '),'z-window-modal ')]",
            "//div[contains(concat(@class,' '),'z-window-highlighted ')]", "" };

    public final WebDriver d;

    public ZkBrowser(WebDriver d) {
        this.d = d;
        d.manage().timeouts().implicitlyWait(Duration.ZERO);    // the waits here poll themselves
    }

    /**
     * Polls for up to 30 seconds while the condition returns null or false, so the lambdas here
     * return null to mean "not yet".
     */
    public <T> T waitFor(Function<WebDriver, T> condition) {
        // pages that refresh themselves (server push) replace rows while they are looked at
        return new WebDriverWait(d, Duration.ofSeconds(30)).ignoring(StaleElementReferenceException.class).until(condition);
    }

    /**
     * Popups are rendered after the page behind them, so the last shown match is the one on top.
     * Null when none shows, which makes waitFor poll again.
     */
    private WebElement lastVisible(By by) {
        List<WebElement> all = d.findElements(by);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isDisplayed()) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * Null when no match is shown.
     */
    private WebElement firstVisible(By by) {
        for (WebElement e : d.findElements(by)) {
            if (e.isDisplayed()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Each action waits 800 ms so ZK can re-render before the next lookup. The interrupt flag is
     * set again rather than lost.
     */
    private static void pause() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Clicks the button with the label: in a message box first, then in a popup, then on the page. */
    public void click(String label) {
        // The first scope with a shown match wins, so a page button is not clicked while a popup
        // offers the same label.
        waitFor(x -> {
            for (String scope : SCOPES) {
                // The label sits inside single quotes, so it must not contain an apostrophe.
                WebElement b = lastVisible(By.xpath(scope + "//*[" + BUTTON + " and normalize-space(.)='" + label + "']"));
                if (b != null) {
                    b.click();
                    return true;
                }
            }
            return null;
        });
        pause();
    }

    /** Clicks a button of the page's toolbar. */
    public void toolbar(String label) {
        waitFor(x -> firstVisible(By.xpath("//*[contains(@class,'z-toolbar')]//*[" + BUTTON + " and normalize-space(.)='"
                + label + "']"))).click();
        pause();
    }

    /** The input next to a label in a form grid (the last shown one: popups come last). */
    public WebElement field(String label) {
        // The label is matched in the first cell and the input taken from the second.
        return waitFor(x -> lastVisible(By.xpath("//tr[./td[1]//*[normalize-space(text())='" + label + "']]/td[2]//input")));
    }

    public void type(String label, String text) {
        WebElement in = field(label);
        in.clear();
        // TAB moves the focus away, so the field's new value is sent.
        in.sendKeys(text, Keys.TAB);
        pause();
    }

    public void choose(String label, String item) {
        // Items are matched exactly by their z.label attribute, without normalizing spaces.
        By itemBy = By.xpath("//tr[contains(@class,'z-combo-item')][@*[name()='z.label']='" + item + "']");
        waitFor(x -> {
            WebElement it = lastVisible(itemBy);
            if (it == null) {
                // While the item is not shown, this opens the dropdown and polls again. Later
                // polls may press the button again if the list is still closed.
                lastVisible(By.xpath("//tr[./td[1]//*[normalize-space(text())='" + label + "']]/td[2]"
                        + "//*[contains(@class,'z-combobox-btn')]")).click();
                pause();
                return null;
            }
            it.click();
            return true;
        });
        pause();
    }

    /** Clicks a checkbox or radio by its label. */
    public void check(String label) {
        waitFor(x -> lastVisible(By.xpath("//label[normalize-space(.)='" + label + "']"))).click();
        pause();
    }

    public static By rowBy(String text) {
        return By.xpath("//tr[contains(@class,'z-list-item')][.//*[normalize-space(text())='" + text + "']]");
    }

    /** The first shown list row with a cell of the text. */
    public WebElement row(String text) {
        return waitFor(x -> firstVisible(rowBy(text)));
    }

    /** Selects a list row by clicking its second cell. */
    public void select(String rowText) {
        row(rowText).findElement(By.xpath("./td[2]")).click();
        pause();
    }

    public void rowButton(String rowText, String label) {
        waitFor(x -> {
            // The row is looked up again on every poll, so a row replaced by a refresh is found.
            for (WebElement b : row(rowText).findElements(By.xpath(".//*[" + BUTTON + " and normalize-space(.)='" + label + "']"))) {
                if (b.isDisplayed()) {
                    b.click();
                    return true;
                }
            }
            return null;
        });
        pause();
    }

    public void rowCheck(String rowText) {
        row(rowText).findElement(By.xpath(".//input[@type='checkbox']")).click();
        pause();
    }

    public void waitText(String text) {
        // Double quotes here let the text contain apostrophes, but not double quotes.
        waitFor(x -> lastVisible(By.xpath("//*[normalize-space(text())=\"" + text + "\"]")));
    }

    public void waitRowText(String rowText, String text) {
        waitFor(x -> {
            List<WebElement> found = row(rowText).findElements(By.xpath(".//*[normalize-space(text())='" + text + "']"));
            return found.stream().anyMatch(WebElement::isDisplayed) ? true : null;
        });
    }

    public void waitGone(By by) {
        // True once no match shows, including when none exists at all.
        waitFor(x -> lastVisible(by) == null ? true : null);
    }

    public int rowCount(String text) {
        // Counts at once, without waiting; 0 when no row shows.
        return (int) d.findElements(rowBy(text)).stream().filter(WebElement::isDisplayed).count();
    }
}
