// Stand-in for Jenkins core's hudson.model.Job: an item with numbered builds (loaded from builds/N/build.xml)
// and job properties.
package hudson.model;

import hudson.security.ACL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends AbstractItem {
    private static final Logger LOGGER = Logger.getLogger(Job.class.getName());

    /** Kept in the job folder's nextBuildNumber file, as Jenkins does, not in config.xml. */
    protected transient volatile int nextBuildNumber = 1;
    protected List<JobProperty<? super JobT>> properties = new ArrayList<>();

    /** Builds by number, newest first. */
    protected transient SortedMap<Integer, RunT> builds = new ConcurrentSkipListMap<>(Collections.reverseOrder());

    protected Job(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        super.onLoad(parent, name);
        if (properties == null) properties = new ArrayList<>();
        builds = new ConcurrentSkipListMap<>(Collections.reverseOrder());
        File next = new File(getRootDir(), "nextBuildNumber");
        nextBuildNumber = next.exists() ? Integer.parseInt(Files.readString(next.toPath()).trim()) : 1;
        for (JobProperty<? super JobT> p : properties) p.setOwner((JobT) this);
        // This stub reads every build from disk at load time; Jenkins reads a build's build.xml
        // lazily, when that build is first asked for.
        File[] dirs = getBuildDir().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.getName().matches("\\d+") || !new File(dir, "build.xml").exists()) continue;
                try {
                    RunT run = (RunT) Run.XSTREAM.fromXML(new File(dir, "build.xml"));
                    run.onLoad((JobT) this);
                    builds.put(run.getNumber(), run);
                    nextBuildNumber = Math.max(nextBuildNumber, run.getNumber() + 1);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Failed to load build " + dir, e);
                }
            }
        }
    }

    public File getBuildDir() {
        return new File(getRootDir(), "builds");
    }

    public int getNextBuildNumber() {
        return nextBuildNumber;
    }

    synchronized int assignBuildNumber() throws IOException {
        int n = nextBuildNumber++;
        Files.createDirectories(getRootDir().toPath());
        Files.writeString(new File(getRootDir(), "nextBuildNumber").toPath(), nextBuildNumber + "\n");
        return n;
    }

    void addBuild(RunT run) {
        builds.put(run.getNumber(), run);
    }

    void removeRun(RunT run) {
        builds.remove(run.getNumber());
    }

    public boolean isBuildable() {
        // Always true in this stub; Jenkins leaves this to subclasses of Job, and a disabled
        // project gives false.
        return true;
    }

    public boolean isInQueue() {
        return false;
    }

    public boolean isBuilding() {
        RunT b = getLastBuild();
        return b != null && b.isBuilding();
    }

    public boolean isKeepDependencies() {
        // Always false in this stub; Jenkins returns the job's saved keepDependencies setting.
        return false;
    }

    public List<RunT> getBuilds() {
        return new ArrayList<>(builds.values());
    }

    public SortedMap<Integer, RunT> getBuildsAsMap() {
        return Collections.unmodifiableSortedMap(builds);
    }

    public RunT getBuildByNumber(int n) {
        return builds.get(n);
    }

    public RunT getBuild(String id) {
        try {
            return getBuildByNumber(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public RunT getLastBuild() {
        return builds.isEmpty() ? null : builds.get(builds.firstKey());
    }

    public RunT getFirstBuild() {
        return builds.isEmpty() ? null : builds.get(builds.lastKey());
    }

    private RunT find(Predicate<RunT> p) {
        for (RunT r : builds.values()) {
            if (p.test(r)) return r;
        }
        return null;
    }

    public RunT getLastCompletedBuild() {
        return find(r -> !r.isBuilding());
    }

    public RunT getLastSuccessfulBuild() {
        return find(Run::succeeded);
    }

    public RunT getLastStableBuild() {
        return find(r -> !r.isBuilding() && r.getResult() == Result.SUCCESS);
    }

    public RunT getLastFailedBuild() {
        return find(r -> !r.isBuilding() && r.getResult() == Result.FAILURE);
    }

    //// properties

    @SuppressWarnings("unchecked")
    public Map<JobPropertyDescriptor, JobProperty<? super JobT>> getProperties() {
        Map<JobPropertyDescriptor, JobProperty<? super JobT>> map = new java.util.LinkedHashMap<>();
        for (JobProperty<? super JobT> p : properties) map.put((JobPropertyDescriptor) p.getDescriptor(), p);
        return map;
    }

    public List<JobProperty<? super JobT>> getAllProperties() {
        return Collections.unmodifiableList(properties);
    }

    @SuppressWarnings("unchecked")
    public <T extends JobProperty> T getProperty(Class<T> clazz) {
        for (JobProperty<?> p : properties) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void addProperty(JobProperty<? super JobT> property) throws IOException {
        property.setOwner((JobT) this);
        properties.add(property);
        save();
    }

    public void removeProperty(JobProperty<? super JobT> property) throws IOException {
        properties.remove(property);
        save();
    }

    public <T extends JobProperty> T removeProperty(Class<T> clazz) throws IOException {
        T p = getProperty(clazz);
        if (p != null) {
            properties.remove(p);
            save();
        }
        return p;
    }

    @Override
    public Collection<? extends Job> getAllJobs() {
        return Collections.singleton(this);
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }
}
