/*
 * Writes each referenced sheet to its own file in a directory of a configured filesystem resource.
 * open() prepares the lazy path supplier and the content collectors. close() records report
 * properties, refuses a resource that is not read-write, then writes each collector to its file.
 * It either truncates the file or, when append is set and the file already has data, appends to
 * it.
 */
package com.alneren.output;

import com.alneren.Configuration;
import com.alneren.JUnitReport;
import com.alneren.ListUtils;
import com.alneren.TableProgress;
import com.alneren.resources.FileSystemResource;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OutputFile extends Output {
    public static final String id = "file";

    /**
     * Both sets include CREATE, so a missing file is created in either mode.
     */
    private static final StandardOpenOption[] APPEND =   { StandardOpenOption.CREATE, StandardOpenOption.APPEND };
    private static final StandardOpenOption[] TRUNCATE = { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING };

    public String location;
    public String path;
    public boolean append;
    public List<Object> refs;

    @DataBoundConstructor
    public OutputFile(String location, String path, Boolean append, List<Object> refs, Boolean disabled) {
        super(disabled);
        this.location = location;
        this.path = path;
        // A null or false value from the form both mean no appending.
        this.append = Boolean.TRUE.equals(append);
        this.refs = refs;
    }

    @DataBoundSetter
    public void setRefsAsString(String refsAsString) {
        this.refs = ListUtils.stringToList(refsAsString, false);
    }

    public String getRefsAsString() {
        return ListUtils.stringFromList(refs);
    }

    @Override
    public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
        Supplier<String> pathSupplier = evaluate("file path", path, dependencies, variables, false);
        List<OutputCollector> contentList = OutputCollector.create(dependencies, refs, progressStep);

        return new AutoCloseable() {
            @Override
            @SuppressWarnings("PMD.CyclomaticComplexity")
            public void close() throws Exception {
                try (Closeable timer = report.measureTimeElapsed()) {
                    String path = pathSupplier.get();

                    report.setProperty("Location", location);
                    report.setProperty("Path", path);
                    report.setProperty("Sheets", ListUtils.stringFromList(refs));

                    FileSystemResource fileSystem = Resource.get(location, FileSystemResource.class);
                    // The access check comes before any file is touched, so a read-only location
                    // writes nothing at all.
                    if (fileSystem.getAccess() != Resource.Access.READWRITE) {
                        throw new SecurityException(location + " is read-only");
                    }

                    Path outputPath = fileSystem.resolveDirectoryPath(path);
                    // Each file is handled on its own. A failure is reported as an error and the
                    // loop goes on with the next content.
                    contentList.forEach(content -> {
                        try {
                            if (append) {
                                // The append check runs before the stream is opened, so content
                                // that cannot append fails without creating or truncating its
                                // file.
                                content.checkIfAppendIsSupported();
                            }
                            Path filePath = outputPath.resolve(content.getFilename());
                            // Appending only happens when the file already holds bytes. A missing
                            // or zero-length file is opened with TRUNCATE, and writeTo() receives
                            // false, as it would for a new file.
                            boolean fileAppend = append && fileSystem.getFileSize(filePath) > 0;
                            try (OutputStream fileStream = fileSystem.newOutputStream(filePath, fileAppend ? APPEND : TRUNCATE)) {
                                content.writeTo(fileStream, fileAppend);
                            }
                        } catch (Exception e) {
                            report.reportError(e);
                        }
                    });
                }
            }
        };
    }

    @Extension
    public static class OutputDescriptor extends Descriptor<Output> {
        @Override
        public String getDisplayName() {
            return "Save to Filesystem";
        }

        public ListBoxModel doFillLocationItems() {
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames(FileSystemResource.class).forEach(items::add);
            return items;
        }
    }
}
