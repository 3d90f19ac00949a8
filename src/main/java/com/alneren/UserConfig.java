/*
 * Adds a userConfig page to each Jenkins user. It lets administrators read that user's API token
 * metadata as JSON and update the user's full name and properties from a submitted form. Both
 * handlers first check the ADMINISTER permission against the user's ACL, and both log failures and
 * pass them to ErrorHandler instead of throwing. ActionFactory attaches a new instance to each
 * user as a transient action.
 */
package com.alneren;

import hudson.BulkChange;
import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.TransientUserActionFactory;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;
import hudson.security.ACL;
import hudson.security.AccessControlled;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.security.ApiTokenProperty;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class UserConfig implements Action, AccessControlled
{
	private static final Logger LOGGER = Logger.getLogger(UserConfig.class.getName());

	private final User user;

	public UserConfig(User user)
	{
		this.user = user;
	}

	public Api getApi()
	{
		return new Api(this);
	}

	@Override
	public ACL getACL()
	{
		// Permission checks run against the target user's ACL.
		return user.getACL();
	}

	@Override
	public String getIconFileName()
	{
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return "User Configuration";
	}

	@Override
	public String getUrlName()
	{
		return "userConfig";
	}

	public HttpResponse doGetApiTokens()
	{
		return new HttpResponse() {
			@Override
			public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException
			{
				try
				{
					checkPermission(Jenkins.ADMINISTER);
					ApiTokenProperty tokenProperty = user.getProperty(ApiTokenProperty.class);
					// getTokenList is found by name at run time and called reflectively. A missing
					// method, or a user without the property, ends in the catch below as an error
					// response.
					Method getTokenList = ApiTokenProperty.class.getMethod("getTokenList");
					Collection<?> tokenList = (Collection<?>)getTokenList.invoke(tokenProperty);
					JSONArray tokens = new JSONArray();
					tokenList.forEach(tokenEntry -> {
						// Entries of any other type are skipped. Only the name, uuid, dates in
						// epoch milliseconds and use count are written.
						if(tokenEntry instanceof ApiTokenProperty.TokenInfoAndStats)
						{
							// Missing dates become null instead of failing on getTime.
							Function<Date, Long> dateToLong = date -> date != null ? date.getTime() : null;
							ApiTokenProperty.TokenInfoAndStats tokenInfo = (ApiTokenProperty.TokenInfoAndStats)tokenEntry;
							JSONObject token = new JSONObject();
							token.put("name", tokenInfo.name);
							token.put("uuid", tokenInfo.uuid);
							token.put("created", dateToLong.apply(tokenInfo.creationDate));
							token.put("lastUse", dateToLong.apply(tokenInfo.lastUseDate));
							token.put("useCount", tokenInfo.useCounter);
							tokens.add(token);
						}
					});
					rsp.setContentType("application/json");
					try(OutputStream stream = rsp.getOutputStream())
					{
						IOUtils.write(tokens.toString(), stream, StandardCharsets.UTF_8);
					}
				}
				catch(Throwable e)
				{
					LOGGER.log(Level.WARNING, "Unable to retrieve user token list", e);
					ErrorHandler.sendErrorResponse(rsp, e);
				}
			}
		};
	}

	/**
	 * Only POST requests reach this handler.
	 */
	@RequirePOST
	public HttpResponse doUpdate()
	{
		return new HttpResponse() {
			@Override
			public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException
			{
				try
				{
					checkPermission(Jenkins.ADMINISTER);
					JSONObject json = req.getSubmittedForm();
					// BulkChange holds back the saves triggered by setFullName and addProperty
					// until commit, so an exception before commit leaves none of them performed.
					try(BulkChange bc = new BulkChange(user))
					{
						// An absent fullName leaves the current name unchanged.
						String fullName = json.optString("fullName", null);
						if(fullName != null)
							user.setFullName(fullName);
						for(UserPropertyDescriptor d : UserProperty.all())
						{
							// Form sections are keyed by the property class's full name;
							// properties with no section keep their current value.
							JSONObject o = json.optJSONObject(d.clazz.getName());
							if(o != null)
							{
								UserProperty p = user.getProperty(d.clazz);
								// Existing properties are reconfigured, and missing ones are
								// created. A null result from either path leaves the user's
								// property as it was.
								if(p != null)
									p = p.reconfigure(req, o);
								else
									p = d.newInstance(req, o);
								if(p != null)
									user.addProperty(p);
							}
						}
						// This save is deferred by the BulkChange, and commit performs the single
						// actual save.
						user.save();
						bc.commit();
					}
				}
				catch(Throwable e)
				{
					LOGGER.log(Level.WARNING, "Error configuring user " + user.getId(), e);
					ErrorHandler.sendErrorResponse(rsp, e);
				}
			}
		};
	}

	@Extension
	public static class ActionFactory extends TransientUserActionFactory
	{
		@Override
		public Collection<? extends Action> createFor(User target)
		{
			// Each call returns a new UserConfig that holds only the user reference.
			return Collections.singleton(new UserConfig(target));
		}
	}
}
