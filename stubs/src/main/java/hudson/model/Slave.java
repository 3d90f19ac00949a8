// Stand-in for Jenkins core's hudson.model.Slave: an agent node. Agents are not rebuilt: an agent's computer
// runs callables in this JVM, and its remote folder is a folder of this machine.
package hudson.model;

import hudson.slaves.NodeProperty;
import hudson.slaves.NodePropertyDescriptor;
import hudson.util.DescribableList;

import java.io.File;
import java.io.IOException;

import jenkins.model.Jenkins;

public class Slave extends Node {
    private final String name;
    private final String remoteFS;
    private final String labelString;
    private DescribableList<NodeProperty<?>, NodePropertyDescriptor> nodeProperties = new DescribableList<>();
    private transient Computer computer;

    public Slave(String name, String remoteFS, String labelString) {
        this.name = name;
        this.remoteFS = remoteFS;
        this.labelString = labelString;
    }

    public String getRemoteFS() {
        return remoteFS;
    }

    @Override
    public String getNodeName() {
        return name;
    }

    @Override
    public String getLabelString() {
        return labelString;
    }

    @Override
    public DescribableList<NodeProperty<?>, NodePropertyDescriptor> getNodeProperties() {
        if (nodeProperties == null) nodeProperties = new DescribableList<>();
        return nodeProperties;
    }

    /** Saved in nodes/NAME/config.xml of the home folder, as Jenkins keeps agents. */
    @Override
    public void save() throws IOException {
        Items.getConfigFile(new File(Jenkins.get().getRootDir(), "nodes/" + name)).write(this);
    }

    @Override
    public synchronized Computer toComputer() {
        if (computer == null) computer = new Computer(this);
        return computer;
    }
}
