/*
 * Step that empties an editable field. The XPath text is resolved through the context into a chain
 * of locators. Every locator except the last selects a frame to enter, and the element found by
 * the last one is cleared.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Removes the value from an editable text field.
 */
@SuppressWarnings("serial")
public class WebOpClear extends WebOp {
	private static final long serialVersionUID = -1659007649032151966L;
	public static final String id = "clear"; 
	
	public final String xpath;
	
	@DataBoundConstructor
    public WebOpClear(String xpath, String label) {
		super(label);
		this.xpath = xpath;
    }

	@Override
	public String getDescription() {
		// Example: with a blank label and xpath //input[@id='q'], the description reads Clear
		// //input[@id='q'].
		return formatDescription("Clear %s", xpath);
	}
	
    @Override
    public void run(WebDriver driver, WebContext context) {
    	List<By> xpath = context.evaluateAsXPath(this.xpath);
    	findElement(driver, xpath, e -> e.clear());
    }
    
    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Clear form entry";
        }
    }
}
