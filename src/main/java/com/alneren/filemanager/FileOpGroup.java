/*
 * Container operation that holds a list of child operations and always lets them run. Running it
 * does no file work itself; it only sets the context's branch iterator to one that invokes each
 * branch directly. The nested list is exposed through hasChildren and getChildren. The descriptor
 * offers every registered FileOp descriptor, so the form can nest any operation type inside a
 * group.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;

// Group other operations together for collapsing and iteration
public class FileOpGroup extends FileOp {

    private static final long serialVersionUID = -6812685335454860943L;

    public static final String id = "group";

    public final List<FileOp> ops;

    public final Boolean collapse;

    @DataBoundConstructor
    public FileOpGroup(List<?> ops, Boolean collapse, String label) {
        super(label);
        this.ops = toFileOpList(ops);
        // Stores TRUE or null and never FALSE, so an unchecked box and a missing value end up the
        // same.
        this.collapse = Boolean.TRUE.equals(collapse) ? true : null;
    }

    @Override
    public String getDescription() {
        return formatDescription("Group:");
    }

    @Override
    public void run(FileContext context) throws Exception {
        context.setBranchIterator(Runnable::run);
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
            return "Group";
        }
        public List<Descriptor<FileOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            // getInstanceOrNull returns null when no Jenkins instance is running; returning an
            // empty list keeps the form from failing in that case.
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
