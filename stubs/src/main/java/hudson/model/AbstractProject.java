// Stand-in for Jenkins core's hudson.model.AbstractProject: a job built through the queue, with triggers
// and a place in the dependency graph.
package hudson.model;

import hudson.FilePath;
import hudson.model.queue.QueueTaskFuture;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;
import hudson.util.DescribableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletException;

import jenkins.model.Jenkins;
import jenkins.util.TimeDuration;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import jenkins.model.ParameterizedJobMixIn;

public abstract class AbstractProject<P extends AbstractProject<P, R>, R extends AbstractBuild<P, R>> extends Job<P, R>
        implements BuildableItem, TopLevelItem, ParameterizedJobMixIn.ParameterizedJob<P, R> {

    protected volatile boolean disabled;
    private volatile Integer quietPeriod;
    private String assignedNode;
    protected DescribableList<Trigger<?>, TriggerDescriptor> triggers = new DescribableList<>();

    protected AbstractProject(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    @Override
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        super.onLoad(parent, name);
        if (triggers == null) triggers = new DescribableList<>();
    }

    /** Starts this job's triggers (at start-up, and after a configuration change), then asks them for their project actions. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void startTriggers(boolean newInstance) {
        for (Trigger t : triggers) t.start(this, newInstance);
        for (Trigger<?> t : triggers) t.getProjectActions();
    }

    public void stopTriggers() {
        for (Trigger<?> t : triggers) t.stop();
    }

    /** Creates the next build of this job, numbered and in its folder, not yet run. */
    protected abstract R newBuild() throws IOException;

    R createExecutable() throws IOException {
        R build = newBuild();
        build.number = assignBuildNumber();
        addBuild(build);
        return build;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    public void makeDisabled(boolean b) throws IOException {
        disabled = b;
        save();
    }

    @Override
    public boolean isBuildable() {
        return !disabled;
    }

    public boolean isParameterized() {
        return getProperty(ParametersDefinitionProperty.class) != null;
    }

    public int getQuietPeriod() {
        // Gives 0 when no quiet period is configured. Jenkins falls back to the global quiet
        // period instead.
        return quietPeriod != null ? quietPeriod : 0;
    }

    @Override
    public boolean isInQueue() {
        return Jenkins.get().getQueue().contains(this);
    }

    public Queue.Item getQueueItem() {
        return Jenkins.get().getQueue().getItem(this);
    }

    public FilePath getSomeWorkspace() {
        // Always returns the project's workspace folder, whether or not it exists. Jenkins returns
        // the workspace of a past build that still exists, or null.
        return new FilePath(Jenkins.get().getWorkspaceFor(this));
    }

    /** The label the job is restricted to (assignedNode in config.xml), or null. */
    public Label getAssignedLabel() {
        return Jenkins.get().getLabel(assignedNode);
    }

    //// triggers

    @Override
    public Map<TriggerDescriptor, Trigger<?>> getTriggers() {
        Map<TriggerDescriptor, Trigger<?>> map = new LinkedHashMap<>();
        for (Trigger<?> t : triggers) map.put(t.getDescriptor(), t);
        return map;
    }

    public <T extends Trigger> T getTrigger(Class<T> clazz) {
        for (Trigger<?> t : triggers) {
            if (clazz.isInstance(t)) return clazz.cast(t);
        }
        return null;
    }

    public DescribableList<Trigger<?>, TriggerDescriptor> getTriggersList() {
        return triggers;
    }

    //// scheduling

    public boolean scheduleBuild(int quietPeriod, Cause c) {
        return scheduleBuild2(quietPeriod, new CauseAction(c)) != null;
    }

    @SuppressWarnings("unchecked")
    public QueueTaskFuture<R> scheduleBuild2(int quietPeriod, Action... actions) {
        Queue.Item item = ParameterizedJobMixIn.scheduleBuild2(this, quietPeriod, actions);
        return item == null ? null : (QueueTaskFuture<R>) (QueueTaskFuture<?>) item.getFuture();
    }

    public QueueTaskFuture<R> scheduleBuild2(int quietPeriod, Cause c, Action... actions) {
        List<Action> list = new ArrayList<>(List.of(actions));
        list.add(new CauseAction(c));
        return scheduleBuild2(quietPeriod, list.toArray(new Action[0]));
    }

    /** Schedules a build from the web (a parameterized job with its default values). */
    public void doBuild(StaplerRequest2 req, StaplerResponse2 rsp, TimeDuration delay) throws IOException, ServletException {
        doBuildWithParameters(req, rsp, delay);
    }

    /** Schedules a build from the web, parameters taken from the request (files from its multipart parts). */
    public void doBuildWithParameters(StaplerRequest2 req, StaplerResponse2 rsp, TimeDuration delay) throws IOException, ServletException {
        checkPermission(BUILD);
        List<Action> actions = new ArrayList<>();
        actions.add(new CauseAction(new Cause.UserIdCause()));
        ParametersDefinitionProperty defs = getProperty(ParametersDefinitionProperty.class);
        if (defs != null) {
            List<ParameterValue> values = new ArrayList<>();
            for (ParameterDefinition def : defs.getParameterDefinitions()) {
                String value = req.getParameter(def.getName());
                ParameterValue v;
                if (def instanceof FileParameterDefinition) {
                    org.apache.commons.fileupload2.core.FileItem<?> file = req.getFileItem2(def.getName());
                    v = file != null ? new FileParameterValue(def.getName(), file) : null;
                } else if (value != null && def instanceof SimpleParameterDefinition) {
                    v = ((SimpleParameterDefinition) def).createValue(value);
                } else {
                    v = def.getDefaultParameterValue();
                }
                if (v != null) values.add(v);
            }
            actions.add(new ParametersAction(values));
        }
        int quiet = delay != null ? delay.getTimeInSeconds() : getQuietPeriod();
        Queue.Item item = ParameterizedJobMixIn.scheduleBuild2(this, quiet, actions.toArray(new Action[0]));
        if (item == null) {
            rsp.sendError(409, "The job is disabled");
            return;
        }
        rsp.setStatus(201);
        rsp.setHeader("Location", "queue/item/" + item.getId() + "/");
    }

    //// dependency graph

    public List<AbstractProject> getDownstreamProjects() {
        return Jenkins.get().getDependencyGraph().getDownstream(this);
    }

    public List<AbstractProject> getUpstreamProjects() {
        return Jenkins.get().getDependencyGraph().getUpstream(this);
    }

    /** Adds this project's dependencies, declared by its builders, to the graph. */
    protected void buildDependencyGraph(DependencyGraph graph) {
    }
}
