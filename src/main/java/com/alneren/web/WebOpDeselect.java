/*
 * Step that deselects one option, by its visible text, in a select element located by XPath. Both
 * the text and the XPath are evaluated against the context first.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Deselects an option in a multi-select list.
 */
@SuppressWarnings("serial")
public class WebOpDeselect extends WebOp {
	private static final long serialVersionUID = -654819054295474105L;
	public static final String id = "deselect";
	
	public final String text;
	public final String xpath;

	@DataBoundConstructor
    public WebOpDeselect(String text, String xpath, String label) {
		super(label);
		this.text = text;
		this.xpath = xpath;
    }

	@Override
	public String getDescription() {
		// Example: with text Red, xpath //select and no label, the description reads Deselect
		// "Red" in //select.
		return formatDescription("Deselect \"%s\" in %s", text, xpath);
	}
	
    @Override
    public void run(WebDriver driver, WebContext context) {
        String text = context.evaluateAsString(this.text);
    	List<By> xpath = context.evaluateAsXPath(this.xpath);
    	findSelect(driver, xpath, s -> {
    		// Selenium's Select deselects every option whose visible text matches exactly. It
    		// throws when the element is not a select or does not allow multiple selection.
    		s.deselectByVisibleText(text);
    	});
    }
    
    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Deselect option";
        }
    }
}
