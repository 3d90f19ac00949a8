/*
 * Base class for build steps that force their project onto the Jenkins controller. A transient
 * action factory attaches one shared label-assignment action to every queue item. That action
 * returns the controller's own label when the task is a project whose builder list yields an entry
 * for this class, and null otherwise, which leaves label choice unchanged.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Label;
import hudson.model.Project;
import hudson.model.Queue;
import hudson.model.labels.LabelAssignmentAction;
import hudson.model.queue.SubTask;
import hudson.tasks.Builder;

import java.util.Collection;
import java.util.Collections;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

public abstract class RestrictToMasterBuilder extends Builder
{
    @Extension
    public static class ActionFactory extends TransientActionFactory<Queue.Item>
    {
        /**
         * A single action instance is shared by all queue items; returning null for the icon keeps
         * it out of the UI.
         */
        private static final Collection<Action> ACTIONS = Collections.singleton(new LabelAssignmentAction() {
            public String getIconFileName()
            {
                return null;
            }


            public String getDisplayName()
            {
                return null;
            }


            public String getUrlName()
            {
                return null;
            }


            public Label getAssignedLabel(SubTask task)
            {
                if ((task instanceof Project) && (((Project<?,?>)task).getBuildersList().get(RestrictToMasterBuilder.class) != null))
                    return Jenkins.get().getSelfLabel();
                return null;
            }
        });


        public Class<Queue.Item> type()
        {
            return Queue.Item.class;
        }


        @Override
        public Collection<? extends Action> createFor(Queue.Item target)
        {
            return ACTIONS;
        }
    }
}
