/*
 * Builds a table listing the notes attached to a referenced sheet, one row per note with the note
 * text, its column name and the full data row it sits on. accept registers the builder's addRow as
 * the consumer of the referenced sheet's rows; the builder keeps only rows that carry notes. read
 * resolves the reference and then emits a header and the note rows.
 */
package com.alneren.sources;

import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableNotes;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kohsuke.stapler.DataBoundConstructor;

public class SourceNotesReport extends Source {
    public static final String id = "notes";

    public String ref;
    private transient int refIndex;
    private transient ReportBuilder reportBuilder;

    @DataBoundConstructor
    public SourceNotesReport(String ref) {
        this.ref = ref;
    }

    @Override
    public void accept(TableManager table) {
        // The builder lives from accept to read, so each read needs a preceding accept.
        reportBuilder = new ReportBuilder(table);
        refIndex = table.getDependencies().add(ref, reportBuilder::addRow);
    }

    @Override
    public void read(TableManager table) throws Exception {
        reportBuilder.build();
        reportBuilder = null;
    }

    private class ReportBuilder {
        private final TableManager table;
        private final TableDependencyManager dependencies;
        /**
         * Rows that carry notes, keyed by data-row index counted from 0 after the header.
         */
        private final Map<Integer, List<Object>> noteRows;
        private TableNotes notes;
        private boolean initialized;
        private int rowNum;
        private RuntimeException buildError;

        public ReportBuilder(TableManager table) {
            this.table = table;
            this.dependencies = table.getDependencies();
            this.noteRows = new HashMap<>();
            this.rowNum = 0;
        }

        public void addRow(List<Object> row) {
            try {
                if (!initialized) {
                    // Skip the header row and look up the referenced sheet's notes
                    initialized = true;
                    TableManager refTable = dependencies.getResolved(refIndex, ref);
                    // The notes are read from the referenced table's context data; when absent,
                    // rows are ignored and build reports it.
                    notes = refTable.getContextData(TableNotes.class);
                } else if (notes != null && buildError == null) {
                    // Keep data rows that carry notes
                    if (notes.getCurrentRowValues() != null) {
                        noteRows.put(rowNum, row);
                    }
                    rowNum++;
                }
            } catch (RuntimeException e) {
                // An error stops collecting rows and is thrown from build.
                buildError = e;
            }
        }

        public void build() throws Exception {
            // Resolving the reference first ensures every row has passed through addRow before
            // notes are matched.
            TableManager refTable = dependencies.getResolved(refIndex, ref);
            if (buildError != null) throw buildError;
            if (notes == null) throw new RuntimeException("The referenced sheet has not persisted notes");
            String[] columnNames = refTable.columns().map(c -> c.name).toArray(String[]::new);

            table.addRow(buildHeader(columnNames));

            // With columns [A, B], a note "check" at column 1 on data row 0 gives the row
            // ["check", "B", values of data row 0].
            for (TableNotes.Instance note : notes) {
                String columnName = columnNames[note.getColumn()];
                List<Object> rowValues = noteRows.get(note.getRow());
                table.addRow(buildRow(note.getValue(), columnName, rowValues));
            }
        }

        private List<Object> buildHeader(String[] columnNames) {
            List<Object> row = new ArrayList<>(2 + columnNames.length);
            row.add("NOTE");
            row.add("COLUMN");
            row.addAll(Arrays.asList(columnNames));
            return row;
        }

        private List<Object> buildRow(String note, String columnName, List<Object> rowValues) {
            List<Object> row = new ArrayList<>(2 + rowValues.size());
            row.add(note);
            row.add(columnName);
            row.addAll(rowValues);
            return row;
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Notes Report";
        }
    }
}
