// Stand-in for Jenkins core's hudson.model.ParametersDefinitionProperty: the parameters a job asks for.
package hudson.model;

import hudson.Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Jenkins core's class is also an Action that starts a parameterized build, but this stub only
 * holds the definitions.
 */
public class ParametersDefinitionProperty extends JobProperty<Job<?, ?>> {
    private final List<ParameterDefinition> parameterDefinitions;

    public ParametersDefinitionProperty(List<ParameterDefinition> parameterDefinitions) {
        this.parameterDefinitions = parameterDefinitions != null ? parameterDefinitions : new ArrayList<>();
    }

    public ParametersDefinitionProperty(ParameterDefinition... parameterDefinitions) {
        this(new ArrayList<>(List.of(parameterDefinitions)));
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public ParameterDefinition getParameterDefinition(String name) {
        for (ParameterDefinition d : parameterDefinitions) {
            if (d.getName().equals(name)) return d;
        }
        return null;
    }

    @Extension
    public static class DescriptorImpl extends JobPropertyDescriptor {
        public DescriptorImpl() {
            super(ParametersDefinitionProperty.class);
        }
    }
}
