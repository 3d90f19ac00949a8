package com.alneren;

import hudson.model.StringParameterValue;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Value of a {@link DateParameterDefinition}: the date as entered.
 */
public class DateParameterValue extends StringParameterValue {
    private static final long serialVersionUID = -6718452093421165307L;

    @DataBoundConstructor
    public DateParameterValue(String name, String value, String description) {
        super(name, value, description);
    }
}
