package com.alneren.resources;

import com.alneren.Messages;

import hudson.model.Cause;

/**
 * Represents a build that has been triggered by a match against a resource.
 */
public class ResourceTriggerCause extends Cause {
	private final String resourceName;
	
	public ResourceTriggerCause(Resource resource) {
		this.resourceName = resource.getName();
	}
	
	@Override
	public String getShortDescription() {
		return Messages.ResourceTriggerCause_CauseDescription(resourceName);
	}
	
	@Override
	public boolean equals(Object o) {
		// Causes are equal whenever they name the same resource, and hashCode uses that same name
		// so that equal causes hash alike.
		return (o instanceof ResourceTriggerCause) && resourceName.equals(((ResourceTriggerCause) o).resourceName);
	}
	
	@Override
	public int hashCode() {
		return resourceName.hashCode();
	}
}
