/*
 * Browser step that submits the form containing an element located by an XPath expression.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpSubmit extends WebOp {
    private static final long serialVersionUID = -7448936718146950177L;
    public static final String id = "submit";

    public final String xpath;

    @DataBoundConstructor
    public WebOpSubmit(String xpath, String label) {
        super(label);
        this.xpath = xpath;
    }

    @Override public String getDescription() {
        return formatDescription("Submit %s", xpath);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        List<By> xpath = context.evaluateAsXPath(this.xpath);

        // Selenium's submit acts on the element's form, so the located element can be any element
        // inside the form.
        findElement(driver, xpath, e -> e.submit());
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Submit form";
        }
    }
}
