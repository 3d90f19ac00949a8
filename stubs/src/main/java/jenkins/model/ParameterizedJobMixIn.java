// Stand-in for Jenkins core's jenkins.model.ParameterizedJobMixIn: scheduling a job's build with actions
// (a parameterized job's default values when the actions hold none).
package jenkins.model;

import hudson.model.Action;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class ParameterizedJobMixIn<JobT extends Job<JobT, RunT> & ParameterizedJobMixIn.ParameterizedJob<JobT, RunT>, RunT extends Run<JobT, RunT>> {

    public static Queue.Item scheduleBuild2(Job<?, ?> job, int quietPeriod, Action... actions) {
        if (!(job instanceof ParameterizedJob) || !((ParameterizedJob<?, ?>) job).isBuildable()) return null;
        ParametersDefinitionProperty defs = job.getProperty(ParametersDefinitionProperty.class);
        if (defs != null && Arrays.stream(actions).noneMatch(a -> a instanceof ParametersAction)) {
            List<ParameterValue> values = new ArrayList<>();
            for (ParameterDefinition def : defs.getParameterDefinitions()) {
                ParameterValue v = def.getDefaultParameterValue();
                if (v != null) values.add(v);
            }
            actions = Arrays.copyOf(actions, actions.length + 1);
            actions[actions.length - 1] = new ParametersAction(values);
        }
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
