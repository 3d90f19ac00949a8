/*
 * Operation that copies selected files into build artifacts. It evaluates its names into a
 * FileSelection, then opens one artifact per path, named after the file's last path element. It
 * streams the file's bytes into that artifact, reading through the selection's driver. Names use
 * the same two forms as copy and cut: a List of plain names, or a string starting with "=" that is
 * kept whole for evaluation.
 */
package com.alneren.filemanager;

import com.alneren.ListUtils;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

// Saves selected files as build artifacts
public class FileOpSave extends FileOp {

    private static final long serialVersionUID = 1880570926308743960L;

    public static final String id = "save";

    public Object names;

    @DataBoundConstructor
    public FileOpSave(Object names, String label) {
        super(label);
        this.names = names;
    }

    @DataBoundSetter
    public void setNamesAsString(String namesAsString) {
        // A leading "=" keeps the text whole as one expression; other text is split into names by
        // ListUtils.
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
        return formatDescription("Save artifacts %s", getNamesAsString());
    }

    @Override
    public void run(FileContext context) throws Exception {
        FileSelection selection = context.evaluateAsFileSelection(this.names, true);
        selection.forEach(path -> {
            // When the context has no artifact store, every path is skipped and nothing is
            // written, and no error is raised.
            if (context.hasArtifacts()) {
                String name = String.valueOf(path.getFileName());
                // Try-with-resources closes both streams after each file, even if the copy throws.
                try (OutputStream target = context.createArtifact(name);
                    InputStream source = selection.getDriver().newInputStream(path))
                {
                    IOUtils.copy(source, target);
                }
            }
        });
    }

    @Extension
    public static class FileOpDescriptor extends Descriptor<FileOp> {
        @Override
        public String getDisplayName() {
            return "Save artifacts";
        }
    }

}
