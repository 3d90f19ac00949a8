/*
 * A Jenkins build step that runs a configured set of assistant operations and tables for a build,
 * then archives the files they report. The configuration is persisted only as a JSON string, and
 * the working AssistantInstance is rebuilt from that string after deserialisation. perform opens a
 * run context, collects the build variables and lets the instance fill an artifact map. It
 * archives that map from the workspace and returns the instance's success flag. enumDependencies
 * and enumDependents walk the whole operation tree and report each related job at most once per
 * walk.
 */
package com.alneren;

import com.alneren.ai.AssistantInstance;
import com.alneren.ai.AssistantOp;
import com.alneren.ai.AssistantTable;
import com.alneren.charts.DependencyType;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.Descriptor;
import hudson.tasks.BuildStep;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class AiAssistantBuilder extends RestrictToMasterBuilder implements BuildStep {

    /** Assistant configuration as serialised JSON. */
    private String config;

    /** Assistant configuration. */
    private transient AssistantInstance instance;

    /**
     * Builds the instance from the submitted ops and tables and stores its JSON, indented by 4, as
     * config. Config is what gets saved, because instance is transient.
     */
    @DataBoundConstructor
    public AiAssistantBuilder(List<AssistantOp> ops, List<AssistantTable> tables) {
        instance = new AssistantInstance(ops, tables);
        config = instance.toJson().toString(4);
    }

    /**
     * Runs after deserialisation has restored config. Without it, instance would stay null and
     * getOps, getTables, perform and the enumerations would all fail.
     */
    private Object readResolve() {
        instance = new AssistantInstance(JSONObject.fromObject(config));
        return this;
    }

    public List<AssistantOp> getOps() {
        return instance.getOps();
    }

    public List<AssistantTable> getTables() {
        return instance.getTables();
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener) throws InterruptedException,
        IOException {
        FilePath workspace = run.getWorkspace();
        if (workspace == null) {
            throw new AbortException("no workspace for " + run);
        }
        // The returned Closeable is closed when this block exits, whether it exits normally or by
        // exception.
        try (Closeable ignored = RunContext.startRun(run)) {
            Map<String, Object> variables = JenkinsUtils.getBuildVariablesWithFiles(run, listener);
            // A LinkedHashMap keeps entries in the order the instance adds them, and it is handed
            // to archive unchanged.
            Map<String, String> artifacts = new LinkedHashMap<>();
            boolean buildSuccess = instance.executeForBuild(variables, artifacts, run, listener);
            ArtifactManager artifactManager = run.pickArtifactManager();
            // Archiving happens even when buildSuccess is false, so files reported by a failed run
            // are still kept.
            artifactManager.archive(workspace, launcher, listener, artifacts);
            return buildSuccess;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            listener.error(ErrorHandler.messageFromException(ex));
            return false;
        }
    }

    public void enumDependencies(BiConsumer<AbstractProject<?, ?>, DependencyType> consumer) {
        enumOperationJobs(DependencyType.PASSIVE, AssistantOp::getJobDependencies, consumer);
    }

    public void enumDependents(BiConsumer<AbstractProject<?, ?>, DependencyType> consumer) {
        enumOperationJobs(DependencyType.DIRECT, AssistantOp::getJobDependents, consumer);
    }

    /**
     * Visits each top-level op and then its children, depth first. One seenIds set serves the
     * whole walk, so an id named by several ops is looked up and reported once. Ids that resolve
     * to no job are recorded too, so they are not looked up again.
     */
    private void enumOperationJobs(
        DependencyType type, Function<AssistantOp, List<Object>> jobProvider, BiConsumer<AbstractProject<?, ?>, DependencyType> consumer) {
        // An anonymous class is used rather than a lambda so that it can pass itself to forEach
        // when recursing into children.
        Consumer<AssistantOp> opEnumerator = new Consumer<AssistantOp>() {
            private final Set<String> seenIds = new HashSet<>();

            @Override
            public void accept(AssistantOp op) {
                List<Object> jobs = jobProvider.apply(op);
                if (jobs != null) {
                    jobs.forEach(j -> {
                        // Ids are compared by their string form. For example, if a parent op lists
                        // "A" and "B" and its child lists "A", the consumer receives A and B once
                        // each.
                        String jobId = j.toString();
                        if (!seenIds.contains(jobId)) {
                            AbstractProject<?, ?> job = JenkinsUtils.getJobOrNull(jobId);
                            if (job != null) {
                                consumer.accept(job, type);
                            }
                            seenIds.add(jobId);
                        }
                    });
                }
                op.getChildren().forEach(this);
            }
        };
        instance.getOps().forEach(opEnumerator);
    }

    @Extension
    public static final class BuilderDescriptor extends BuildStepDescriptor<Builder> {

        @Override
        public String getDisplayName() {
            return Messages.AiAssistantBuilder_DisplayName();
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }

        public List<Descriptor<AssistantOp>> getOpDescriptors() {
            // When no Jenkins instance is available, an empty descriptor list is offered instead
            // of failing.
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null) {
                return Collections.emptyList();
            }
            return jenkins.getDescriptorList(AssistantOp.class);
        }

        public Class<?> getOpClass() {
            return AssistantOp.class;
        }
    }
}
