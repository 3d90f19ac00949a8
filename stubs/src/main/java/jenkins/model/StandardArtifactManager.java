// Stand-in for Jenkins core's jenkins.model.StandardArtifactManager: artifacts in the build folder's archive/.
package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;
import hudson.model.Run;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jenkins.util.VirtualFile;

import org.apache.commons.io.FileUtils;

public class StandardArtifactManager extends ArtifactManager {
    private transient Run<?, ?> build;

    public StandardArtifactManager(Run<?, ?> build) {
        this.build = build;
    }

    @Override
    public void onLoad(Run<?, ?> build) {
        this.build = build;
    }

    private File getArtifactsDir() {
        return new File(build.getRootDir(), "archive");
    }

    @Override
    public void archive(FilePath workspace, Launcher launcher, BuildListener listener, Map<String, String> artifacts)
            throws IOException, InterruptedException {
        FilePath dir = new FilePath(getArtifactsDir());
        for (Map.Entry<String, String> e : artifacts.entrySet()) {
            workspace.child(e.getValue()).copyTo(dir.child(e.getKey()));
        }
    }

    @Override
    public boolean delete() throws IOException {
        File dir = getArtifactsDir();
        if (!dir.exists()) return false;
        FileUtils.deleteDirectory(dir);
        return true;
    }

    @Override
    public VirtualFile root() {
        return VirtualFile.forFile(getArtifactsDir());
    }
}
