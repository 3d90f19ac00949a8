/*
 * Records the user who creates a job as its owner by setting the owner id on the job's
 * JobAuthProperty and saving the job. Jobs created with no current user are left without an owner,
 * and a failed save is only logged.
 */
package com.alneren.auth;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.User;
import hudson.model.listeners.ItemListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@Extension
public class AuthItemListener extends ItemListener {

    private static final Logger LOGGER = Logger.getLogger(AuthItemListener.class.getName());

    @Override
    public void onCreated(Item item) {
        if (item instanceof Job) {
            try {
                Job<?,?> job = (Job<?,?>)item;
                User owner = User.current();
                if (owner != null) {
                    JobAuthProperty.create(job).setOwnerId(owner.getId());
                    job.save();
                }
            }
            catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to assign owner to job: " + item.getName(), e);
            }
        }
    }
}
