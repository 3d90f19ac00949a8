/*
 * Optional job property whose perform method deletes each build of the owning project that is
 * neither marked to keep its log nor still building; the nested descriptor registers it as an
 * extension and takes its display name from the message bundle.
 */
package com.alneren;

import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Job;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.OptionalJobProperty;

import org.kohsuke.stapler.DataBoundConstructor;

public class OnDemandProperty extends OptionalJobProperty<Job<?, ?>> {
	private static final Logger LOGGER = Logger.getLogger(OnDemandProperty.class.getName());

	@DataBoundConstructor
	public OnDemandProperty() {
	}

	public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener)
			throws InterruptedException, IOException {
		for (AbstractBuild<?, ?> b : build.getProject().getBuilds()) {
			if (!b.isKeepLog() && !b.isBuilding()) {
				try {
					// A build that cannot be deleted is logged and skipped so the loop continues,
					// and the method returns true either way.
					b.delete();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, String.format("%s could not be deleted", b.getFullDisplayName()), e);
				}
			}
		}

		return true;
	}

	@Extension
	public static class PropertyDescriptor extends OptionalJobPropertyDescriptor {
		public String getDisplayName() {
			return Messages.OnDemandProperty_DisplayName();
		}
	}
}
