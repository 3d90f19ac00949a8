/*
 * Gives every build a transient action at its "auth" URL that reports, through the remote API,
 * which Run permissions the current user holds on that build, plus Administer. Checks go through
 * the build's own ACL, so the answers follow that build's permissions rather than only global
 * ones. Nothing is stored: onAttached and onLoad do nothing, and Factory creates a new instance
 * whenever the build's transient actions are computed.
 */
package com.alneren.auth;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.RunAction2;
import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.springframework.security.core.Authentication;

@ExportedBean
public class RunAuthAction implements RunAction2, AccessControlled {
    private final Run<?, ?> run;

    public RunAuthAction(Run<?, ?> run) {
        this.run = run;
    }

    public Api getApi() {
        return new Api(this);
    }

    @Override
    public ACL getACL() {
        return run.getACL();
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Authorization";
    }

    @Override
    public String getUrlName() {
        return "auth";
    }

    @Override
    public void onAttached(Run<?, ?> r) {
    }

    @Override
    public void onLoad(Run<?, ?> r) {
    }

    @Exported
    public List<String> getPermissions() {
        // Names are unsuffixed, so Run.DELETE is reported as "Delete". RootAuthAction, in
        // contrast, adds "View" to its view permissions.
        List<String> permissions = new ArrayList<>();
        Authentication authentication = Jenkins.getAuthentication2();
        for (Permission permission : Run.PERMISSIONS) {
            if (hasPermission2(authentication, permission)) {
                permissions.add(permission.name);
            }
        }
        if (hasPermission2(authentication, Jenkins.ADMINISTER)) {
            permissions.add(Jenkins.ADMINISTER.name);
        }
        return permissions;
    }

    /**
     * Registered as an extension. Because type() returns Run.class, the factory applies to every
     * kind of build.
     */
    @Extension
    public static class Factory extends TransientActionFactory<Run> {
        @Override
        public Class<Run> type() {
            return Run.class;
        }

        @Override
        public Collection<? extends Action> createFor(Run target) {
            return Collections.singleton(new RunAuthAction(target));
        }
    }
}
