// Stand-in for Jenkins core's hudson.model.ParameterValue: the value of one build parameter.
package hudson.model;

import hudson.EnvVars;

import java.io.Serializable;

public abstract class ParameterValue implements Serializable {
    protected final String name;
    private String description;

    protected ParameterValue(String name, String description) {
        this.name = name;
        this.description = description;
    }

    protected ParameterValue(String name) {
        this(name, null);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getValue() {
        return null;
    }

    public boolean isSensitive() {
        return false;
    }

    /** Adds this parameter to a build's environment. */
    public void buildEnvironment(Run<?, ?> build, EnvVars env) {
    }

    /** The value of this parameter as a build variable, or null. */
    public String createVariableResolver(AbstractBuild<?, ?> build) {
        return null;
    }
}
