/*
 * Browser step that saves a PNG screenshot of the current page as a build artifact named from an
 * evaluated expression.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class WebOpScreenshot extends WebOp {
    private static final long serialVersionUID = 5322191840530553581L;
    public static final String id = "screenshot";

    public final String name;

    @DataBoundConstructor
    public WebOpScreenshot(String name, String label) {
        super(label);
        this.name = name;
    }

    @Override public String getDescription() {
        return formatDescription("Take screenshot");
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // When the context has no artifacts or the driver cannot take screenshots, the step does
        // nothing and raises no error.
        if (context.hasArtifacts() && driver instanceof TakesScreenshot) {
            byte[] screenshot = ((TakesScreenshot)driver).getScreenshotAs(OutputType.BYTES);

            // The extension is always appended, so the expression "login" produces "login.png".
            String name = context.evaluateAsString(this.name) + ".png";

            try (OutputStream stream = context.createArtifact(name)) {
                IOUtils.write(screenshot, stream);
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Take screenshot";
        }
    }
}
