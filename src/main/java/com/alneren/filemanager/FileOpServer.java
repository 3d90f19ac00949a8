/*
 * Operation that switches which file server later steps act on. It hands its type and name to the
 * context, which sets the current driver. The descriptor fills the type drop-down from the list of
 * driver types that FileDriver provides.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import org.kohsuke.stapler.DataBoundConstructor;

// Selects which file server next file operations will be performed on
public class FileOpServer extends FileOp {

    private static final long serialVersionUID = 2582593015912703967L;

    public static final String id = "server";

    public final String type;

    public final String name;

    @DataBoundConstructor
    public FileOpServer(String type, String name, String label) {
        super(label);
        this.type = type;
        this.name = name;
    }

    @Override
    public String getDescription() {
        return formatDescription("Connect to %s", name);
    }

    @Override
    public void run(FileContext context) throws Exception {
        // Later steps reach the new driver through context.getDriver(). A selection made earlier
        // keeps its own driver, so paste and unzip can work across two servers.
        context.setDriver(this.type, this.name);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Select file server";
        }
        public ListBoxModel doFillTypeItems() {
            return FileDriver.getTypeListModel();
        }
    }

}
