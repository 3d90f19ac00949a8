// Stand-in for the cors-filter plugin's org.jenkinsci.plugins.corsfilter.AccessControlsFilter: holds the CORS
// settings, of which the callers read the allowed origins (a comma-separated list; empty by default), kept in
// org.jenkinsci.plugins.corsfilter.AccessControlsFilter.xml in the home folder.
package org.jenkinsci.plugins.corsfilter;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;

import jenkins.model.Jenkins;

public class AccessControlsFilter implements Describable<AccessControlsFilter> {
    @Extension
    public static final DescriptorImpl DESCRIPTOR = new DescriptorImpl();

    @Override
    public Descriptor<AccessControlsFilter> getDescriptor() {
        return DESCRIPTOR;
    }

    public static final class DescriptorImpl extends Descriptor<AccessControlsFilter> {
        private String allowedOrigins = "";
        private transient Jenkins loadedFor;

        public DescriptorImpl() {
            super(AccessControlsFilter.class);
        }

        @Override
        public String getDisplayName() {
            return "CORS Filter";
        }

        /** Reads the settings of the running Jenkins once. */
        private synchronized void loadOnce() {
            Jenkins j = Jenkins.getInstanceOrNull();
            if (j != null && loadedFor != j) {
                allowedOrigins = "";
                load();
                loadedFor = j;
            }
        }

        public synchronized String getAllowedOrigins() {
            loadOnce();
            return allowedOrigins == null ? "" : allowedOrigins;
        }

        public synchronized void setAllowedOrigins(String allowedOrigins) {
            loadOnce();
            this.allowedOrigins = allowedOrigins == null ? "" : allowedOrigins.trim();
            save();
        }
    }
}
