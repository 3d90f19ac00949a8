/*
 * Browser step that types evaluated text into the open alert, prompt or confirm dialog and then
 * accepts it.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.Alert;
import org.openqa.selenium.WebDriver;

public class WebOpSendAlertKeys extends WebOp {
    private static final long serialVersionUID = 8119545366692680209L;
    public static final String id = "sendalertkeys";

    public final String keys;

    @DataBoundConstructor
    public WebOpSendAlertKeys(String keys, String label) {
        super(label);
        this.keys = keys;
    }

    @Override public String getDescription() {
        return formatDescription("Enter \"%s\" in alert", keys);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        String keys = context.evaluateAsString(this.keys);
        // Selenium throws if no alert is open at this point, and the step fails with that
        // exception.
        Alert alert = driver.switchTo().alert();
        alert.sendKeys(keys);
        // The dialog is always accepted after typing; the step has no way to dismiss it.
        alert.accept();
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Enter alert text";
        }
    }
}
