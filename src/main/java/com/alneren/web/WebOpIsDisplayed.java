/*
 * Defines a step that evaluates an XPath, finds the element through findElement, and stores
 * whether that element is displayed as a boolean variable in the context.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpIsDisplayed extends WebOp {
    private static final long serialVersionUID = -2575702298391707951L;
    public static final String id = "isdisplayed";

    /**
     * Variable name used as given; only xpath is evaluated through the context.
     */
    public final String var;
    public final String xpath;

    @DataBoundConstructor
    public WebOpIsDisplayed(String var, String xpath, String label) {
        super(label);
        this.var = var;
        this.xpath = xpath;
    }

    @Override
    public String getDescription() {
        return formatDescription("Check if %s is displayed", xpath);
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        List<By> xpath = context.evaluateAsXPath(this.xpath);
        // Stores a boolean value rather than text, unlike the steps that read text.
        findElement(driver, xpath, e -> context.setVariable(var, e.isDisplayed()));
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Is element displayed"; }
    }
}
