/*
 * A Jenkins build step that runs a web instance with a list of ops. The constructor builds a
 * WebInstance from the form fields and stores its JSON in config; unlike the transient instance,
 * config is what gets persisted. readResolve rebuilds the instance from config when the step is
 * loaded, and the getters read from it to fill the form. perform builds a separate instance from
 * config for each build, prepares its ops, runs it with the build variables and the workspace,
 * saves its artifacts and returns whether it succeeded.
 */
package com.alneren;

import com.alneren.remoting.RemoteCallbacks;
import com.alneren.web.WebDriverType;
import com.alneren.web.WebInstance;
import com.alneren.web.WebOp;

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
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class WebBuilder extends RestrictToMasterBuilder implements BuildStep
{
    private String config; // JSON output from the web instance

    private transient WebInstance instance;

    @DataBoundConstructor
    public WebBuilder(String url, Integer width, Integer height, String driver, String dataDir, List<WebOp> ops)
    {
        this.instance = new WebInstance(url, width, height, driver, dataDir, ops);
        // Indented with 4 spaces; this string is the only form of the configuration that perform
        // and readResolve read back.
        this.config = instance.toJson().toString(4);
    }

    /**
     * Called after deserialization: instance is transient and so comes back null, which would make
     * every getter below throw until it is rebuilt from config.
     */
    private Object readResolve()
    {
        this.instance = new WebInstance(JSONObject.fromObject(config), null);
        return this;
    }

    public String getUrl()
    {
        return instance.getUrl();
    }

    public int getWidth()
    {
        return instance.getWidth();
    }

    public int getHeight()
    {
        return instance.getHeight();
    }

    public String getDriver()
    {
        return instance.getDriver();
    }

    public String getDataDir()
    {
        return instance.getDataDir();
    }

    public List<WebOp> getOps()
    {
        return instance.getOps();
    }

    @Override
    public boolean perform (AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException
    {
        var workspace = run.getWorkspace();
        if (workspace == null)
            throw new AbortException("no workspace for " + run);

        // Both resources are closed in reverse order, callbacks first and then the run context,
        // whether the build succeeds or throws.
        try (Closeable ignored = RunContext.startRun(run); RemoteCallbacks callbacks = RemoteCallbacks.create())
        {
            // ops of their own for each build: preRun keeps the run's callbacks and credentials in them
            var buildInstance = new WebInstance(JSONObject.fromObject(config), null);
            buildInstance.getOps().forEach(WebOp::preRun);
            var variables = JenkinsUtils.getBuildVariablesWithFiles(run, listener);
            var result = buildInstance.executeForBuild(variables, workspace, listener);
            result.saveArtifacts(run, launcher, listener);
            return result.succeeded();
        }
        catch (InterruptedException e)
        {
            // Rethrown so that an aborted build stays aborted instead of being reported as an
            // ordinary failure.
            throw e;
        }
        catch (Exception e)
        {
            // Any other error is logged and marks the step as failed through the return value
            // rather than an exception.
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
            return Messages.WebBuilder_DisplayName();
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass)
        {
            // The step is offered for every project type.
            return true;
        }

        public ListBoxModel doFillDriverItems()
        {
            return WebDriverType.getListModel();
        }

        /**
         * List all the descriptors for operations available in Jenkins.
         */
        public List<Descriptor<WebOp>> getOpDescriptors()
        {
            var jenkins = Jenkins.getInstanceOrNull();
            // Returns an empty list when no Jenkins instance is available.
            if (jenkins == null)
                return Collections.emptyList();
            else
                return jenkins.getDescriptorList(WebOp.class);
        }

        /**
         * {@link WebOp} is the base class. Available via the stapler jelly
         * GUI magic.
         */
        public Class<?> getOpClass()
        {
            return WebOp.class;
        }
    }
}
