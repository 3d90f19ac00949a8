/*
 * Paste operation that completes a copy or cut. It takes the selection stored on the FileContext
 * and writes those files into the current directory on the current driver, then clears the
 * selection. Whether the sources are deleted comes from the move flag set by the earlier cut or
 * copy step. The conflict setting is parsed into a FileConflict and passed to the driver along
 * with the selection.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Pastes selected files into current directory
public class FileOpPaste extends FileOp {

    private static final long serialVersionUID = 7778817103954588970L;

    public static final String id = "paste";

    public final String conflict;

    @DataBoundConstructor
    public FileOpPaste(String conflict, String label) {
        super(label);
        this.conflict = conflict;
    }

    @Override
    public String getDescription() {
        return formatDescription("Paste selected files");
    }

    @Override
    public void run(FileContext context) throws Exception {
        FileSelection selection = context.getSelection();
        // A paste must follow a copy or cut step; a missing or empty selection stops the run with
        // an error.
        if (selection == null || selection.isEmpty()) {
            throw new RuntimeException("No files have been selected");
        }
        // Rejects pasting back into the same directory the files were selected from.
        if (selection.inCurrentDirectory(context)) {
            throw new RuntimeException("Paste destination cannot be the same as the source");
        }
        boolean deleteSource = context.isSelectionForMove();
        FileConflict conflictAction = FileConflict.fromString(this.conflict);
        FileDriver targetDriver = context.getDriver();
        Path targetDirectory = context.getDirectoryPath();
        targetDriver.pasteFiles(targetDirectory, selection, conflictAction, deleteSource);
        // Clearing the selection means a second paste without a new copy or cut fails with the
        // no-selection error.
        context.setSelection(null, false);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Paste files";
        }
        public ListBoxModel doFillConflictItems() {
            return FileConflict.getListModel();
        }
    }

}
