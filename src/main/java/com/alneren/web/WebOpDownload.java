/*
 * Defines a step that waits until the context's download tracker reports a new file, failing after
 * a timeout taken from an expression evaluated in the context. The wait polls in slices of at most
 * one second, so the tracker is checked again about once a second.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpDownload extends WebOp {
    private static final long serialVersionUID = -8297860741547164621L;
    public static final String id = "download";

    /**
     * Expression for the timeout in seconds, evaluated on each run rather than at construction.
     */
    public final String time;

    @DataBoundConstructor
    public WebOpDownload(String time, String label) {
        super(label);
        this.time = time;
    }

    @Override
    public String getDescription() {
        return formatDescription("Wait for download");
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        double timeInSeconds = context.evaluateAsNumber(time);
        // Seconds are rounded to whole milliseconds, e.g. 2.5 gives 2500. A zero or negative value
        // fails at once unless a new file is already detected.
        long timeInMilliseconds = Math.round(timeInSeconds * 1000);

        WebDownloads downloads = context.getDownloads();
        try {
            while (!downloads.newFileDetected()) {
                if (timeInMilliseconds <= 0) {
                    throw new RuntimeException("Download was not received");
                }

                // Wait in intervals of at most one second.
                long sleepTime = Math.min(timeInMilliseconds, 1000);
                Thread.sleep(sleepTime);

                timeInMilliseconds -= sleepTime;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Wait for download"; }
    }
}
