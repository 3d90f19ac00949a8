/*
 * Browser step that evaluates an expression and stores the result in a named script variable.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpSetVariable extends WebOp {
    private static final long serialVersionUID = 2758149578526998198L;
    public static final String id = "setvariable";

    public final String var;
    public final String value;

    @DataBoundConstructor
    public WebOpSetVariable(String var, String value, String label) {
        super(label);
        this.var = var;
        this.value = value;
    }

    @Override public String getDescription() {
        return formatDescription("Set %s to \"%s\"", var, value);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // The three flags are passed as they stand, and the result may be any object, not only a
        // string, which is stored unchanged.
        Object value = context.evaluate(this.value, false, true, true);
        // The variable name itself is not evaluated and is used exactly as configured.
        context.setVariable(var, value);
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Set variable";
        }
    }
}
