/*
 * Browser step that brings the driver to the window whose title matches a wildcard pattern. It
 * stays put when the current window already matches; otherwise it tries each other window in turn,
 * and if none matches it returns to the starting window and fails.
 */
package com.alneren.web;

import com.alneren.compiler.ValueFunctions;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.regex.Pattern;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpSwitch extends WebOp {
    private static final long serialVersionUID = -1346021343027699197L;
    public static final String id = "switchto";

    public final String window;

    @DataBoundConstructor
    public WebOpSwitch(String window, String label) {
        super(label);
        this.window = window;
    }

    @Override public String getDescription() {
        return formatDescription("Switch to \"%s\"", window);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        String window = context.evaluateAsString(this.window);
        // The evaluated text is turned into a wildcard pattern, and matches() below compares it
        // with the whole title.
        Pattern pattern = ValueFunctions.buildWildcardPattern(window);

        if (!pattern.matcher(driver.getTitle()).matches()) {
            String current = driver.getWindowHandle();
            try {
                // Each candidate has to be switched to before its title can be read, so a failed
                // search leaves the driver on the last window it tried.
                for (String handle : driver.getWindowHandles()) {
                    if (!handle.equals(current)) {
                        driver.switchTo().window(handle);
                        if (pattern.matcher(driver.getTitle()).matches())
                            return;
                    }
                }
                throw new RuntimeException("Window not found");
            } catch (Exception e) {
                // Switches back to the starting window on any failure, including "Window not
                // found", before rethrowing the exception.
                driver.switchTo().window(current);
                throw e;
            }
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Switch Windows";
        }
    }
}
