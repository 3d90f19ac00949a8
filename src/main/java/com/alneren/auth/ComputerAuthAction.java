/*
 * Adds an auth page to every computer that reports, through the remote API, which computer
 * permissions the current user holds there, plus Administer. Access checks on the action go to the
 * computer's own ACL, and the factory attaches a fresh action to each computer.
 */
package com.alneren.auth;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.Computer;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.springframework.security.core.Authentication;

@ExportedBean
public class ComputerAuthAction implements Action, AccessControlled {

    private final Computer computer;

    public ComputerAuthAction(Computer computer) {
        this.computer = computer;
    }

    public Api getApi() {
        return new Api(this);
    }

    @Override
    public ACL getACL() {
        // Delegating makes hasPermission2 below answer for this computer's ACL.
        return this.computer.getACL();
    }

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side panel while its URL and API stay reachable.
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

    @Exported
    public List<String> getPermissions() {
        List<String> permissions = new ArrayList<>();
        Authentication authentication = Jenkins.getAuthentication2();
        for (Permission permission : Computer.PERMISSIONS) {
            if (hasPermission2(authentication, permission))
                permissions.add(permission.name);
        }
        // Administer is not in the computer permission group, so it is tested on its own.
        if (hasPermission2(authentication, Jenkins.ADMINISTER))
            permissions.add(Jenkins.ADMINISTER.name);
        return permissions;
    }

    @Extension
    public static class Factory extends TransientActionFactory<Computer> {

        @Override
        public Class<Computer> type() {
            return Computer.class;
        }

        @Override
        public Collection<? extends Action> createFor(Computer target) {
            return Collections.singleton(new ComputerAuthAction(target));
        }
    }
}
