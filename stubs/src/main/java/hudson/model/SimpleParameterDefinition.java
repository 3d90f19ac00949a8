// Stand-in for Jenkins core's hudson.model.SimpleParameterDefinition: a parameter whose value comes from a string.
package hudson.model;

public abstract class SimpleParameterDefinition extends ParameterDefinition {
    protected SimpleParameterDefinition(String name) {
        super(name);
    }

    public abstract ParameterValue createValue(String value);
}
