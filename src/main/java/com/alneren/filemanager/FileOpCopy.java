/*
 * Copy operation that only records a selection. It evaluates its names into a FileSelection and
 * stores it on the FileContext with the move flag off, so a later paste copies the files rather
 * than moving them. Names are held either as a List of plain names or as a string starting with
 * "=", which is kept whole for evaluation. The string setter and getter convert between the two
 * forms for the configuration form.
 */
package com.alneren.filemanager;

import com.alneren.ListUtils;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

// Stores selected files for upcoming copy operation
public class FileOpCopy extends FileOp {

    private static final long serialVersionUID = -3659699352342351028L;

    public static final String id = "copy";

    /**
     * Holds either a List of names or an expression string beginning with "="; run passes
     * whichever form is held straight to the context.
     */
    public Object names;

    @DataBoundConstructor
    public FileOpCopy(Object names, String label) {
        super(label);
        this.names = names;
    }

    @DataBoundSetter
    public void setNamesAsString(String namesAsString) {
        // A leading "=" keeps the whole text as one expression; any other text is split into a
        // list of names by ListUtils.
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
        return formatDescription("Copy files %s", getNamesAsString());
    }

    @Override
    public void run(FileContext context) throws IOException {
        FileSelection selection = context.evaluateAsFileSelection(this.names, true);
        context.setSelection(selection, false);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Copy files";
        }
    }

}
