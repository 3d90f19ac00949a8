/*
 * Defines a build parameter whose default is kept as a plain string. It produces
 * DateParameterValue objects from a string, from submitted form JSON, or from that default. The
 * descriptor registers the parameter under the symbols date and dateParam.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.SimpleParameterDefinition;

import net.sf.json.JSONObject;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.StaplerRequest2;

/**
 * Build parameter whose value is a date.
 */
public class DateParameterDefinition extends SimpleParameterDefinition {
    private static final long serialVersionUID = 4507167168175331189L;
    private final String defaultValue;

    @DataBoundConstructor
    public DateParameterDefinition(String name, String defaultValue, String description) {
        super(name);
        setDescription(description);
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public ParameterDefinition copyWithDefaultValue( ParameterValue defaultValue ) {
        // Only a DateParameterValue supplies a new default; any other value type returns this
        // definition unchanged.
        if ( defaultValue instanceof DateParameterValue ) {
            DateParameterValue value = (DateParameterValue) defaultValue;
            return new DateParameterDefinition(getName(), value.value, getDescription());
        } else {
            return this;
        }
    }

    @Override
    public ParameterValue createValue(String value) {
        return new DateParameterValue(getName(), value, getDescription());
    }

    public ParameterValue createValue(StaplerRequest2 req, JSONObject jo) {
        // After binding from the form JSON, the definition's description is copied onto the value.
        DateParameterValue value = req.bindJSON(DateParameterValue.class, jo);
        value.setDescription(this.getDescription());
        return value;
    }

    @Override
    public DateParameterValue getDefaultParameterValue() {
        return new DateParameterValue(getName(), defaultValue, getDescription());
    }

    @Extension @Symbol({"date","dateParam"})
    public static class Descriptor extends ParameterDescriptor {
        @Override
        public String getDisplayName() {
            return Messages.DateParameterDefinition_DisplayName();
        }
    }
}
