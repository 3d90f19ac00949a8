/*
 * Runs another build job as one step of a browser script and can bring its first artifact back as
 * a script variable. preRun resolves the target job and the currently active run, then stores a
 * callback in jobRunner. run calls that callback with the step's evaluated parameters, or uses the
 * last successful build in preview mode. runJob schedules the build with parameters built from the
 * job's own definitions, waits for it to finish and returns its first artifact. loadFromFile then
 * turns a .txt artifact into a string or a .csv artifact into a file variable.
 */
package com.alneren.web;

import com.alneren.FileItemInMemory;
import com.alneren.FileVariable;
import com.alneren.JenkinsUtils;
import com.alneren.ListUtils;
import com.alneren.RunContext;
import com.alneren.compiler.ValueCoercion;
import com.alneren.remoting.RemoteCallback;
import com.alneren.remoting.RemoteCallbacks;

import hudson.Extension;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Descriptor;
import hudson.model.FileParameterDefinition;
import hudson.model.FileParameterValue;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.queue.QueueTaskFuture;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import jenkins.model.ParameterizedJobMixIn;
import jenkins.util.VirtualFile;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.openqa.selenium.WebDriver;

public class WebOpRunJob extends WebOp {
    private static final long serialVersionUID = 4169774904458978682L;
    public static final String id = "runjob";

    /**
     * Name of the job to build, looked up through JenkinsUtils with the BUILD permission.
     */
    public String job;
    /**
     * Parameter expressions keyed by parameter name; each value is evaluated by the context when
     * the step runs.
     */
    public Map<String, String> params;
    /**
     * Variable that receives the loaded artifact; when it is empty the artifact is not loaded at
     * all.
     */
    public String var;

    /**
     * Set by preRun and read by run outside preview, so preRun has to be called first.
     */
    private RemoteCallback<Map<String, Object>, VirtualFile> jobRunner;

    @DataBoundConstructor
    public WebOpRunJob(String label, String job, Map<String, String> params, String var) {
        super(label);
        this.job = job;
        // A null map becomes an empty map; any other map is copied so later changes to the
        // caller's map do not reach this step.
        this.params = (params == null) ? Collections.emptyMap() : new HashMap<>(params);
        this.var = var;
    }

    @DataBoundSetter
    public void setParamsAsString(String params) {
        // Replaces the whole parameter map with the pairs parsed from the text form, and
        // getParamsAsString turns the map back into that form.
        this.params = ListUtils.stringToKeyValueMap(params);
    }
    public String getParamsAsString() {
        return ListUtils.stringFromKeyValueMap(this.params);
    }

    @Override public String getDescription() {
        return formatDescription("Run %s", job);
    }

    @Override public void preRun() {
        try {
            Run<?,?> run = RunContext.getActiveRun();
            AbstractProject<?,?> job = JenkinsUtils.getJob(this.job, Job.BUILD);
            // The job and the active run are captured now, at preRun, and used later whenever the
            // callback is invoked.
            jobRunner = RemoteCallbacks.register(params -> runJob(job, params, run));
        } catch (RuntimeException e) {
            // If the lookup fails, the exception is kept and rethrown when the callback is called,
            // so the failure surfaces when the step runs rather than in preRun.
            jobRunner = RemoteCallbacks.register(params -> { throw e; });
        }
    }

