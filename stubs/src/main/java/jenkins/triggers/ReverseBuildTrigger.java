// Stand-in for Jenkins core's jenkins.triggers.ReverseBuildTrigger ("Build after other projects are built"):
// a job naming its upstream jobs, which the dependency graph links to it.
package jenkins.triggers;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Result;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;

public class ReverseBuildTrigger extends Trigger<Job<?, ?>> {
    private final String upstreamProjects;
    private Result threshold = Result.SUCCESS;

    public ReverseBuildTrigger(String upstreamProjects) {
        this.upstreamProjects = upstreamProjects;
    }

    public String getUpstreamProjects() {
        return upstreamProjects;
    }

    public Result getThreshold() {
        return threshold;
    }

    @Extension
    public static final class DescriptorImpl extends TriggerDescriptor {
        public DescriptorImpl() {
            super(ReverseBuildTrigger.class);
        }

        @Override
        public boolean isApplicable(Item item) {
            return item instanceof AbstractProject;
        }
    }
}
