/*
 * Browser step that waits up to ten seconds for an element located by an XPath expression to
 * become findable.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.time.Duration;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebOpWait extends WebOp {
    private static final long serialVersionUID = 473158084240566826L;
    public static final String id = "wait";

    public final String xpath;

    @DataBoundConstructor
    public WebOpWait(String xpath, String label) {
        super(label);
        this.xpath = xpath;
    }

    @Override public String getDescription() {
        return formatDescription("Wait for %s", xpath);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // The XPath is evaluated once, before waiting starts, so every attempt looks for the same
        // locators.
        List<By> xpath = context.evaluateAsXPath(this.xpath);

        // The wait gives up after ten seconds, a fixed limit that is not configurable.
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
        wait.until(new ExpectedCondition<Boolean>() {
            @Override public Boolean apply(WebDriver webDriver) {
                // The condition holds as soon as findElement returns without throwing, and the
                // callback does nothing with the element it finds.
                findElement(driver, xpath, e -> {});
                return true;
            }
        });
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Wait for element";
        }
    }
}
