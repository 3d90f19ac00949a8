// Stand-in for Jenkins core's hudson.model.BooleanParameterValue.
package hudson.model;

import hudson.EnvVars;

public class BooleanParameterValue extends ParameterValue {
    public final boolean value;

    public BooleanParameterValue(String name, boolean value, String description) {
        super(name, description);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void buildEnvironment(Run<?, ?> build, EnvVars env) {
        env.put(name, Boolean.toString(value));
    }

    @Override
    public String createVariableResolver(AbstractBuild<?, ?> build) {
        // This gives the string itself, while Jenkins returns a VariableResolver for it.
        return Boolean.toString(value);
    }
}
