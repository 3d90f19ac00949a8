// Stand-in for Jenkins core's hudson.model.BooleanParameterDefinition.
package hudson.model;

import hudson.Extension;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public class BooleanParameterDefinition extends SimpleParameterDefinition {
    private final boolean defaultValue;

    public BooleanParameterDefinition(String name, boolean defaultValue, String description) {
        super(name);
        this.defaultValue = defaultValue;
        setDescription(description);
    }

    @Override
    public ParameterValue createValue(String value) {
        return new BooleanParameterValue(getName(), Boolean.parseBoolean(value), getDescription());
    }

    @Override
    public ParameterValue createValue(StaplerRequest2 req, JSONObject jo) {
        // Only the "value" key is read, and a missing one gives false, while Jenkins binds the
        // whole JSON object to a BooleanParameterValue.
        return createValue(jo.optString("value"));
    }

    @Override
    public ParameterValue getDefaultParameterValue() {
        return new BooleanParameterValue(getName(), defaultValue, getDescription());
    }

    @Extension
    public static class DescriptorImpl extends ParameterDescriptor {
        public DescriptorImpl() {
            super(BooleanParameterDefinition.class);
        }
    }
}
