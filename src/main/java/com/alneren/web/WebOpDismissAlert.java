/*
 * Defines a step that dismisses the browser's open JavaScript alert through the WebDriver. It is
 * registered with Jenkins through its nested descriptor, and it neither reads nor writes context
 * state.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpDismissAlert extends WebOp {
    private static final long serialVersionUID = 6113870924216933532L;
    public static final String id = "dismissalert";

    @DataBoundConstructor
    public WebOpDismissAlert(String label) {
        super(label);
    }

    @Override
    public String getDescription() {
        return formatDescription("Dismiss alert");
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        // Selenium throws when no alert is open, so this step must follow whatever opened the
        // dialog.
        driver.switchTo().alert().dismiss();
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Dismiss alert"; }
    }
}
