/*
 * Jenkins view that shows at most one item: the freestyle project whose full name is stored in
 * jobName. getItems and contains look the name up again on every call, so the view follows the job
 * as it appears or disappears. When Jenkins is not running, the name is null or no freestyle
 * project has that name, the view is empty. Submitting the form only updates jobName.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.FreeStyleProject;
import hudson.model.TopLevelItem;
import hudson.model.View;
import hudson.model.ViewDescriptor;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.StaplerRequest2;

public class SingleJobView extends View
{
    private String jobName = "";


    @DataBoundConstructor
    public SingleJobView(String name)
    {
        super(name);
    }


    @DataBoundSetter
    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }


    public String getJobName()
    {
        return jobName;
    }


    @Override
    public Collection<TopLevelItem> getItems()
    {
        FreeStyleProject job = getJob();
        return (job != null) ? Collections.singletonList(job) : Collections.emptyList();
    }


    @Override
    public boolean contains(TopLevelItem item)
    {
        // When the job cannot be found, this compares the item with null and returns false.
        return item.equals(getJob());
    }


    @Override
    protected void submit(StaplerRequest2 req) throws IOException, ServletException, Descriptor.FormException
    {
        JSONObject json = req.getSubmittedForm();
        synchronized (this)
        {
            // optString gives an empty string when the field is missing, so the view then matches
            // no job.
            setJobName(json.optString("jobName"));
        }
    }


    private FreeStyleProject getJob()
    {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if ((jenkins != null) && (jobName != null))
            return jenkins.getItemByFullName(jobName, FreeStyleProject.class);
        return null;
    }


    @Extension
    public static final class Descriptor extends ViewDescriptor
    {
        @Override
        public String getDisplayName()
        {
            // Name shown in the list of view types when creating a view.
            return "Single Job";
        }
    }
}
