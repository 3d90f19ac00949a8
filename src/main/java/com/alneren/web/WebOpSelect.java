/*
 * Browser step that chooses an option by its visible text in a select element located by an XPath
 * expression.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpSelect extends WebOp {
    private static final long serialVersionUID = 6507595777873211841L;
    public static final String id = "select";

    public final String text;
    public final String xpath;

    @DataBoundConstructor
    public WebOpSelect(String text, String xpath, String label) {
        super(label);
        this.text = text;
        this.xpath = xpath;
    }

    @Override public String getDescription() {
        return formatDescription("Select \"%s\" in %s", text, xpath);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // Both the option text and the XPath are evaluated against the context first, so either
        // may contain variables.
        String text = context.evaluateAsString(this.text);
        List<By> xpath = context.evaluateAsXPath(this.xpath);

        // findSelect locates the element by the evaluated locators and applies the selection to
        // it; matching by visible text means the value attribute plays no part.
        findSelect(driver, xpath, s -> s.selectByVisibleText(text));
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Select option";
        }
    }
}
