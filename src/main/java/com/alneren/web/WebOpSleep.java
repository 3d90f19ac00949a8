/*
 * Browser step that pauses the script for an evaluated number of seconds.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpSleep extends WebOp {
    private static final long serialVersionUID = 1502819008459990209L;
    public static final String id = "sleep";

    public final String time;

    @DataBoundConstructor
    public WebOpSleep(String time, String label) {
        super(label);
        this.time = time;
    }

    @Override public String getDescription() {
        return formatDescription("Wait for %s seconds", time);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        double timeInSeconds = context.evaluateAsNumber(time);
        // Seconds are converted to whole milliseconds by rounding: 1.5 becomes 1500 and 0.0004
        // becomes 0. A negative result makes Thread.sleep throw IllegalArgumentException.
        long timeInMilliseconds = Math.round(timeInSeconds * 1000);
        try {
            Thread.sleep(timeInMilliseconds);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Wait for some time";
        }
    }
}
