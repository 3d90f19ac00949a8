/*
 * Operation that changes the working directory of the shared FileContext, so later steps resolve
 * their names against it. The path is evaluated as an expression each time the step runs, and the
 * result is handed to the context. The nested descriptor only supplies the name shown in the form.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;

// Similar to Unix "cd" command
public class FileOpChangeDirectory extends FileOp {

    private static final long serialVersionUID = 1364668370549194952L;

    public static final String id = "cd";

    public final String path;

    @DataBoundConstructor
    public FileOpChangeDirectory(String path, String label) {
        super(label);
        this.path = path;
    }

    @Override
    public String getDescription() {
        return formatDescription("Change directory to %s", path);
    }

    @Override
    public void run(FileContext context) throws Exception {
        context.setDirectory(context.evaluateAsString(path));
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Change directory";
        }
    }

}
