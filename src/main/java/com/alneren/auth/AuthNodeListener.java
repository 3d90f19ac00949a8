/*
 * Records the creating user as owner of a new node through ComputerAuthProperty, saves the node
 * and logs a failed save.
 */
package com.alneren.auth;

import hudson.Extension;
import hudson.model.Node;
import hudson.model.User;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.NodeListener;

@Extension
public class AuthNodeListener extends NodeListener
{
    private static final Logger LOGGER = Logger.getLogger(AuthNodeListener.class.getName());

    @Override
    protected void onCreated(Node node) {
        try {
            User owner = User.current();
            // Administrators do not become owners, so nodes they create stay unowned and accept
            // jobs of any owner.
            if (owner != null && !Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                ComputerAuthProperty.create(node).setOwnerId(owner.getId());
                node.save();
            }
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to assign owner to node: " + node.getDisplayName(), e);
        }
    }
}
