/*
 * Optional job property holding a maximum artifact size bound from the job's configuration form;
 * its descriptor registers it with Jenkins under a localized display name.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.Job;

import jenkins.model.OptionalJobProperty;

import org.kohsuke.stapler.DataBoundConstructor;

public class RunModifierProperty extends OptionalJobProperty<Job<?,?>>
{
    private long maxArtifactSize;

    @DataBoundConstructor
    public RunModifierProperty(long maxArtifactSize)
    {
        this.maxArtifactSize = maxArtifactSize;
    }


    public long getMaxArtifactSize()
    {
        return maxArtifactSize;
    }


    @Extension
    public static class Descriptor extends OptionalJobPropertyDescriptor
    {
        public String getDisplayName()
        {
            return Messages.RunModifierProperty_DisplayName();
        }
    }
}
