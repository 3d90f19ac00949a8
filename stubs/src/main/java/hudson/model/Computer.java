// Stand-in for Jenkins core's hudson.model.Computer: the running side of a node; agents are not rebuilt,
// so every computer's channel runs callables in this JVM.
package hudson.model;

import hudson.remoting.LocalChannel;
import hudson.remoting.VirtualChannel;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;

import jenkins.model.Jenkins;

public class Computer extends Actionable implements AccessControlled {
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Computer.class, "Agent");
    public static final Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", Jenkins.ADMINISTER);
    public static final Permission DELETE = new Permission(PERMISSIONS, "Delete", Jenkins.ADMINISTER);
    public static final Permission CREATE = new Permission(PERMISSIONS, "Create", Jenkins.ADMINISTER);
    public static final Permission CONNECT = new Permission(PERMISSIONS, "Connect", Jenkins.ADMINISTER);
    public static final Permission BUILD = new Permission(PERMISSIONS, "Build", Jenkins.ADMINISTER);

    private final Node node;

    public Computer(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public String getName() {
        return node.getNodeName();
    }

    @Override
    public String getDisplayName() {
        return node.getNodeName().isEmpty() ? "Built-In Node" : node.getNodeName();
    }

    public String getUrl() {
        return "computer/" + (getName().isEmpty() ? "(built-in)" : getName()) + "/";
    }

    public java.util.Set<Label> getAssignedLabels() {
        return node.getAssignedLabels();
    }

    public boolean isOnline() {
        // Always true here. In Jenkins a computer is online only while its agent is connected.
        return true;
    }

    public boolean isOffline() {
        return false;
    }

    public VirtualChannel getChannel() {
        return LocalChannel.INSTANCE;
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }
}
