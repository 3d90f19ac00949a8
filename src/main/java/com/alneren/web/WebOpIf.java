/*
 * Defines a conditional container step. run evaluates the test expression as a boolean and
 * installs a branch iterator that runs the nested steps once when the result is true, or installs
 * null when it is false. Two conditionals are equivalent when their test text is equal.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpIf extends WebOpContainer {
    private static final long serialVersionUID = -5810941054078892735L;
    public static final String id = "if";

    /**
     * Expression text evaluated on each run; the same text is compared for equivalence.
     */
    public final String test;

    @DataBoundConstructor
    public WebOpIf(String test, List<?> ops, Boolean collapse, String label) {
        super(ops, collapse, label);
        this.test = test;
    }

    @Override
    public String getDescription() {
        return formatDescription("If %s:", test);
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        boolean test = context.evaluateAsBoolean(this.test);
        // A null iterator skips the branch, while Runnable::run runs it a single time.
        context.setBranchIterator(test ? Runnable::run : null);
    }

    @Override
    public boolean isEquivalent(WebOp other) {
        return ((other instanceof WebOpIf) && test.equals(((WebOpIf)other).test));
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Conditional branch"; }

        public List<Descriptor<WebOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            // Returns an empty list when no Jenkins instance is available.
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
