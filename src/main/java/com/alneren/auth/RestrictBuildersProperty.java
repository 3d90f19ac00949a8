/*
 * A node property that keeps a queued Project off this node unless every one of its build steps is
 * a DataBuilder or GroovyBuilder. The reason given names the first disallowed step.
 */
package com.alneren.auth;

import com.alneren.DataBuilder;
import com.alneren.GroovyBuilder;
import com.alneren.Messages;

import hudson.Extension;
import hudson.model.Node;
import hudson.model.Project;
import hudson.model.Queue;
import hudson.model.queue.CauseOfBlockage;
import hudson.slaves.NodeProperty;
import hudson.slaves.NodePropertyDescriptor;
import hudson.tasks.Builder;

import org.jvnet.localizer.Localizable;
import org.kohsuke.stapler.DataBoundConstructor;

public class RestrictBuildersProperty extends NodeProperty<Node> {
    @DataBoundConstructor
    public RestrictBuildersProperty() {
    }

    @Override
    public CauseOfBlockage canTake(Queue.BuildableItem item) {
        // Only Project tasks are inspected; other task types are never blocked.
        if (item.task instanceof Project) {
            Project<?, ?> project = (Project<?, ?>) item.task;
            for (Builder builder : project.getBuildersList()) {
                if (!canTake(builder)) {
                    // The display name of the first disallowed builder appears in the blockage
                    // message.
                    String name = builder.getDescriptor().getDisplayName();
                    Localizable message = Messages._RestrictBuildersProperty_RestrictedError(name);
                    return CauseOfBlockage.fromMessage(message);
                }
            }
        }
        // null tells the queue the node may take the item.
        return null;
    }

    private static boolean canTake(Builder builder) {
        return builder instanceof DataBuilder || builder instanceof GroovyBuilder;
    }

    @Extension
    public static class PropertyDescriptor extends NodePropertyDescriptor {
        @Override
        public String getDisplayName() {
            return Messages.RestrictBuildersProperty_DisplayName();
        }
    }
}
