/*
 * Holds the outcome of a web run, a success flag and a map of artifact paths, and on request hands
 * that map to the build's artifact manager, which archives the listed files from the build
 * workspace.
 */
package com.alneren.web;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import jenkins.model.ArtifactManager;

public class WebResult implements Serializable {

    private static final long serialVersionUID = -7501076740394628305L;

    private final boolean success;
    private final Map<String, String> artifacts;

    public WebResult(boolean success, Map<String,String> artifacts) {
        this.success = success;
        this.artifacts = artifacts;
    }

    public boolean succeeded() { return success; }

    @SuppressWarnings("deprecation")
    public void saveArtifacts(AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener)
        throws IOException, InterruptedException {
        ArtifactManager artifactManager = run.pickArtifactManager();
        // Per the Jenkins ArtifactManager contract, each map key is the path in the archive and
        // each value is the path relative to the workspace.
        artifactManager.archive(run.getWorkspace(), launcher, listener, artifacts);
    }
}
