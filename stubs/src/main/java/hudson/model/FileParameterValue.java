// Stand-in for Jenkins core's hudson.model.FileParameterValue: an uploaded file, copied into the workspace
// at its location (the parameter's name) when the build starts.
package hudson.model;

import hudson.EnvVars;
import hudson.FilePath;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload2.core.FileItem;

public class FileParameterValue extends ParameterValue {
    private final transient FileItem<?> file;
    private final String originalFileName;
    private String location;

    public FileParameterValue(String name, FileItem<?> file) {
        this(name, file, file != null ? file.getName() : null);
    }

    public FileParameterValue(String name, FileItem<?> file, String originalFileName) {
        super(name);
        this.file = file;
        this.originalFileName = originalFileName == null ? null
                : originalFileName.substring(Math.max(originalFileName.lastIndexOf('/'), originalFileName.lastIndexOf('\\')) + 1);
        this.location = name;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public FileItem<?> getFile2() {
        return file;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void buildEnvironment(Run<?, ?> build, EnvVars env) {
        if (originalFileName != null) env.put(name, originalFileName);
    }

    /** Copies the uploaded file into the workspace. */
    public void copyToWorkspace(FilePath workspace) throws IOException, InterruptedException {
        if (file != null && originalFileName != null && !originalFileName.isEmpty()) {
            try (InputStream in = file.getInputStream()) {
                workspace.child(location).copyFrom(in);
            }
        }
    }
}
