// Stand-in for Jenkins core's hudson.model.PasswordParameterValue: a secret, kept out of build variables.
package hudson.model;

import hudson.EnvVars;
import hudson.util.Secret;

public class PasswordParameterValue extends ParameterValue {
    private final Secret value;

    public PasswordParameterValue(String name, String value, String description) {
        super(name, description);
        this.value = Secret.fromString(value);
    }

    @Override
    public Secret getValue() {
        return value;
    }

    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public void buildEnvironment(Run<?, ?> build, EnvVars env) {
        env.put(name, Secret.toString(value));
    }
}
