/*
 * Operation that removes one directory on the context's current driver. The name expression is
 * evaluated, resolved against the working directory, and the resulting path is handed to the
 * driver's deleteDirectory.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Delete directory like Unix "rmdir" command
public class FileOpDeleteDirectory extends FileOp {

    private static final long serialVersionUID = 1887897126443528345L;

    public static final String id = "rmdir";

    public final String name;

    @DataBoundConstructor
    public FileOpDeleteDirectory(String name, String label) {
        super(label);
        this.name = name;
    }

    @Override
    public String getDescription() {
        return formatDescription("Delete directory %s", name);
    }

    @Override
    public void run(FileContext context) throws Exception {
        // Uses context.getDriver(), so the directory is removed on whichever server the latest
        // server-selection step chose.
        Path path = context.resolve(context.evaluateAsString(name));
        context.getDriver().deleteDirectory(path);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Delete directory";
        }
    }

}
