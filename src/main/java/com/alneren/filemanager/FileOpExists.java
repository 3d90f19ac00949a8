/*
 * Operation that stores, in a named context variable, whether a file exists on the current driver.
 * The name expression is evaluated and resolved against the working directory before the driver is
 * asked. The result is written under var so that later steps can read it.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Sets a variable to whether the named file exists on the selected file server
public class FileOpExists extends FileOp {

    private static final long serialVersionUID = 8832728087082426736L;

    public static final String id = "exists";

    /**
     * Name of the context variable that receives the result; an existing value under the same name
     * is passed to setVariable again.
     */
    public final String var;

    public final String name;

    @DataBoundConstructor
    public FileOpExists(String var, String name, String label) {
        super(label);
        this.var = var;
        this.name = name;
    }

    @Override
    public String getDescription() {
        return formatDescription("Check if %s exists", name);
    }

    @Override
    public void run(FileContext context) throws Exception {
        Path path = context.resolve(context.evaluateAsString(name));
        // The driver's boolean result is passed directly, without being turned into text first.
        context.setVariable(var, context.getDriver().fileExists(path));
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Check file exists";
        }
    }

}
