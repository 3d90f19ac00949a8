/*
 * Produces a one-column table headed "N" whose rows count from 1 up to a size computed by
 * evaluating the size expression against the table's variables.
 */
package com.alneren.sources;

import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Arrays;

import org.kohsuke.stapler.DataBoundConstructor;

public class SourceRange extends Source {

    public static final String id = "range";

    public final String size;

    @DataBoundConstructor
    public SourceRange(String size) {
        this.size = size;
    }

    @Override
    public void read(TableManager table) throws Exception {
        Object result = ValueExpression.evaluate(size, table.getVariables());
        // Evaluation errors come back as an Exception value rather than being thrown, so they are
        // checked for and rethrown with the message.
        if (result instanceof Exception) {
            String errorName = ((Exception)result).getMessage();
            String errorMessage = String.format("Unable to evaluate size: %s", errorName);
            throw new RuntimeException(errorMessage);
        }
        if (result == null) {
            String errorMessage = String.format("The size is blank");
            throw new RuntimeException(errorMessage);
        }
        // The coerced number is cast to int, so 3.7 gives rows 1 to 3, and a size of zero or less
        // leaves only the header row.
        int size = (int) ValueCoercion.asNumber(result);
        table.addRow(Arrays.asList("N"));
        table.setProgressRowCount(size);
        for (int i = 1; i <= size; i++) {
           table.addRow(Arrays.asList(i));
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Static Range";
        }
    }
}
