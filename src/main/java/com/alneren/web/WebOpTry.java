/*
 * Container step whose children run as a guarded branch. run does not execute the children itself;
 * it hands the context a branch iterator. That iterator runs a branch, clears the context's last
 * exception on success, and on failure records and logs the exception instead of stopping the
 * script. Only failures caused by an interrupt are rethrown, so cancellation still ends the
 * script.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpTry extends WebOpContainer {
    private static final long serialVersionUID = 5697277531363497686L;
    public static final String id = "try";

    @DataBoundConstructor
    public WebOpTry(List<?> ops, Boolean collapse, String label) {
        super(ops, collapse, label);
    }

    @Override public String getDescription() {
        return formatDescription("Try:");
    }

    @Override public void run(WebDriver driver, WebContext context) {
        // The context uses this iterator to run the child steps.
        context.setBranchIterator(getChildIterator(context));
    }

    @Override public Consumer<Runnable> getChildIterator(WebContext context) {
        return branch -> {
            try {
                branch.run();
                // A successful branch clears any exception recorded earlier.
                context.setLastException(null);
            } catch (RuntimeException e) {
                // If the root cause is an InterruptedException, the exception is rethrown
                // unchanged so that stopping the build is not swallowed.
                if (isInterruptedException(e))
                    throw e;
                context.setLastException(e);
                context.log(e);
            }
        };
    }

    /**
     * Any two try steps count as equivalent, whatever their children or label.
     */
    @Override public boolean isEquivalent(WebOp other) {
        return (other instanceof WebOpTry);
    }

    private static boolean isInterruptedException(Throwable e) {
        // Follows the cause chain to its end and stops at a cause that refers to itself, so a
        // self-referencing exception cannot cause an endless loop.
        while ((e.getCause() != null) && !e.getCause().equals(e))
            e = e.getCause();
        return (e instanceof InterruptedException);
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Try";
        }

        /**
         * Offers every registered step type as a possible child, and an empty list when no Jenkins
         * instance is available.
         */
        public List<Descriptor<WebOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null)
                return Collections.emptyList();
            else {
                return jenkins.getDescriptorList(WebOp.class);
            }
        }

        public Class<?> getOpClass() {
            return WebOp.class;
        }
    }
}
