/*
 * Operation that extracts every zip file in the context's stored selection into the current
 * directory on the current driver. The selection's driver reads each archive entry by entry, while
 * the context's driver writes the directories and file contents. The archive and the target can
 * therefore be on different servers. When the selection came from a cut, each archive is deleted
 * after extraction, and the selection is cleared at the end in either case.
 */
package com.alneren.filemanager;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.nio.file.Path;

import org.kohsuke.stapler.DataBoundConstructor;

// Unzips selected zip files to current directory
public class FileOpUnzip extends FileOp {

    private static final long serialVersionUID = 1281514747180596692L;

    public static final String id = "unzip";

    @DataBoundConstructor
    public FileOpUnzip(String label) {
        super(label);
    }

    @Override
    public String getDescription() {
        return formatDescription("Unzip selected files");
    }

    @Override
    public void run(FileContext context) throws Exception {
        FileSelection selection = context.getSelection();
        // Unzip must follow a copy or cut step; a missing or empty selection stops the run with an
        // error.
        if (selection == null || selection.isEmpty()) {
            throw new RuntimeException("No files have been selected");
        }
        boolean deleteSource = context.isSelectionForMove();
        FileDriver sourceDriver = selection.getDriver();
        FileDriver targetDriver = context.getDriver();
        // Normalized once so that the containment check on each entry compares normalized paths on
        // both sides.
        Path targetDirectory = context.getDirectoryPath().normalize();
        selection.forEach(sourcePath -> {
            sourceDriver.iterateZipEntries(sourcePath, (sourceZip, sourceEntry) -> {
                try {
                    // Entry names are resolved against the working directory and normalized. An
                    // entry such as ../x.txt therefore becomes a path outside the target directory
                    // and is rejected on the next line.
                    Path targetPath = context.resolve(sourceEntry.getName()).normalize();
                    if (!targetPath.startsWith(targetDirectory)) {
                        throw new IllegalArgumentException("Zip entry is outside of the target directory: " + sourceEntry.getName());
                    }
                    if (sourceEntry.isDirectory()) {
                        // Directory entries only create the directory; file entries are written by
                        // the target driver from the open archive.
                        targetDriver.createDirectory(targetPath);
                    }
                    else {
                        targetDriver.saveZipEntry(targetPath, sourceZip, sourceEntry);
                    }
                }
                catch (Exception ex) {
                    // Any failure, including the containment error above, is rethrown wrapped in a
                    // RuntimeException so it can leave the entry callback.
                    throw new RuntimeException(ex);
                }
            });
            // The source archive is deleted only after all of its entries have been extracted.
            if (deleteSource) {
                sourceDriver.deleteFile(sourcePath);
            }
        });
        // Clearing the selection means a second unzip needs a new copy or cut step first.
        context.setSelection(null, false);
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Unzip selection";
        }
        public ListBoxModel doFillConflictItems() {
            return FileConflict.getListModel();
        }
    }

}
