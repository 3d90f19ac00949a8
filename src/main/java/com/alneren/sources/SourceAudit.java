/*
 * Supplies an audit trail table. In preview, read stops with a non-failure error saying the trail
 * is only visible on a run. On a real run it writes just the six-column header row (timestamp,
 * user, key, column, before, after).
 */
package com.alneren.sources;

import com.alneren.ErrorHandler;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Arrays;

import org.kohsuke.stapler.DataBoundConstructor;

public class SourceAudit extends Source {

    public static final String id = "audit";

    @DataBoundConstructor
    public SourceAudit() {
    }

    @Override
    public void read(TableManager table) throws Exception {
        if (table.isPreview()) {
            throw new ErrorHandler.NonFailureException("Audit trail only visible when job is run.");
        } else {
            table.addRow(Arrays.asList("Timestamp", "User", "Key", "Column", "Before", "After"));
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Audit Trail";
        }
    }
}
