/*
 * Defines a step that reads the current page title from the WebDriver and stores it in the context
 * under the configured variable name. It needs no element lookup and no expression evaluation.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpGetTitle extends WebOp {
    private static final long serialVersionUID = 3516960833299854990L;
    public static final String id = "gettitle";

    /**
     * Target variable name, used as given without evaluation.
     */
    public final String var;

    @DataBoundConstructor
    public WebOpGetTitle(String var, String label) {
        super(label);
        this.var = var;
    }

    @Override
    public String getDescription() {
        return formatDescription("Get title of page");
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        context.setVariable(var, driver.getTitle());
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Get title"; }
    }
}
