/*
 * Step that accepts the browser alert that is currently open by switching the driver's focus to
 * it, with a description that is either the custom label, when one is set, or the fixed text.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

/**
 * Accepts an alert that is shown in the current window.
 */
public class WebOpAcceptAlert extends WebOp {
	private static final long serialVersionUID = -8362536226487443022L;
	public static final String id = "acceptalert";

	@DataBoundConstructor
	public WebOpAcceptAlert(String label) {
		super(label);
	}

	@Override
	public String getDescription() {
		return formatDescription("Accept alert");
	}

	@Override
	public void run(WebDriver driver, WebContext context) {
		// Selenium's switchTo().alert() throws when no alert is open, so this step fails instead
		// of doing nothing.
		driver.switchTo().alert().accept();
	}
	
	@Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Accept alert";
        }
    }
}
