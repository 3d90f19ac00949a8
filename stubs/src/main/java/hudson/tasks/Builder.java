// Stand-in for Jenkins core's hudson.tasks.Builder: a build step of a Project.
package hudson.tasks;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Describable;

import java.io.IOException;

public abstract class Builder implements BuildStep, Describable<Builder> {
    @Override
    public boolean prebuild(AbstractBuild<?, ?> build, BuildListener listener) {
        return true;
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws InterruptedException, IOException {
        // This succeeds without doing anything, even for a SimpleBuildStep, which Jenkins core
        // would run here.
        return true;
    }
}
