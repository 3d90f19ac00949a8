/*
 * Defines a container step that holds nested steps and runs them once, unconditionally. Its run
 * only installs a branch iterator that invokes the branch directly, so the context, not this
 * class, executes the children. The descriptor exposes every registered WebOp descriptor along
 * with the WebOp class.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpGroup extends WebOpContainer {
    private static final long serialVersionUID = -2526847649497246248L;
    public static final String id = "group";

    @DataBoundConstructor
    public WebOpGroup(List<?> ops, Boolean collapse, String label) {
        super(ops, collapse, label);
    }

    @Override
    public String getDescription() {
        return formatDescription("Group:");
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        // Runnable::run runs the branch exactly once, whereas WebOpIf passes null to skip it.
        context.setBranchIterator(Runnable::run);
    }

    @Override
    public boolean isEquivalent(WebOp other) {
        // Any two groups are equivalent, because a group has no parameters to compare.
        return (other instanceof WebOpGroup);
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Group"; }

        public List<Descriptor<WebOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            // With no running Jenkins instance there are no descriptors, so an empty list is
            // returned.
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
