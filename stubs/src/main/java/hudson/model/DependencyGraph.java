// Stand-in for Jenkins core's hudson.model.DependencyGraph: which jobs start which others when they complete,
// built from the builders' DependencyDeclarer and from ReverseBuildTrigger.
package hudson.model;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.triggers.ReverseBuildTrigger;

public class DependencyGraph {
    private final List<Dependency> dependencies = new ArrayList<>();

    public DependencyGraph() {
    }

    /** Builds the graph of all jobs. */
    public static DependencyGraph build(Jenkins jenkins) {
        DependencyGraph graph = new DependencyGraph();
        for (AbstractProject<?, ?> p : jenkins.getAllItems(AbstractProject.class)) {
            p.buildDependencyGraph(graph);
            ReverseBuildTrigger trigger = p.getTrigger(ReverseBuildTrigger.class);
            if (trigger != null && trigger.getUpstreamProjects() != null) {
                for (String name : trigger.getUpstreamProjects().split(",")) {
                    AbstractProject<?, ?> up = jenkins.getItemByFullName(name.trim(), AbstractProject.class);
                    if (up != null) {
                        graph.addDependency(new Dependency(up, p) {
                            @Override
                            public boolean shouldTriggerBuild(AbstractBuild build, TaskListener listener, List<Action> actions) {
                                return build.getResult() != null && build.getResult().isBetterOrEqualTo(trigger.getThreshold());
                            }
                        });
                    }
                }
            }
        }
        return graph;
    }

    public void addDependency(Dependency dep) {
        dependencies.add(dep);
    }

    public List<AbstractProject> getDownstream(AbstractProject p) {
        List<AbstractProject> list = new ArrayList<>();
        for (Dependency d : dependencies) {
            if (d.getUpstreamProject() == p && !list.contains(d.getDownstreamProject())) list.add(d.getDownstreamProject());
        }
        return list;
    }

    public List<AbstractProject> getUpstream(AbstractProject p) {
        List<AbstractProject> list = new ArrayList<>();
        for (Dependency d : dependencies) {
            if (d.getDownstreamProject() == p && !list.contains(d.getUpstreamProject())) list.add(d.getUpstreamProject());
        }
        return list;
    }

    /** Schedules the downstream jobs whose dependency says the completed build should start them. */
    public void triggerDownstream(AbstractBuild<?, ?> build) {
        for (Dependency d : dependencies) {
            if (d.getUpstreamProject() != build.getProject()) continue;
            List<Action> actions = new ArrayList<>();
            // TaskListener.NULL is passed, so anything a dependency logs is dropped, while
            // Jenkins' BuildTrigger passes the build's own listener.
            if (d.shouldTriggerBuild(build, TaskListener.NULL, actions)) {
                actions.add(new CauseAction(new Cause.UpstreamCause(build)));
                d.getDownstreamProject().scheduleBuild2(d.getDownstreamProject().getQuietPeriod(), actions.toArray(new Action[0]));
            }
        }
    }

    public static class Dependency {
        private final AbstractProject upstream;
        private final AbstractProject downstream;

        public Dependency(AbstractProject upstream, AbstractProject downstream) {
            this.upstream = upstream;
            this.downstream = downstream;
        }

        public AbstractProject getUpstreamProject() {
            return upstream;
        }

        public AbstractProject getDownstreamProject() {
            return downstream;
        }

        public boolean shouldTriggerBuild(AbstractBuild build, TaskListener listener, List<Action> actions) {
            return true;
        }
    }
}
