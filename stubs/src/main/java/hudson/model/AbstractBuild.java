// Stand-in for Jenkins core's hudson.model.AbstractBuild: the build of an AbstractProject, run in Jenkins'
// order on an executor thread: RunListener.onStarted, setUpEnvironment, every builder's prebuild then perform,
// the job properties' perform, the environments' tearDown, onCompleted, downstream triggers, onFinalized.
package hudson.model;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.listeners.RunListener;
import hudson.tasks.BuildStep;
import hudson.tasks.Builder;
import hudson.util.StreamTaskListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

public abstract class AbstractBuild<P extends AbstractProject<P, R>, R extends AbstractBuild<P, R>> extends Run<P, R> {
    private String workspace;
    String builtOn;
    protected transient List<Environment> buildEnvironments;

    protected AbstractBuild(P job) throws IOException {
        super(job);
    }

    public P getProject() {
        return getParent();
    }

    public FilePath getWorkspace() {
        return workspace == null ? null : new FilePath(new File(workspace));
    }

    public Node getBuiltOn() {
        // Always returns Jenkins itself, whatever builtOn holds. Jenkins core looks up the node
        // named by builtOn and returns it, which may be an agent or null.
        return Jenkins.get();
    }

    /** The name of the node the build ran on ("" for the built-in node). */
    public String getBuiltOnStr() {
        return builtOn != null ? builtOn : "";
    }

    /** The build parameters as variables (file and password parameters left out, as in Jenkins). */
    public Map<String, String> getBuildVariables() {
        Map<String, String> vars = new HashMap<>();
        for (ParameterValue p : getParameterValues(ParameterValue.class)) {
            String value = p.createVariableResolver(this);
            if (value != null) vars.put(p.getName(), value);
        }
        return vars;
    }

    @Override
    public EnvVars getEnvironment(TaskListener listener) throws IOException, InterruptedException {
        EnvVars env = super.getEnvironment(listener);
        FilePath ws = getWorkspace();
        if (ws != null) env.put("WORKSPACE", ws.getRemote());
        if (buildEnvironments != null) {
            for (Environment e : buildEnvironments) e.buildEnvVars(env);
        }
        return env;
    }

    /** Runs this build on the current thread, writing its log to the build folder. */
    void execute() {
        markStarted(Thread.currentThread());
        try {
            Files.createDirectories(getRootDir().toPath());
            save();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (StreamTaskListener listener = new StreamTaskListener(Files.newOutputStream(getLogFile().toPath()))) {
            RunListener.fireStarted(this, listener);
            for (Cause c : getCauses()) listener.getLogger().println(c.getShortDescription());
            Launcher launcher = new Launcher.LocalLauncher(listener);
            try {
                // Every build of the project gets the same folder, with no lock. Jenkins instead
                // leases the workspace through WorkspaceList, so a concurrent build may get a
                // suffixed folder such as @2.
                FilePath ws = new FilePath(Jenkins.get().getWorkspaceFor(getProject()));
                ws.mkdirs();
                workspace = ws.getRemote();
                for (FileParameterValue p : getParameterValues(FileParameterValue.class)) p.copyToWorkspace(ws);
                buildEnvironments = new ArrayList<>();
                for (RunListener<Run<?, ?>> l : RunListener.all()) {
                    if (!l.targetType.isInstance(this)) continue;
                    Environment e = l.setUpEnvironment(this, launcher, listener);
                    if (e != null) buildEnvironments.add(e);
                }
                // Unlike a real Jenkins build, no SCM checkout, build wrapper or publisher runs
                // here. Only builders and job properties perform.
                List<Builder> builders = getProject() instanceof Project ? ((Project<?, ?>) getProject()).getBuilders() : List.of();
                if (!performAll(builders, launcher, listener)
                        || !performAll(new ArrayList<BuildStep>(getProject().getAllProperties()), launcher, listener)) {
                    setResult(Result.FAILURE);
                }
                for (Environment e : buildEnvironments) {
                    if (!e.tearDown(this, listener)) setResult(Result.FAILURE);
                }
            } catch (AbortException e) {
                if (e.getMessage() != null) listener.error(e.getMessage());
                setResult(Result.FAILURE);
            } catch (InterruptedException e) {
                listener.getLogger().println("Aborted");
                setResult(Result.ABORTED);
            } catch (Throwable e) {
                e.printStackTrace(listener.error("Build step failed with exception"));
                setResult(Result.FAILURE);
            }
            markCompleted();
            listener.getLogger().println("Finished: " + getResult());
            RunListener.fireCompleted(this, listener);
            save();
        } catch (IOException e) {
            setResult(Result.FAILURE);
            markCompleted();
        }
        Jenkins.get().getDependencyGraph().triggerDownstream(this);
        RunListener.fireFinalized(this);
    }

    private <T extends ParameterValue> List<T> getParameterValues(Class<T> type) {
        List<T> list = new ArrayList<>();
        ParametersAction parameters = getAction(ParametersAction.class);
        if (parameters != null) {
            for (ParameterValue p : parameters) {
                if (type.isInstance(p)) list.add(type.cast(p));
            }
        }
        return list;
    }

    /** Runs every step's prebuild, then every step's perform, stopping at the first that fails. */
    private boolean performAll(List<? extends BuildStep> steps, Launcher launcher, BuildListener listener)
            throws IOException, InterruptedException {
        for (BuildStep s : steps) {
            if (!s.prebuild(this, listener)) return false;
        }
        for (BuildStep s : steps) {
            if (!s.perform(this, launcher, listener)) return false;
        }
        return true;
    }
}
