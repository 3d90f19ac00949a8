// Stand-in for Jenkins core's hudson.slaves.NodeProperty: configuration attached to a node, which may block
// queued items from starting on it.
package hudson.slaves;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.CauseOfBlockage;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class NodeProperty<N extends Node> implements Describable<NodeProperty<?>> {
    protected transient N node;

    protected void setNode(N node) {
        this.node = node;
    }

    @Override
    public NodePropertyDescriptor getDescriptor() {
        return (NodePropertyDescriptor) jenkins.model.Jenkins.get().getDescriptorOrDie(getClass());
    }

    public CauseOfBlockage canTake(Queue.BuildableItem item) {
        return null;
    }

    public NodeProperty<?> reconfigure(StaplerRequest2 req, JSONObject form) throws Descriptor.FormException {
        // The form is bound straight to this class; Jenkins builds the new property through its
        // descriptor's newInstance.
        return form == null ? null : req.bindJSON(getClass(), form);
    }
}
