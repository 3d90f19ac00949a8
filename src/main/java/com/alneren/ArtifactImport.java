/*
 * A build step that copies listed artifacts from the last stable build of another job into an
 * "imports" folder in this build's workspace. prebuild empties that folder first, so files from
 * earlier builds are not left behind. perform then looks up the source job with Job.READ, creates
 * the folder and copies each file under the same relative name. Any failure is logged and makes
 * the step return false.
 */
package com.alneren;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.Job;
import hudson.tasks.BuildStep;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jenkins.util.VirtualFile;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class ArtifactImport extends Builder implements BuildStep {

    /** Name of the job to import from. */
    private String job;

    /** Files to import. */
    private List<Object> files;

    @DataBoundConstructor
    public ArtifactImport(String job) {
        this.job = job;
    }

    public String getJob() {
        return job;
    }

    @DataBoundSetter
    public void setFilesAsString(String filesAsString) {
        // The file list is edited as a single string and converted to a list here.
        // getFilesAsString converts it back.
        files = ListUtils.stringToList(filesAsString, false);
    }

    public String getFilesAsString() {
        return ListUtils.stringFromList(files);
    }

    @Override
    public boolean prebuild(AbstractBuild<?, ?> build, BuildListener listener) {
        try {
            FilePath workspace = build.getWorkspace();
            // Without a workspace there is nothing to clean, and prebuild still succeeds.
            if (workspace != null) {
                workspace.child("imports").deleteContents();
            }
            return true;
        } catch (IOException | InterruptedException e) {
            // Returning false reports the prebuild step as failed.
            listener.error("Failed to clean imports folder");
            return false;
        }
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener)
        throws InterruptedException, IOException {
        FilePath workspace = run.getWorkspace();
        if (workspace == null) {
            throw new AbortException("No workspace for " + run);
        }
        try (Closeable ignored = RunContext.startRun(run)) {
            AbstractProject<?, ?> importProject = JenkinsUtils.getJob(job, Job.READ);
            // Only the last stable build is used. A job with no stable build ends the step through
            // the exception below, which the catch block logs.
            AbstractBuild<?, ?> importBuild = importProject.getLastStableBuild();
            if (importBuild == null) {
                throw new RuntimeException("Build not found for job: " + job);
            }
            FilePath importFolder = workspace.child("imports");
            importFolder.mkdirs();
            for (Object file : files) {
                String message = String.format("Importing '%s' from '%s'", file, importProject.getDisplayName());
                listener.getLogger().println(message);
                VirtualFile source = JenkinsUtils.getBuildArtifact(importBuild, file.toString());
                // The target mirrors the artifact's relative path. For example, "reports/a.csv" is
                // written to imports/reports/a.csv.
                FilePath target = importFolder.child(file.toString());
                // The source stream is closed after each file, even if the copy fails.
                try (InputStream sourceStream = source.open()) {
                    target.copyFrom(sourceStream);
                }
            }
            return true;
        } catch (Exception e) {
            listener.error(e.getMessage());
            return false;
        }
    }

    @Extension
    public static final class BuildDescriptor extends BuildStepDescriptor<Builder> {

        @Override
        public String getDisplayName() {
            return Messages.ArtifactImport_DisplayName();
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }
    }
}
