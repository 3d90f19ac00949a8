/*
 * Conditional container that holds a test expression and a list of child operations. Running it
 * evaluates the test through the context. It then sets the branch iterator to one that runs each
 * branch directly when the test is true, or to null when it is false. The children are exposed
 * through hasChildren and getChildren. Like the group operation, its descriptor lists every
 * registered FileOp type so that any of them can be nested.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;

// Apply other operations if condition is true
public class FileOpIf extends FileOp {

    private static final long serialVersionUID = 4723808059370335813L;

    public static final String id = "if";

    public final String test;

    public final List<FileOp> ops;

    public final Boolean collapse;

    @DataBoundConstructor
    public FileOpIf(String test, List<?> ops, Boolean collapse, String label) {
        super(label);
        this.test = test;
        this.ops = toFileOpList(ops);
        // Stores TRUE or null only, so false and absent collapse flags are treated alike.
        this.collapse = Boolean.TRUE.equals(collapse) ? true : null;
    }

    @Override
    public String getDescription() {
        return formatDescription("If %s:", test);
    }

    @Override
    public void run(FileContext context) throws Exception {
        // The test is evaluated each time the step runs, not when it is configured, so values set
        // by earlier steps can decide the branch.
        boolean test = context.evaluateAsBoolean(this.test);
        context.setBranchIterator(test ? Runnable::run : null);
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public List<FileOp> getChildren() {
        return this.ops;
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Conditional branch";
        }
        public List<Descriptor<FileOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            // Without a Jenkins instance there are no registered descriptors to offer, so an empty
            // list is returned instead.
            if (jenkins == null) {
                return Collections.emptyList();
            }
            return jenkins.getDescriptorList(FileOp.class);
        }
        public Class<?> getOpClass() {
            return FileOp.class;
        }
    }

}
