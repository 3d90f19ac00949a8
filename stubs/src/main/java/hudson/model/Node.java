// Stand-in for Jenkins core's hudson.model.Node: a machine that runs builds (Jenkins itself, or an agent).
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.slaves.NodeProperty;
import hudson.slaves.NodePropertyDescriptor;
import hudson.util.DescribableList;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jenkins.model.Jenkins;

public abstract class Node extends AbstractModelObject implements Describable<Node>, AccessControlled, Saveable {
    public abstract String getNodeName();

    public abstract String getLabelString();

    public abstract DescribableList<NodeProperty<?>, NodePropertyDescriptor> getNodeProperties();

    public abstract Computer toComputer();

    @Override
    public String getDisplayName() {
        return getNodeName();
    }

    public Label getSelfLabel() {
        return new Label(getNodeName().isEmpty() ? "built-in" : getNodeName());
    }

    /**
     * Builds a new, modifiable set on each call from the self label and the label string split on
     * whitespace; Jenkins core also adds labels from LabelFinder extensions and returns an
     * unmodifiable set.
     */
    public Set<Label> getAssignedLabels() {
        Set<Label> labels = new HashSet<>();
        labels.add(getSelfLabel());
        String s = getLabelString();
        if (s != null) {
            for (String l : s.trim().split("\\s+")) {
                if (!l.isEmpty()) labels.add(new Label(l));
            }
        }
        return labels;
    }

    public <T extends NodeProperty> T getNodeProperty(Class<T> clazz) {
        for (NodeProperty<?> p : getNodeProperties()) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        return null;
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(toComputer());
    }

    @Override
    public void save() throws IOException {
        Jenkins.get().save();
    }
}
