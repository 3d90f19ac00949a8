/*
 * Defines a step that evaluates an XPath expression, finds the matching element through the base
 * class's findElement, and stores that element's visible text in the context under the configured
 * variable name.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpGetText extends WebOp {
    private static final long serialVersionUID = -2450822397980504780L;
    public static final String id = "gettext";

    /**
     * Variable name used as given; only xpath is evaluated through the context before use.
     */
    public final String var;
    public final String xpath;

    @DataBoundConstructor
    public WebOpGetText(String var, String xpath, String label) {
        super(label);
        this.var = var;
        this.xpath = xpath;
    }

    @Override
    public String getDescription() {
        return formatDescription("Get text from %s", xpath);
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        List<By> xpath = context.evaluateAsXPath(this.xpath);
        findElement(driver, xpath, e -> context.setVariable(var, e.getText()));
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Get text"; }
    }
}
