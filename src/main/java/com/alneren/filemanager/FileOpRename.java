/*
 * Rename or move operation on the current driver. Both names are evaluated as expressions,
 * resolved against the context's working directory, and passed to the driver's renameFile.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Similar to Unix "mv" command
public class FileOpRename extends FileOp {

    private static final long serialVersionUID = 1364668370549194952L;

    public static final String id = "rename";

    public final String oldName;

    public final String newName;

    @DataBoundConstructor
    public FileOpRename(String oldName, String newName, String label) {
        super(label);
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String getDescription() {
        return formatDescription("Rename %s to %s", oldName, newName);
    }

    @Override
    public void run(FileContext context) throws Exception {
        Path oldPath = context.resolve(context.evaluateAsString(oldName));
        // Both names are resolved through the same context, so the old and new paths use the same
        // working directory and the same driver.
        Path newPath = context.resolve(context.evaluateAsString(newName));
        context.getDriver().renameFile(oldPath, newPath);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Rename file";
        }
    }

}