    @Override public void run(WebDriver driver, WebContext context) {
        try {
            // Keys are kept as they are and each value expression is evaluated, so the map can
            // hold non-string values such as file variables.
            Map<String, Object> params = this.params.entrySet().stream()
                    .collect(Collectors.toMap(param -> param.getKey(), param -> context.evaluate(param.getValue())));
            // Preview does not start a build; it reads the artifact of the job's last successful
            // build instead.
            VirtualFile outputFile = context.isPreview() ? preview() : jobRunner.call(params);

            // A null result from loadFromFile, such as an unsupported extension or no artifact, is
            // stored as is.
            if (StringUtils.isNotEmpty(var))
                context.setVariable(var, loadFromFile(outputFile, context));
        } catch (Exception e) {
            // Checked and unchecked failures alike are rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private VirtualFile preview() throws IOException {
        AbstractProject<?,?> job = JenkinsUtils.getJob(this.job, Job.BUILD);
        // May be null when the job has never succeeded; findFirstArtifact then returns null.
        AbstractBuild<?,?> build = job.getLastSuccessfulBuild();

        return findFirstArtifact(build);
    }

    private VirtualFile runJob(AbstractProject<?,?> job, Map<String, Object> params, Run<?, ?> run) {
        AbstractBuild<?,?> buildInProgress = null;

        try {
            // Links the new build to the run that was active at preRun.
            Cause cause = new Cause.UpstreamCause(run);
            CauseAction causeAction = new CauseAction(cause);
            ParametersAction parmValues = createParameterValues(job, params);

            // Scheduled with a quiet period of 0, carrying both the parameters and the upstream
            // cause.
            Queue.Item scheduleItem = ParameterizedJobMixIn.scheduleBuild2(job, 0,
                    new Action[] {parmValues, causeAction});
            if (scheduleItem == null) {
                throw new RuntimeException("Unable to schedule job");
            }

            QueueTaskFuture<Queue.Executable> future = scheduleItem.getFuture();
            if (future.isCancelled()) {
                throw new RuntimeException("The job has been cancelled.");
            }

            // Once the build has started it is remembered, so the finally block can stop it if
            // waiting for completion fails or is interrupted.
            Queue.Executable started = future.waitForStart();
            if (started instanceof AbstractBuild)
                buildInProgress = (AbstractBuild<?,?>)started;
            Queue.Executable completed = future.get();
            // Cleared after a normal completion so the finally block does not stop a build that
            // has already finished.
            buildInProgress = null;

            if (completed instanceof AbstractBuild)
                return findFirstArtifact((AbstractBuild<?, ?>)completed);

            // A completed executable that is not an AbstractBuild yields no artifact.
            return null;
        } catch (InterruptedException | ExecutionException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Errors while stopping the build are ignored so that they do not hide the exception
            // that caused the stop.
            try {
                if (buildInProgress != null)
                    buildInProgress.doStop();
            } catch (IOException | ServletException ignore) {
            }
        }
    }

    /**
     * The job's own definitions drive the loop, so keys in params that match no definition are
     * ignored, and a job without a definitions property gets an empty action.
     */
    private ParametersAction createParameterValues(AbstractProject<?,?> job, Map<String, Object> params) {
        List<ParameterValue> values = new ArrayList<>();

        ParametersDefinitionProperty defs =
                job.getProperty(ParametersDefinitionProperty.class);
        if (defs != null) {
            for (ParameterDefinition def : defs.getParameterDefinitions()) {
                ParameterValue value = null;

                if (def instanceof SimpleParameterDefinition) {
                    // A missing key becomes an empty string before coercion, so every simple
                    // parameter receives a value.
                    Object rawValue = params.getOrDefault(def.getName(), "");
                    String stringValue = ValueCoercion.asOutputString(rawValue);
                    value = ((SimpleParameterDefinition)def).createValue(stringValue);
                } else if (def instanceof FileParameterDefinition) {
                    Object file = params.get(def.getName());
                    // A file variable is unwrapped to its FileItem; anything that is not a
                    // FileItem leaves the parameter without a value.
                    if (file instanceof FileVariable)
                        file = ((FileVariable)file).getFileItem();
                    if (file instanceof FileItem)
                        value = new FileParameterValue(def.getName(), (FileItem)file);
                } else {
                    // Definitions of any other kind always take their default, whatever params
                    // contains.
                    value = def.getDefaultParameterValue();
                }

                // Null values are skipped instead of being added to the action.
                if (value != null)
                    values.add(value);
            }
        }

        return new ParametersAction(values);
    }

    /**
     * Returns null for a null build or when no artifact path is found; otherwise it returns the
     * artifact at the path that was found.
     */
    private VirtualFile findFirstArtifact(AbstractBuild<?, ?> build) throws IOException {
        if (build == null)
            return null;

        String file = JenkinsUtils.findBuildArtifactPathOrNull(build, null);
        if (file == null)
            return null;

        return JenkinsUtils.getFoundBuildArtifact(build, file);
    }

    private Object loadFromFile(VirtualFile file, WebContext context) throws IOException {
        String fileExt = (file != null) ? FilenameUtils.getExtension(file.getName()) : null;

        // A null file gives an empty extension and ends in the default branch. The match is
        // case-sensitive, so "REPORT.TXT" also returns null, while "report.csv" gives "csv".
        switch (StringUtils.defaultString(fileExt)) {
            case "txt":
                try (InputStream stream = file.open()) {
                    return IOUtils.toString(stream, StandardCharsets.UTF_8);
                }
            case "csv":
                try (InputStream stream = file.open()) {
                    byte[] bytes = IOUtils.toByteArray(stream);
                    // The bytes are held in memory and labelled text/csv under the artifact's file
                    // name.
                    FileItem<?> fileItem = new FileItemInMemory(bytes, "text/csv", file.getName());
                    // The file variable is named after var, the variable that receives it.
                    return new FileVariable(var, fileItem);
                }
            default:
                return null;
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Run job";
        }
    }
}
