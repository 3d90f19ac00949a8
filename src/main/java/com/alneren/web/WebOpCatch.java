/*
 * Container step that marks its child steps to run only when the context holds an exception left
 * by an earlier step. Its run method does no browser work. It only stores a branch iterator in the
 * context, which is a direct runner after a failure and null otherwise.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

/**
 * Performs a collection of operations if the previous block has thrown an exception.
 */
public class WebOpCatch extends WebOpContainer {
	private static final long serialVersionUID = -3998058601686853826L;
	public static final String id = "catch";
	
	@DataBoundConstructor
    public WebOpCatch(List<?> ops, Boolean collapse, String label) {
        super(ops, collapse, label);
	}

	@Override
	public String getDescription() {
		return formatDescription("Catch:");			
	}

	@Override
	public void run(WebDriver driver, WebContext context) {
		boolean tryFailed = context.getLastException() != null;
		// Example: after a failing block getLastException is non-null, so Runnable::run is stored;
		// if nothing failed, null is stored.
		context.setBranchIterator(tryFailed ? Runnable::run : null);
	}
	
	@Override
	public boolean isEquivalent(WebOp other) {
		// Any two catch steps count as equivalent, whatever their children or label, when a cached
		// driver is checked for reuse.
		return other instanceof WebOpCatch;
	}

	@Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Catch";
        }

		public List<Descriptor<WebOp>> getOpDescriptors() {
			// getInstanceOrNull returns null when no Jenkins instance is running, and an empty
			// list is returned in that case.
			Jenkins jenkins = Jenkins.getInstanceOrNull();
			if (jenkins == null) {
				return Collections.emptyList();
			}
			return jenkins.getDescriptorList(WebOp.class);
		}

		public Class<?> getOpClass() {
			return WebOp.class;
		}
    }
}
