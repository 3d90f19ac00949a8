/*
 * Delete operation that evaluates its names into a FileSelection and removes each selected path.
 * Deletion goes through the driver carried by the selection itself, which can differ from the
 * context's current driver. Names are held as a List of plain names or as a "=" expression string,
 * and the string setter and getter convert between these forms.
 */
package com.alneren.filemanager;

import com.alneren.ListUtils;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

// Delete files like Unix "rm" command
public class FileOpDelete extends FileOp {

    private static final long serialVersionUID = -1719097130448151847L;

    public static final String id = "delete";

    public Object names;

    @DataBoundConstructor
    public FileOpDelete(Object names, String label) {
        super(label);
        this.names = names;
    }

    @DataBoundSetter
    public void setNamesAsString(String namesAsString) {
        if (namesAsString.startsWith("=")) {
            this.names = namesAsString;
        }
        else {
            this.names = ListUtils.stringToList(namesAsString, false);
        }
    }

    public String getNamesAsString() {
        if (names instanceof List) {
            return ListUtils.stringFromList((List)names);
        }
        return names.toString();
    }

    @Override
    public String getDescription() {
        return formatDescription("Delete %s", getNamesAsString());
    }

    @Override
    public void run(FileContext context) throws Exception {
        FileSelection selection = context.evaluateAsFileSelection(this.names, false);
        // Using the selection's driver rather than context.getDriver() deletes each file on the
        // server it was selected from.
        selection.forEach(path -> selection.getDriver().deleteFile(path));
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Delete files";
        }
    }

}
