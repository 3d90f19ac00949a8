// Stand-in for Jenkins core's jenkins.model.ArtifactManager: stores a build's archived files.
package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;
import hudson.model.Run;

import java.io.IOException;
import java.util.Map;

import jenkins.util.VirtualFile;

public abstract class ArtifactManager {
    public abstract void onLoad(Run<?, ?> build);

    /** Copies workspace files into the archive; the keys are archive paths, the values workspace paths. */
    public abstract void archive(FilePath workspace, Launcher launcher, BuildListener listener, Map<String, String> artifacts)
            throws IOException, InterruptedException;

    public abstract boolean delete() throws IOException, InterruptedException;

    public abstract VirtualFile root();
}
