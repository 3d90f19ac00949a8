/*
 * Job trigger that polls a configured SFTP site for files matching a path and returns the matched
 * paths to its base class. Every trigger on one site shares a single State holding an open sftp
 * channel. The State is created on first evaluation and is closed, as an AutoCloseable, when the
 * manager removes its last trigger.
 */
package com.alneren.resources;

import com.alneren.Configuration;
import com.jcraft.jsch.ChannelSftp;

import hudson.Extension;
import hudson.model.BuildableItem;
import hudson.model.Item;
import hudson.triggers.TriggerDescriptor;
import hudson.util.ListBoxModel;

import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;

public class SftpResourceTrigger extends ResourceTrigger<SftpResource, SftpResourceTrigger.State> {
	// saved properties
	public final String site;
	public final String path;
	
	@DataBoundConstructor
	public SftpResourceTrigger(String site, String path, int interval) {
		super(interval);
		this.site = site;
		this.path = path;
	}
	
	@Override
	protected ResourceTriggerManager<SftpResource, State> getTriggerManager() {
		// Returns null when no SFTP resource with this site name is configured.
		SftpResource resource = Resource.get(site, SftpResource.class);
		return (resource != null) ? resource.getTriggerManager() : null;
	}
	
	@Override
	protected List<String> findMatchingItems(ResourceTriggerManager<SftpResource, State> triggerManager) throws Exception {
		try {
			SftpResource resource = triggerManager.getResource();
			SftpResourceTrigger.State state = triggerManager.getSharedState();
			if (state == null) {
				state = new SftpResourceTrigger.State(resource);
				triggerManager.setSharedState(state);
			}
			// The path is evaluated first and matched in ALL mode, so every matching file is
			// returned; no match gives an empty list instead of an error.
			return resource.resolvePaths(evaluate(path), state.getChannel(), ResourceWildcards.ALL);
		} catch (NoSuchFileException e) {
			return Collections.emptyList();
		}
	}
	
	public static class State implements AutoCloseable {
		private final SftpResource resource;
		private ChannelSftp channel;
		
		public State(SftpResource resource) throws Exception {
			this.resource = resource;
			this.channel = resource.openChannel();
		}
		
		public ChannelSftp getChannel() throws Exception {
			// Reopens a dropped connection, so a disconnect between polls does not break later
			// evaluations.
			if (!channel.isConnected()) {
				channel = resource.openChannel();
			}
			return channel;
		}
		
		@Override
		public void close() throws Exception {
			resource.closeChannel(channel);
		}
	}
	
	/**
	 * Trigger type offered in the job configuration.
	 */
	@Extension
	@SuppressWarnings("unused")
	public static final class Descriptor extends TriggerDescriptor {
		@Override
		public String getDisplayName() {
			return "Build when new SFTP file is detected";
		}
		
		@Override
		public boolean isApplicable(Item item) {
			// Offered only for items that can be scheduled to build.
			return item instanceof BuildableItem;
		}
		
		public ListBoxModel doFillSiteItems() {
			ListBoxModel items = new ListBoxModel();
			// The site choices are the names of the configured SFTP resources.
			Configuration.get().getResourceNames(SftpResource.class).forEach(items::add);
			return items;
		}
	}
}
