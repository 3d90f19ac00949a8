/*
 * Supplies a static table whose read adds no rows and only sets the progress row count to zero, so
 * whatever rows the table gets come from elsewhere.
 */
package com.alneren.sources;

import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import org.kohsuke.stapler.DataBoundConstructor;

public class SourceBlank extends Source {

    public static final String id = "blank";

    @DataBoundConstructor
    public SourceBlank() {
    }

    @Override
    public void read(TableManager table) throws Exception {
        table.setProgressRowCount(0);
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Static Table";
        }
    }
}
