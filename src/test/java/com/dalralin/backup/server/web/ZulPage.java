package com.dalralin.backup.server.web;

import com.dalralin.backup.server.TestServer;

import java.time.Duration;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Works ZK 3.6 pages in a browser as a person does: buttons by their label, fields by the label of
 * their row, list rows by a text in them. Popups come last in the page, so the last match is used.
 */
public class ZulPage {

    private final WebDriver d;

    /** The page waits by itself, so the browser's implicit wait is turned off. */
    public ZulPage(WebDriver d) {
        this.d = d;
        d.manage().timeouts().implicitlyWait(Duration.ZERO);
    }

    public void open(String path) {
        d.get(TestServer.get().url(path));
        // Waits until ZK has rendered a component, which carries a z.type attribute. The backslash
        // escapes the dot in the CSS attribute name.
        waitUntil(x -> x.findElements(By.cssSelector("[z\\.type]")).size() > 0);
    }

    /** Clicks the last shown button with this label. */
    public void click(String label) {
        // Waits up to 20 s for a shown match. Unlike most actions here, it does not pause
        // afterwards.
        last("//*[(self::button or contains(@class,'z-button-cm')) and normalize-space(.)='" + label + "']").click();
    }

    /** The inputs (not checkboxes) of the last shown row labelled so that has any. */
    public List<WebElement> inputs(String label) {
        // The nearest enclosing row of each labelled text is checked. Later rows overwrite earlier
        // ones, so the last shown row with inputs wins. Null keeps the wait going.
        return waitUntil(x -> {
            List<WebElement> found = null;
            for (WebElement row : x.findElements(By.xpath("//*[normalize-space(text())='" + label + "']/ancestor::tr[1]"))) {
                List<WebElement> in = row.findElements(By.xpath(".//input[not(@type='checkbox')]"));
                if (row.isDisplayed() && !in.isEmpty()) {
                    found = in;
                }
            }
            return found;
        });
    }

    /** Types into the last input of the row labelled so. */
    public void type(String label, String text) {
        List<WebElement> in = inputs(label);
        type(in.get(in.size() - 1), text);
    }

    public void type(WebElement in, String text) {
        in.clear();
        in.sendKeys(text);
        in.sendKeys(Keys.TAB);
        pause();
    }

    /** Chooses an item of a (readonly) combobox with the arrow keys. */
    public void choose(WebElement combo, String label) {
        combo.click();
        // At most 50 presses, stopping once the shown value equals the label. If the label is
        // never reached, Enter confirms whichever item the arrows reached.
        for (int i = 0; i < 50 && !label.equals(combo.getAttribute("value")); i++) {
            combo.sendKeys(Keys.ARROW_DOWN);
            pause();
        }
        combo.sendKeys(Keys.ENTER);
        pause();
    }

    /** The combobox of the groupbox with this caption. */
    public WebElement groupboxCombo(String caption) {
        return last("//*[contains(@class,'z-groupbox')][.//*[contains(@class,'z-caption') and normalize-space(.)='"
                + caption + "']]//input[not(@type='checkbox')]");
    }

    /** Clicks the button of the groupbox with this caption. */
    public void groupboxButton(String caption, String label) {
        last("//*[contains(@class,'z-groupbox')][.//*[contains(@class,'z-caption') and normalize-space(.)='" + caption
                + "']]//*[(self::button or contains(@class,'z-button-cm')) and normalize-space(.)='" + label + "']").click();
    }

    /** Ticks or unticks the checkbox labelled so. */
    public void check(String label) {
        // Only the label's direct text is matched, and the checkbox must be the input just before
        // that label.
        last("//label[normalize-space(text())='" + label + "']/preceding-sibling::input[@type='checkbox']").click();
        pause();
    }

    /** The checkbox in the last shown grid or list row holding this text. */
    public WebElement rowCheckbox(String rowText) {
        // not(.//tr) keeps only innermost rows, so an outer layout row holding a nested grid does
        // not match.
        return last("//tr[.//*[normalize-space(text())='" + rowText + "']][not(.//tr)]//input[@type='checkbox']");
    }

    public WebElement listRow(String text) {
        return last("//tr[contains(@class,'z-list-item')][.//*[normalize-space(text())='" + text + "']]");
    }

    public boolean hasListRow(String text) {
        try {
            // Answers at once, without waiting.
            for (WebElement e : d.findElements(By.xpath("//tr[contains(@class,'z-list-item')][.//*[normalize-space(text())='" + text + "']]"))) {
                if (e.isDisplayed()) {
                    return true;
                }
            }
            return false;
        } catch (StaleElementReferenceException e) {
            // A list redrawn during the loop is read again, until one pass completes without a
            // stale element.
            return hasListRow(text);
        }
    }

    /** Clicks the list row (selects it). */
    public void clickRow(String text) {
        waitUntil(x -> {
            // The click is inside the wait, so a row that went stale between lookup and click is
            // looked up again.
            listRow(text).click();
            return true;
        });
        pause();
    }

    public void rowButton(String rowText, String label) {
        waitUntil(x -> {
            listRow(rowText).findElement(By.xpath(".//*[(self::button or contains(@class,'z-button-cm')) and normalize-space(.)='"
                    + label + "']")).click();
            return true;
        });
        pause();
    }

    public boolean shows(String text) {
        // innerText leaves out the text of elements that are not rendered, so hidden popups do not
        // count.
        return ((String) ((JavascriptExecutor) d).executeScript("return document.body.innerText")).contains(text);
    }

    public void waitShows(String text) {
        waitUntil(x -> shows(text));
    }

    public void waitGone(String text) {
        waitUntil(x -> !shows(text));
    }

    private WebElement last(String xpath) {
        return waitUntil(x -> {
            WebElement found = null;
            for (WebElement e : x.findElements(By.xpath(xpath))) {
                if (e.isDisplayed()) {
                    found = e;
                }
            }
            return found;
        });
    }

    /** Waits for the condition; elements replaced by a re-rendering meanwhile are looked up again. */
    public <T> T waitUntil(java.util.function.Function<WebDriver, T> condition) {
        // Returns once the condition gives a value other than null or false. Fails after 20 s.
        return new WebDriverWait(d, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class).until(condition);
    }

    private static void pause() {
        try {
            // Gives ZK time to apply each change before the next step.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
