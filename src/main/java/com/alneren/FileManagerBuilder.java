/*
 * A freestyle build step that runs a list of file operations through a FileManager and archives
 * what they produce. The operation list is persisted as JSON text, and the manager is rebuilt from
 * that text after deserialization. At build time perform needs a workspace and opens a run context
 * for the duration of the step. Inside it, perform collects build variables, executes the manager,
 * and passes the resulting artifacts to the run's artifact manager. The nested descriptor
 * registers the step and lists the available operations.
 */
package com.alneren;

import com.alneren.filemanager.FileManager;
import com.alneren.filemanager.FileOp;

import hudson.AbortException;
import hudson.Extension;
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
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class FileManagerBuilder extends RestrictToMasterBuilder implements BuildStep
{
    /**
     * The only persisted state: manager is transient, so this JSON, indented four spaces, is what
     * gets saved and is read back in readResolve.
     */
    private String config; // JSON output from the manager

    private transient FileManager manager;

    @DataBoundConstructor
    public FileManagerBuilder(List<FileOp> ops)
    {
        this.manager = new FileManager(ops);
        this.config = manager.toJson().toString(4);
    }

    /**
     * Runs after deserialization, when the transient manager is null; without it getOps and
     * perform would dereference null.
     */
    private Object readResolve()
    {
        this.manager = new FileManager(JSONObject.fromObject(config));
        return this;
    }

    public List<FileOp> getOps()
    {
        return manager.getOps();
    }

    @Override
    public boolean perform (AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException
    {
        var workspace = run.getWorkspace();
        if (workspace == null)
            throw new AbortException("no workspace for " + run);

        // The Closeable ends the run context when the block exits, including when an exception is
        // thrown.
        try (Closeable ignored = RunContext.startRun(run))
        {
            var variables = JenkinsUtils.getBuildVariablesWithFiles(run, listener);
            var artifacts = manager.executeForBuild(variables, workspace, listener);
            var artifactManager = run.pickArtifactManager();
            artifactManager.archive(workspace, launcher, listener, artifacts);
            return true;
        }
        catch (InterruptedException e)
        {
            // Interrupts are rethrown so the build is aborted rather than marked as a failed step;
            // any other exception is written to the build log and makes the step return false.
            throw e;
        }
        catch (Exception e)
        {
            listener.error(ErrorHandler.messageFromException(e));
            return false;
        }
    }

    @Extension
    public static final class BuilderDescriptor extends BuildStepDescriptor<Builder>
    {
        @Override
        public String getDisplayName()
        {
            return Messages.FileManagerBuilder_DisplayName();
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass)
        {
            return true;
        }

        /**
         * List all the descriptors for operations available in Jenkins.
         */
        public List<Descriptor<FileOp>> getOpDescriptors()
        {
            var jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null)
                return Collections.emptyList();
            else
                return jenkins.getDescriptorList(FileOp.class);
        }

        /**
         * {@link FileOp} is the base class. Available via the stapler jelly
         * GUI magic.
         */
        public Class<?> getOpClass()
        {
            return FileOp.class;
        }
    }
}
