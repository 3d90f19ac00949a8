// Stand-in for Jenkins core's hudson.model.Run: one numbered execution of a job, kept in jobs/NAME/builds/N
// (build.xml, log, archive/).
package hudson.model;

import hudson.EnvVars;
import hudson.model.queue.QueueTaskFuture;
import hudson.security.ACL;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.util.XStream2;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;
import jenkins.model.RunAction2;
import jenkins.model.StandardArtifactManager;
import jenkins.util.VirtualFile;

import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.HttpResponse;
import hudson.util.HttpResponses;

public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Actionable
        implements Queue.Executable, hudson.security.AccessControlled, Saveable {

    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Run.class, "Run");
    public static final Permission DELETE = new Permission(PERMISSIONS, "Delete", Jenkins.ADMINISTER);
    public static final Permission UPDATE = new Permission(PERMISSIONS, "Update", Jenkins.ADMINISTER);
    public static final Permission ARTIFACTS = new Permission(PERMISSIONS, "Artifacts", Jenkins.ADMINISTER);

    public static final XStream2 XSTREAM = new XStream2();

    static {
        XSTREAM.alias("build", FreeStyleBuild.class);
    }

    protected transient JobT project;
    public int number;
    protected long timestamp;
    private long startTime;
    protected volatile Result result;
    protected long duration;
    private String description;
    private boolean keepLog;
    protected transient volatile boolean building;
    protected transient volatile Thread executorThread;
    private transient ArtifactManager artifactManager;

    protected Run(JobT job) throws IOException {
        this.project = job;
        this.timestamp = System.currentTimeMillis();
    }

    /** Sets what is not persisted, after build.xml was read. */
    protected void onLoad(JobT job) {
        this.project = job;
        for (Action a : getActions()) {
            if (a instanceof RunAction2) ((RunAction2) a).onLoad(this);
        }
    }

    @Override
    public void addAction(Action a) {
        super.addAction(a);
        if (a instanceof RunAction2) ((RunAction2) a).onAttached(this);
    }

    public JobT getParent() {
        return project;
    }

    public int getNumber() {
        return number;
    }

    public String getId() {
        return Integer.toString(number);
    }

    public String getExternalizableId() {
        return project.getFullName() + "#" + number;
    }

    public static Run<?, ?> fromExternalizableId(String id) {
        int hash = id.lastIndexOf('#');
        Job<?, ?> job = Jenkins.get().getItemByFullName(id.substring(0, hash), Job.class);
        // An id without '#' fails here with StringIndexOutOfBoundsException, and a bad number
        // fails with NumberFormatException; Jenkins throws IllegalArgumentException for both.
        return job == null ? null : job.getBuildByNumber(Integer.parseInt(id.substring(hash + 1)));
    }

    @Override
    public String getDisplayName() {
        return "#" + number;
    }

    public String getFullDisplayName() {
        return project.getFullDisplayName() + " #" + number;
    }

    public String getUrl() {
        return project.getUrl() + number + "/";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws IOException {
        this.description = description;
        save();
    }

    public File getRootDir() {
        return new File(project.getBuildDir(), Integer.toString(number));
    }

    public File getArtifactsDir() {
        return new File(getRootDir(), "archive");
    }

    public File getLogFile() {
        return new File(getRootDir(), "log");
    }

    public String getLog() throws IOException {
        File log = getLogFile();
        return log.exists() ? Files.readString(log.toPath(), StandardCharsets.UTF_8) : "";
    }

    public Calendar getTimestamp() {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(timestamp);
        return c;
    }

    public Date getTime() {
        return new Date(timestamp);
    }

    public long getTimeInMillis() {
        return timestamp;
    }

    public long getStartTimeInMillis() {
        return startTime != 0 ? startTime : timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isBuilding() {
        return building;
    }

    public boolean isKeepLog() {
        return keepLog;
    }

    public void keepLog(boolean newValue) throws IOException {
        keepLog = newValue;
        save();
    }

    public Result getResult() {
        return result;
    }

    /** Sets the result; a result can only get worse. */
    public void setResult(Result r) {
        // No check of the building state here; Jenkins throws IllegalStateException when a result
        // is set on a build that is not running.
        if (result == null || r.isWorseThan(result)) result = r;
    }

    /** The newest earlier build that matches (the job lists its builds newest first). */
    private RunT previous(java.util.function.Predicate<RunT> p) {
        for (RunT r : project.getBuilds()) {
            if (r.number < number && p.test(r)) return r;
        }
        return null;
    }

    /** Whether a build completed as a success or unstable. */
    static boolean succeeded(Run<?, ?> r) {
        return !r.isBuilding() && r.getResult() != null && r.getResult().isBetterOrEqualTo(Result.UNSTABLE);
    }

    public RunT getPreviousBuild() {
        return previous(r -> true);
    }

    public RunT getNextBuild() {
        RunT next = null;
        for (RunT r : project.getBuilds()) {
            if (r.number > number) next = r;
        }
        return next;
    }

    public RunT getPreviousCompletedBuild() {
        return previous(r -> !r.isBuilding());
    }

    public RunT getPreviousSuccessfulBuild() {
        return previous(Run::succeeded);
    }

    public List<Cause> getCauses() {
        List<Cause> causes = new ArrayList<>();
        for (CauseAction a : getActions(CauseAction.class)) causes.addAll(a.getCauses());
        return causes;
    }

    public <T extends Cause> T getCause(Class<T> type) {
        for (Cause c : getCauses()) {
            if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }

    /** The build's environment: Jenkins' variables and the build parameters. */
    public EnvVars getEnvironment(TaskListener listener) throws IOException, InterruptedException {
        // Only the variables below are set; Jenkins also adds the process environment, node,
        // executor and workspace variables, BUILD_DISPLAY_NAME, JENKINS_URL and whatever
        // EnvironmentContributors give.
        EnvVars env = new EnvVars();
        env.put("JENKINS_HOME", Jenkins.get().getRootDir().getPath());
        env.put("JOB_NAME", project.getFullName());
        env.put("JOB_BASE_NAME", project.getName());
        env.put("BUILD_NUMBER", getId());
        env.put("BUILD_ID", getId());
        env.put("BUILD_TAG", "jenkins-" + project.getFullName() + "-" + number);
        String url = Jenkins.get().getRootUrl();
        if (url != null) {
            env.put("JOB_URL", url + project.getUrl());
            env.put("BUILD_URL", url + getUrl());
        }
        ParametersAction parameters = getAction(ParametersAction.class);
        if (parameters != null) {
            for (ParameterValue p : parameters) p.buildEnvironment(this, env);
        }
        return env;
    }

    //// artifacts

    public ArtifactManager getArtifactManager() {
        return pickArtifactManager();
    }

    public synchronized ArtifactManager pickArtifactManager() {
        if (artifactManager == null) artifactManager = new StandardArtifactManager(this);
        return artifactManager;
    }

    public boolean getHasArtifacts() {
        return !getArtifacts().isEmpty();
    }

    /** Every archived file, with its path relative to the archive. */
    public List<Artifact> getArtifacts() {
        List<Artifact> list = new ArrayList<>();
        try {
            addArtifacts(getArtifactManager().root(), "", list);
        } catch (IOException e) {
            // an unreadable archive lists what was read
        }
        return list;
    }

    private void addArtifacts(VirtualFile dir, String path, List<Artifact> list) throws IOException {
        for (VirtualFile f : dir.list()) {
            String rel = path + f.getName();
            if (f.isDirectory()) addArtifacts(f, rel + "/", list);
            else list.add(new Artifact(rel, f.length()));
        }
    }

    public class Artifact {
        public final String relativePath;
        private final long length;

        public Artifact(String relativePath, long length) {
            this.relativePath = relativePath;
            this.length = length;
        }

        public String getFileName() {
            return relativePath.substring(relativePath.lastIndexOf('/') + 1);
        }

        public String getDisplayPath() {
            return relativePath;
        }

        public String getHref() {
            return relativePath;
        }

        public long getFileSize() {
            return length;
        }

        @Override
        public String toString() {
            return relativePath;
        }
    }

    //// persistence and life cycle

    @Override
    public synchronized void save() throws IOException {
        File dir = getRootDir();
        Files.createDirectories(dir.toPath());
        // Written in place with no listener notice; Jenkins writes build.xml through an atomic
        // file writer and tells SaveableListeners of the change.
        Files.writeString(new File(dir, "build.xml").toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n" + XSTREAM.toXML(this), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public void delete() throws IOException {
        FileUtils.deleteDirectory(getRootDir());
        // Jenkins also notifies RunListeners of the deletion; this stub only removes the folder
        // and the job's entry.
        project.removeRun((RunT) this);
    }

    /** Stops the build, by interrupting the thread that runs it. */
    public HttpResponse doStop() throws IOException, ServletException {
        // No permission check here, and the thread is interrupted directly; Jenkins stops the
        // build through its executor, which requires Item.CANCEL.
        Thread t = executorThread;
        if (building && t != null) t.interrupt();
        return HttpResponses.ok();
    }

    void markStarted(Thread thread) {
        building = true;
        executorThread = thread;
        startTime = System.currentTimeMillis();
    }

    void markCompleted() {
        if (result == null) result = Result.SUCCESS;
        duration = Math.max(0, System.currentTimeMillis() - getStartTimeInMillis());
        building = false;
        executorThread = null;
    }

    @Override
    public ACL getACL() {
        return project.getACL();
    }

    @Override
    public String toString() {
        return getFullDisplayName();
    }

    public static class RunnerAbortedException extends RuntimeException {
    }
}
