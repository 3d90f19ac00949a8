// Stand-in for Jenkins core's hudson.model.StringParameterDefinition.
package hudson.model;

import hudson.Extension;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public class StringParameterDefinition extends SimpleParameterDefinition {
    private final String defaultValue;

    public StringParameterDefinition(String name, String defaultValue, String description) {
        super(name);
        this.defaultValue = defaultValue;
        setDescription(description);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public ParameterValue createValue(String value) {
        return new StringParameterValue(getName(), value, getDescription());
    }

    @Override
    public ParameterValue createValue(StaplerRequest2 req, JSONObject jo) {
        return createValue(jo.optString("value"));
    }

    @Override
    public ParameterValue getDefaultParameterValue() {
        return createValue(defaultValue);
    }

    @Extension
    public static class DescriptorImpl extends ParameterDescriptor {
        public DescriptorImpl() {
            super(StringParameterDefinition.class);
        }
    }
}
