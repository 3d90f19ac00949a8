/*
 * Adds a link on each project under the detached URL that starts a build while a thread-local flag
 * marks the request thread, so DetachedBuildListener records the queued item as detached. Both
 * build endpoints set the flag before delegating to the project's own build handling and clear it
 * in finally, so a failing build call cannot leave the thread marked. The menu label depends on
 * whether the project takes parameters, and isEnabled reports whether the project has downstream
 * projects.
 */
package com.alneren.detachedbuild;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.TransientProjectActionFactory;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import jenkins.util.TimeDuration;

import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.WebMethod;

public class DetachedBuildAction implements Action {
    private final AbstractProject<?, ?> target;

    public DetachedBuildAction(AbstractProject<?, ?> target) {
        this.target = target;
    }

    public String getIconFileName() {
        return "clock.png";
    }

    public String getDisplayName() {
        return calculateMenuName();
    }

    public String getUrlName() {
        return "detached";
    }

    @SuppressWarnings("unused")  // stapler
    @WebMethod(name = "")
    public void indexPage(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        // no page of its own, redirect to the project
        rsp.sendRedirect("..");
    }

    @SuppressWarnings("unused")  // stapler
    public void doBuild(StaplerRequest2 req, StaplerResponse2 rsp, @QueryParameter TimeDuration delay) throws IOException, ServletException {
        // Because the flag is thread-local, only queue entries made on this request thread while
        // target.doBuild runs are recorded as detached.
        try {
            DetachedBuildListener.expectDetachedBuild(true);
            target.doBuild(req, rsp, delay);
        } finally {
            DetachedBuildListener.expectDetachedBuild(false);
        }
    }

    @SuppressWarnings("unused")  // stapler
    public void doBuildWithParameters(StaplerRequest2 req, StaplerResponse2 rsp, @QueryParameter TimeDuration delay) throws IOException, ServletException {
        try {
            DetachedBuildListener.expectDetachedBuild(true);
            target.doBuildWithParameters(req, rsp, delay);
        } finally {
            DetachedBuildListener.expectDetachedBuild(false);
        }
    }

    @SuppressWarnings("unused")  // stapler jelly
    public boolean isEnabled() {
        // enabled only when the project has downstream projects
        return !target.getDownstreamProjects().isEmpty();
    }

    private String calculateMenuName() {
        return target.isParameterized() ? Messages.DetachedBuild_MenuNameWithParameters() : Messages.DetachedBuild_MenuName();
    }

    /**
     * Registered as an extension, this factory gives each project a fresh action bound to that
     * project.
     */
    @Extension
    @SuppressWarnings("unused")  // jenkins detection
    public static class DetachedBuildActionFactory extends TransientProjectActionFactory {

        @Override
        public Collection<? extends Action> createFor(AbstractProject target) {
            return Collections.singleton(new DetachedBuildAction(target));
        }

    }
}
