/*
 * Cut operation that only records a selection. Its names are evaluated into a FileSelection and
 * stored on the FileContext with the move flag set, so a later paste or unzip deletes the sources
 * after writing the targets. Names are kept as a List of plain names, or as a string starting with
 * "=" that is kept whole for evaluation. The string setter and getter convert between the two
 * forms.
 */
package com.alneren.filemanager;

import com.alneren.ListUtils;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

// Stores selected files for upcoming move operation
public class FileOpCut extends FileOp {

    private static final long serialVersionUID = -1264778761110404501L;

    public static final String id = "cut";

    public Object names;

    @DataBoundConstructor
    public FileOpCut(Object names, String label) {
        super(label);
        this.names = names;
    }

    @DataBoundSetter
    public void setNamesAsString(String namesAsString) {
        // A leading "=" marks an expression and keeps the string unsplit; other text becomes a
        // list of names through ListUtils.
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
        return formatDescription("Cut files %s", getNamesAsString());
    }

    @Override
    public void run(FileContext context) throws IOException {
        FileSelection selection = context.evaluateAsFileSelection(this.names, false);
        // The true flag is what paste and unzip later read through isSelectionForMove to decide
        // whether to delete the sources.
        context.setSelection(selection, true);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Cut files";
        }
    }

}
