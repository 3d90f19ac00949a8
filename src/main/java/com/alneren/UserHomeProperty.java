/*
 * Stores one job name per user as a Jenkins user property, exported through the remote API and set
 * from the homepage.job form parameter.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;

import javax.annotation.CheckForNull;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.export.Exported;

public class UserHomeProperty extends UserProperty
{
	private final String job;

	public UserHomeProperty(String job)
	{
		this.job = job;
	}

	@Exported
	public String getJob()
	{
		return job;
	}

    @Extension
    public static final class Descriptor extends UserPropertyDescriptor
	{
		@Override
		public String getDisplayName()
		{
			return "Alneren Home Page";
		}

		@Override
		public UserHomeProperty newInstance(User user)
		{
			// Default instance for users with no saved value; the job is null.
			return new UserHomeProperty(null);
		}

		@Override
		public UserHomeProperty newInstance(@CheckForNull StaplerRequest2 req, JSONObject formData) throws FormException
		{
			// Reads the raw request parameter rather than formData, and uses a null job when there
			// is no request.
			return new UserHomeProperty(req != null ? req.getParameter("homepage.job") : null);
		}
    }
}
