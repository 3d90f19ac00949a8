/*
 * Step that clicks an element found through the context's XPath evaluation. If the browser reports
 * that another element intercepted the click, it falls back to a script-driven click.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.WebDriver;

/**
 * Clicks on a web element.
 */
public class WebOpClick extends WebOp {
	private static final long serialVersionUID = 1560120572955981439L;
	public static final String id = "click";

	public final String xpath;
	
	@DataBoundConstructor
    public WebOpClick(String xpath, String label) {
		super(label);
		this.xpath = xpath;
    }

	@Override
	public String getDescription() {
		return formatDescription("Click on %s", xpath);
	}
	
    @Override
    public void run(WebDriver driver, WebContext context) {
    	List<By> xpath = context.evaluateAsXPath(this.xpath);
    	// findElement switches back to the original window in its finally block, so frame focus is
    	// restored even when the click throws.
    	findElement(driver, xpath, e -> {
    		try {
				e.click();
			} catch (ElementClickInterceptedException ex) {
				// a safe option to click on an element that does not respond to the
				// standard Selenium click operation
				boolean isClickHandled = WebInstance.executeScript(driver, WebScripts.MOUSE_CLICK, Boolean.class, e);
				// When the script reports the click was not handled, the original interception
				// exception is thrown again so the step still fails.
				if (!isClickHandled) {
					throw ex;
				}
			}
    	});
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Click element";
        }
    }
}
