// Stand-in for Jenkins core's hudson.model.StringParameterValue.
package hudson.model;

import hudson.EnvVars;

import org.kohsuke.stapler.DataBoundConstructor;

public class StringParameterValue extends ParameterValue {
    public final String value;

    @DataBoundConstructor
    public StringParameterValue(String name, String value) {
        this(name, value, null);
    }

    public StringParameterValue(String name, String value, String description) {
        super(name, description);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void buildEnvironment(Run<?, ?> build, EnvVars env) {
        if (value != null) env.put(name, value);
    }

    @Override
    public String createVariableResolver(AbstractBuild<?, ?> build) {
        // Gives the bare value; Jenkins returns a resolver that answers only for this parameter's
        // name.
        return value;
    }

    @Override
    public String toString() {
        return "(StringParameterValue) " + name + "='" + value + "'";
    }
}
