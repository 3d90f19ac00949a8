/*
 * Defines a step that reads the text of the browser's open alert and stores it in the context
 * under the configured variable name. It does not dismiss the alert.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpGetAlertText extends WebOp {
    private static final long serialVersionUID = -104044826018835456L;
    public static final String id = "getalerttext";

    /**
     * Variable name stored as given; it is not evaluated through the context.
     */
    public final String var;

    @DataBoundConstructor
    public WebOpGetAlertText(String var, String label) {
        super(label);
        this.var = var;
    }

    @Override
    public String getDescription() {
        return formatDescription("Get text from alert");
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        context.setVariable(var, driver.switchTo().alert().getText());
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Get alert text"; }
    }
}
