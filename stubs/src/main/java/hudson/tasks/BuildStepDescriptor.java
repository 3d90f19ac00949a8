// Stand-in for Jenkins core's hudson.tasks.BuildStepDescriptor: the descriptor of a build step.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Describable;
import hudson.model.Descriptor;

public abstract class BuildStepDescriptor<T extends BuildStep & Describable<T>> extends Descriptor<T> {
    protected BuildStepDescriptor() {
    }

    protected BuildStepDescriptor(Class<? extends T> clazz) {
        super(clazz);
    }

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
