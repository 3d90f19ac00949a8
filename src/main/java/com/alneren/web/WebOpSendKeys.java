/*
 * Browser step that types evaluated text into an element located by an XPath expression.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpSendKeys extends WebOp {
    private static final long serialVersionUID = -778162094492441224L;
    public static final String id = "sendkeys";

    public final String keys;
    public final String xpath;

    @DataBoundConstructor
    public WebOpSendKeys(String keys, String xpath, String label) {
        super(label);
        this.keys = keys;
        this.xpath = xpath;
    }

    @Override public String getDescription() {
        return formatDescription("Enter \"%s\" in %s", keys, xpath);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // The keys expression is evaluated before typing, so variables are replaced by their
        // values and only the result is sent.
        String keys = context.evaluateAsString(this.keys);
        List<By> xpath = context.evaluateAsXPath(this.xpath);

        // The text is sent to the element found by the evaluated locators; sendKeys adds to any
        // existing content and does not clear the field first.
        findElement(driver, xpath, e -> e.sendKeys(keys));
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Enter text";
        }
    }
}
