// Stand-in for Jenkins core's hudson.slaves.NodePropertyDescriptor.
package hudson.slaves;

import hudson.model.Descriptor;

public abstract class NodePropertyDescriptor extends Descriptor<NodeProperty<?>> {
    protected NodePropertyDescriptor() {
    }
}
