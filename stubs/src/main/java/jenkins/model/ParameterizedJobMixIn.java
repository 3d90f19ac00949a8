// Stand-in for Jenkins core's jenkins.model.ParameterizedJobMixIn: scheduling a job's build with actions.
package jenkins.model;

import hudson.model.Action;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;

import java.util.Map;

public abstract class ParameterizedJobMixIn<JobT extends Job<JobT, RunT> & ParameterizedJobMixIn.ParameterizedJob<JobT, RunT>, RunT extends Run<JobT, RunT>> {

    public static Queue.Item scheduleBuild2(Job<?, ?> job, int quietPeriod, Action... actions) {
        if (!(job instanceof ParameterizedJob) || !((ParameterizedJob<?, ?>) job).isBuildable()) return null;
        return Jenkins.get().getQueue().schedule2((Queue.Task) job, quietPeriod, actions);
    }

    public interface ParameterizedJob<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Queue.Task {
        Map<TriggerDescriptor, Trigger<?>> getTriggers();

        boolean isDisabled();

        boolean isBuildable();

        String getName();

        String getFullName();

        String getFullDisplayName();
    }
}
