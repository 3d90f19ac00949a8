/*
 * Lets a node carry an owner and keeps builds of other users' jobs off an owned node. The owner id
 * is stored on the node property. For each queued item, canTake checks whether the item's job has
 * the same owner, and a node without an owner accepts everything. Only administrators may change
 * or drop the property through configuration: reconfigure keeps the current instance for everyone
 * else, and readResolve swaps a submitted copy for the existing one. The descriptor fills the
 * owner choice and the lists of computers and labels the current user may use.
 */
package com.alneren.auth;

import com.alneren.Messages;
import com.michelin.cio.hudson.plugins.rolestrategy.AuthorizationType;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;

import hudson.Extension;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.User;
import hudson.model.queue.CauseOfBlockage;
import hudson.security.AccessControlled;
import hudson.slaves.NodeProperty;
import hudson.slaves.NodePropertyDescriptor;
import hudson.util.ListBoxModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.jvnet.localizer.Localizable;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

public class ComputerAuthProperty extends NodeProperty<Node> {

    /**
     * Null means the node has no owner and is open to all.
     */
    private String ownerId = null;

    public static ComputerAuthProperty get(Computer computer) {
        return computer != null ? get(computer.getNode()) : null;
    }

    public static ComputerAuthProperty get(Node node) {
        return node != null ? node.getNodeProperty(ComputerAuthProperty.class) : null;
    }

    /**
     * Adds a new property when none exists; the caller still has to save the node.
     */
    public static ComputerAuthProperty create(Node node) {
        ComputerAuthProperty property = node.getNodeProperty(ComputerAuthProperty.class);
        if (property == null) {
            property = new ComputerAuthProperty();
            node.getNodeProperties().add(property);
        }
        return property;
    }

    @DataBoundConstructor
    public ComputerAuthProperty() {

    }

    @DataBoundSetter
    public void setOwnerId(String ownerId) {
        // The "- No Owner -" choice submits an empty value, which is stored as null.
        this.ownerId = StringUtils.isEmpty(ownerId) ? null : ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public static String getOwnerId(Computer computer) {
        ComputerAuthProperty property = ComputerAuthProperty.get(computer);
        return property != null ? property.getOwnerId() : null;
    }

    /**
     * Tasks that are not jobs count as having no owner, so an owned node blocks them. With owner
     * alice, a job owned by alice gets null and may run, while one owned by bob or by nobody is
     * blocked.
     */
    public CauseOfBlockage canTake(Queue.BuildableItem item) {
        String jobOwnerId = null;
        if (item.task instanceof Job<?,?>) {
            Job<?,?> job = ((Job<?,?>)item.task);
            jobOwnerId = JobAuthProperty.getOwnerId(job);
        }
        return canUserAccess(jobOwnerId);
    }

    public CauseOfBlockage canUserAccess(String userId) {
        // Null grants access; any other result is the reason shown for the blocked item.
        if (this.ownerId == null || this.ownerId.equals(userId))
            return null;
        Localizable message = Messages._ComputerAuthProperty_PrivateNodeError();
        return CauseOfBlockage.fromMessage(message);
    }

    public static boolean isOwner(PermissionEntry sid, Computer computer) {
        // Groups are never owners; on a node without an owner the comparison is made with null and
        // returns false.
        if (sid == null || sid.getType() == AuthorizationType.GROUP)
            return false;
        return sid.getSid().equals(getOwnerId(computer));
    }

    @Override
    public NodeProperty<?> reconfigure(StaplerRequest2 req, JSONObject form) throws Descriptor.FormException {
        Computer computer = getComputerContext(req);
        // Non-administrators get this same instance back, so the submitted owner is ignored.
        if (computer != null && computer.hasPermission(Jenkins.ADMINISTER))
            return super.reconfigure(req, form);
        return this;
    }

    protected Object readResolve() throws ObjectStreamException {
        // Outside a request, or when the request is not on a computer, the deserialized value is
        // kept as it is.
        Computer computer = getComputerContext(Stapler.getCurrentRequest2());
        // prevent unauthorized users from removing the property
        if (computer != null && !computer.hasPermission(Jenkins.ADMINISTER)) {
            ComputerAuthProperty original = get(computer);
            // A node that had no property gets an empty one, so no owner can be set this way.
            return original != null ? original : new ComputerAuthProperty();
        }
        return this;
    }

    private static Computer getComputerContext(StaplerRequest2 req) {
        // The nearest access-controlled object in the request path sets the context.
        AccessControlled context = req != null ? req.findAncestorObject(AccessControlled.class) : null;
        return context instanceof Computer ? (Computer)context : null;
    }

    @Extension
    public static class PropertyDescriptor extends NodePropertyDescriptor {

        @Override
        public String getDisplayName() {
            return Messages.ComputerAuthProperty_DisplayName();
        }

        public ListBoxModel doFillOwnerIdItems(@AncestorInPath Computer computer) {
            List<ListBoxModel.Option> userList = new ArrayList<>();
            String ownerId = ComputerAuthProperty.getOwnerId(computer);
            // The first option has an empty value and is selected when the node has no owner; each
            // user's option is selected when its id equals the owner id.
            userList.add(new ListBoxModel.Option("- No Owner -", "", ownerId == null));
            User.getAll().forEach(user -> {
                String userId = user.getId();
                String userName = user.getDisplayName();
                userList.add(new ListBoxModel.Option(userName, userId, userId.equals(ownerId)));
            });
            return new ListBoxModel(userList);
        }

        public ListBoxModel doFillComputerItems() {
            ListBoxModel computers = new ListBoxModel();

            User user = User.current();
            String userId = user != null ? user.getId() : null;

            for (Computer computer : Jenkins.get().getComputers()) {
                ComputerAuthProperty property = ComputerAuthProperty.get(computer);
                // Unowned computers and those owned by the current user are listed; with no
                // current user the id is null, so only unowned ones remain.
                if (property == null || property.canUserAccess(userId) == null)
                    computers.add(new ListBoxModel.Option(computer.getDisplayName()));
            }
            return computers;
        }

        public ListBoxModel doFillLabelItems() {
            // Case-insensitive ordering sorts the labels and merges names that differ only in
            // case, keeping the first one added.
            TreeSet<String> labelSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            User user = User.current();
            String userId = user != null ? user.getId() : null;

            for (Computer computer : Jenkins.get().getComputers()) {
                ComputerAuthProperty property = ComputerAuthProperty.get(computer);
                if (property == null || property.canUserAccess(userId) == null) {
                    computer.getAssignedLabels().forEach(label -> labelSet.add(label.toString()));
                }
            }

            ListBoxModel labels = new ListBoxModel();
            labelSet.forEach(label -> labels.add(new ListBoxModel.Option(label)));
            return labels;
        }
    }
}
