/*
 * Triggers another Jenkins job as an output step and waits for it to finish. open() only prepares
 * the rule check. close() records the job name, runs the rule, then schedules the job with an
 * upstream cause pointing at the active run and no parameters. It blocks until the build completes
 * and fails if the result is missing or worse than SUCCESS. The downstream job is also reported as
 * an automatic dependency.
 */
package com.alneren.output;

import com.alneren.JUnitReport;
import com.alneren.JenkinsUtils;
import com.alneren.RunContext;
import com.alneren.TableProgress;
import com.alneren.charts.DependencyType;

import hudson.Extension;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.queue.QueueTaskFuture;

import jakarta.servlet.ServletException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jenkins.model.ParameterizedJobMixIn;

import org.kohsuke.stapler.DataBoundConstructor;

public class OutputJob extends Output implements Output.WithDependent {
    public static final String id = "job";

    public String job;
    public String rule;

    @DataBoundConstructor
    public OutputJob(String job, String rule, Boolean disabled) {
        super(disabled);
        this.job = job;
        this.rule = rule;
    }

    @Override
    public AbstractProject<?, ?> getDownstreamJob() {
        // Returns null when no job with this name is found.
        return JenkinsUtils.getJobOrNull(job);
    }

    @Override
    public DependencyType getDownstreamDependencyType() {
        return DependencyType.AUTOMATIC;
    }

    @Override
    public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
        Runnable ruleCheck = initRule(rule, dependencies, variables);

        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                try (Closeable timer = report.measureTimeElapsed()) {
                    report.setProperty("Job", job);

                    ruleCheck.run();

                    AbstractBuild<?, ?> build = runJob(job);
                    Result buildResult = build.getResult();
                    // A null result is treated as a failure, as is any result worse than SUCCESS,
                    // such as UNSTABLE.
                    if (buildResult == null || buildResult.isWorseThan(Result.SUCCESS)) {
                        throw new RuntimeException("Build was unsuccessful");
                    }
                }
            }
        };
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private AbstractBuild<?, ?> runJob(String job) throws InterruptedException, ExecutionException {
        // Job.BUILD is the permission passed with the lookup.
        AbstractProject<?, ?> project = JenkinsUtils.getJob(job, Job.BUILD);
        AbstractBuild<?, ?> buildInProgress = null;
        try {
            Cause cause = new Cause.UpstreamCause(RunContext.getActiveRun());
            CauseAction causeAction = new CauseAction(cause);
            List<ParameterValue> paramValues = Collections.emptyList();
            // The quiet period is 0, so the build is queued to start at once. The empty
            // ParametersAction and the upstream cause are attached to it.
            Queue.Item scheduleItem = ParameterizedJobMixIn.scheduleBuild2(project, 0, new Action[] {
                    new ParametersAction(paramValues), causeAction
            });
            if (scheduleItem == null) {
                throw new RuntimeException("Unable to schedule job");
            }
            QueueTaskFuture<Queue.Executable> future = scheduleItem.getFuture();
            // A future that is already cancelled is turned into a SkippedException instead of
            // being waited on.
            if (future.isCancelled()) {
                throw new SkippedException();
            }
            Queue.Executable started = future.waitForStart();
            // The started build is remembered so that the finally block can stop it if waiting for
            // completion is interrupted or fails.
            if (started instanceof AbstractBuild) {
                buildInProgress = (AbstractBuild) started;
            }
            Queue.Executable completed = future.get();
            // This is cleared once the build has finished, so the finally block does not try to
            // stop a completed build.
            buildInProgress = null;
            if (!(completed instanceof AbstractBuild)) {
                throw new RuntimeException("Build not found");
            }
            return (AbstractBuild) completed;
        } finally {
            try {
                // Errors while stopping the build are only printed, so they never replace the
                // exception that led here.
                if (buildInProgress != null) buildInProgress.doStop();
            } catch (IOException | ServletException e) {
                e.printStackTrace();
            }
        }
    }

    @Extension
    public static class OutputDescriptor extends Descriptor<Output> {
        /**
         * This is the label shown for this output type in the configuration form.
         */
        @Override
        public String getDisplayName() {
            return "Run Another Job";
        }
    }
}
