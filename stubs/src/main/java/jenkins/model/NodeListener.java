// Stand-in for Jenkins core's jenkins.model.NodeListener: told when agent nodes are created.
package jenkins.model;

import hudson.model.Node;

public abstract class NodeListener {
    protected void onCreated(Node node) {
    }

    public static void fireOnCreated(Node node) {
        for (NodeListener l : Jenkins.get().getExtensionList(NodeListener.class)) l.onCreated(node);
    }
}
