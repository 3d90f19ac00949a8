/*
 * Operation that creates one directory on the context's current driver. The name is evaluated at
 * run time, resolved against the context's working directory, and the resulting path is passed to
 * the driver.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Create new directory
public class FileOpCreateDirectory extends FileOp {

    private static final long serialVersionUID = -4308270258362321830L;

    public static final String id = "mkdir";

    public final String name;

    @DataBoundConstructor
    public FileOpCreateDirectory(String name, String label) {
        super(label);
        this.name = name;
    }

    @Override
    public String getDescription() {
        return formatDescription("Create directory %s", name);
    }

    @Override
    public void run(FileContext context) throws Exception {
        // Resolving through the context makes a relative name land in the directory set by the
        // latest change-directory step.
        Path path = context.resolve(context.evaluateAsString(name));
        context.getDriver().createDirectory(path);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Create directory";
        }
    }

}
