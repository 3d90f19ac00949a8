/*
 * Builds a summary of a comparison table: counts of matches, mismatches per compared column, and
 * missing rows on each side, optionally split by cell notes. accept creates a ReportBuilder, which
 * registers itself as this table's row-output consumer, and registers the ref with addRow as its
 * row callback. Each row the ref produces therefore passes through addRow while the ref is being
 * built. The first such call loads the statistics, notes and column order, and later calls count
 * notes. read calls build, which waits for the ref, writes the count rows, and records filter
 * definitions for each summary row. As those rows are output, accept records their order, and
 * close stores the filters as "pivotTable" metadata.
 */
package com.alneren.sources;

import com.alneren.ListUtils;
import com.alneren.TableConsumerEx;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableNotes;
import com.alneren.TableStyles;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.kohsuke.stapler.DataBoundConstructor;

public class SourceComparisonSummary extends Source {

    public static final String id = "compare-summary";

    public String ref;

    private transient int refIndex;
    /**
     * Lives from accept to the end of read, so accept must run before read, and read sets it to
     * null once the report is built.
     */
    private transient ReportBuilder reportBuilder;

    @DataBoundConstructor
    public SourceComparisonSummary(String ref) {
        this.ref = ref;
    }

    @Override
    public void accept(TableManager table) {
        reportBuilder = new ReportBuilder(table);
        // The index returned here is what ReportBuilder uses to reach the resolved comparison
        // table and its context data.
        refIndex = table.getDependencies().add(ref, reportBuilder::addRow);
    }

    @Override
    public void read(TableManager table) throws Exception {
        reportBuilder.build();
        reportBuilder = null;
    }

    /**
     * Collects per-row note counts from the comparison table, writes the summary rows, and keeps
     * parallel lists (filter fields, column names, note sets, row order) from which close derives
     * the pivot filters.
     */
    private class ReportBuilder implements TableConsumerEx {

        private final TableManager table;
        private final TableDependencyManager dependencies;
        private int rowNum; // current row number
        private boolean initialized; // whether row handler has been initialized yet

        private SourceComparison.Statistics stats; // comparison statistics record

        private TableNotes notes; // cell notes
        private boolean filterOnNotes; // whether to filter on notes

        private List<Integer> columnOrder; // column arrangement
        private int resultPosition; // result column number
        private int keysPosition; // keys column number

        private boolean filterOnMissingNotes; // whether to filter on notes in missing rows
        /**
         * Holds an error caught in addRow; once it is set, counting stops, and build rethrows it.
         */
        private RuntimeException buildError;

        // Counters for notes applied to mismatch, missing, and new cells
        private Map<String, Integer> leftMissingNoteCounts = new LinkedHashMap<>();
        private Map<String, Integer> rightMissingNoteCounts = new LinkedHashMap<>();
        private List<MismatchNoteCounter> mismatchNoteCounts = new ArrayList<>();

        // Data for filter rows
        private List<Integer> filterFields = new ArrayList<>();
        private List<Object> filterColumnValues = new ArrayList<>();
        private List<Set<String>> filterNoteValues = new ArrayList<>();
        private List<Integer> rowOrder = new ArrayList<>(); // original row order

        public ReportBuilder(TableManager table) {
            this.table = table;
            this.dependencies = table.getDependencies();
            this.rowNum = 0;
            this.initialized = false;
            table.onRowOutput(this);
        }

        /**
         * The first row received only triggers initialization and is not counted, so rowNum counts
         * from zero starting with the second row.
         */
        public void addRow(List<Object> row) {
            try {
                if (!initialized) {
                    initialized = true;
                    TableManager refTable = dependencies.getResolved(refIndex, ref);
                    stats = refTable.getContextData(SourceComparison.Statistics.class);
                    notes = refTable.getContextData(TableNotes.class);
                    // Note filtering is used only when the comparison table has notes and uses the
                    // "record-pairs" format.
                    filterOnNotes = (notes != null) && stats.format.equals("record-pairs");
                    columnOrder = refTable.columns().map(c -> c.index).collect(Collectors.toList());
                    // Reference column indexes are turned into positions in the displayed column
                    // order, or -1 when the column is hidden. For example, with columnOrder
                    // [0,2,1] and a result index of 1, resultPosition is 2.
                    resultPosition = columnOrder.indexOf(stats.resultPosition);
                    keysPosition = columnOrder.indexOf(stats.keysPosition);
                    // Notes on missing rows are read from the keys column, so that column must be
                    // displayed.
                    filterOnMissingNotes = (filterOnNotes && (keysPosition != -1));
                    for (int i = 0; i < stats.comparedColumnNames.length; i++) {
                        // Counters are created after stats and columnOrder are set, because the
                        // constructor reads both; there is one per compared column, in column
                        // order.
                        MismatchNoteCounter noteCounter = new MismatchNoteCounter(refTable, i);
                        mismatchNoteCounts.add(noteCounter);
                    }
                } else if (filterOnNotes && (buildError == null)) {
                    for (MismatchNoteCounter noteCounter : mismatchNoteCounts) {
                        // A compared column's note is counted only when its mismatch style
                        // instance reports this row as its last row position; a column without a
                        // style instance is never counted.
                        if (noteCounter.style != null && noteCounter.style.getLastRowPosition() == rowNum) {
                            countNotesForCurrentRow(noteCounter.noteCounts, noteCounter.notePosition);
                        }
                    }
                    // A row whose result cell equals the left or right missing-result text adds
                    // its keys-column note to that side's counts.
                    if (filterOnMissingNotes && stats.leftMissingResult.equals(row.get(resultPosition))) {
                        countNotesForCurrentRow(leftMissingNoteCounts, keysPosition);
                    }
                    if (filterOnMissingNotes && stats.rightMissingResult.equals(row.get(resultPosition))) {
                        countNotesForCurrentRow(rightMissingNoteCounts, keysPosition);
                    }
                    rowNum++;
                }
            } catch (RuntimeException e) {
                buildError = e;
            }
        }

        public void build() throws Exception {

            /** Force resolved job to finish after processing done in row handler above */
            dependencies.getResolved(refIndex, ref);

            /** Throw any error recorded by the row handler */
            if (buildError != null) {
                throw buildError;
            }

            // stats stays null when addRow never ran, so there were no comparison rows to
            // initialize from.
            if (stats == null) {
                throw new RuntimeException("Comparison statistics are not available");
            }

            // The result column is always the first filter field; close checks this slot for -1 to
            // decide whether to output pivot metadata.
            filterFields.add(resultPosition);

            // Output count rows
            outputRow(Arrays.asList("RESULT", "MISMATCH COLUMN", "NOTES", "COUNT"));
            // Summary rows come out as the header, Matches, Mismatches, then one row per compared
            // column followed by its note rows, and finally each missing side with its note rows.
            outputRow(Arrays.asList("Matches", null, null, stats.matchCount));
            outputRow(Arrays.asList("Mismatches", null, null, stats.mismatchCount));

            for (int i = 0; i < stats.comparedColumnNames.length; i++) {

                // Update filter metadata
                if (stats.format.equals("record-pairs")) {
                    // In "record-pairs" column i has two value columns after the keys, for example
                    // afterKeysPosition 3 and i 1 give 5 and 6. If either is hidden, continue also
                    // skips this column's mismatch and note rows.
                    int valuePosition1 = stats.afterKeysPosition + (i * 2);
                    int valuePosition2 = stats.afterKeysPosition + (i * 2) + 1;
                    valuePosition1 = columnOrder.indexOf(valuePosition1);
                    valuePosition2 = columnOrder.indexOf(valuePosition2);
                    if (valuePosition1 == -1 || valuePosition2 == -1) {
                        continue;
                    }
                    filterFields.add(valuePosition1);
                    filterFields.add(valuePosition2);
                }
                else if (stats.format.equals("field-pairs")) {
                    // In "field-pairs" one column holds the field name, followed by two value
                    // columns, and they are added once. If any is hidden, break ends the loop, so
                    // no per-column mismatch rows are written.
                    if (i == 0) {
                        int colPosition = stats.afterKeysPosition;
                        int valuePosition1 = stats.afterKeysPosition + 1;
                        int valuePosition2 = stats.afterKeysPosition + 2;
                        colPosition = columnOrder.indexOf(colPosition);
                        valuePosition1 = columnOrder.indexOf(valuePosition1);
                        valuePosition2 = columnOrder.indexOf(valuePosition2);
                        if (colPosition == -1 || valuePosition1 == -1 || valuePosition2 == -1) {
                            break;
                        }
                        filterFields.add(colPosition);
                        filterFields.add(valuePosition1);
                        filterFields.add(valuePosition2);
                    }
                    // Each compared column name is kept so that createMetadata can build one
                    // field-name filter per column.
                    filterColumnValues.add(stats.comparedColumnNames[i]);
                }

                // Output column mismatch rows
                String fieldName = stats.comparedColumnNames[i];
                int fieldValue = stats.mismatchCounts[i];
                outputRow(Arrays.asList("Mismatches", fieldName, null, fieldValue));

                // Output mismatch note counts if available
                if (this.filterOnNotes) {
                    // mismatchNoteCounts has one entry per compared column, so index i is this
                    // column's counter.
                    Map<String, Integer> noteCounts = mismatchNoteCounts.get(i).noteCounts;
                    addNoteFiltersToTable(noteCounts, filterNoteValues, "Mismatches", fieldName);
                }
            }

            if (this.filterOnMissingNotes) {
                // The keys column goes last among the filter fields, which is why the missing-row
                // note filters use the final slot.
                filterFields.add(this.keysPosition);
            }

            // Output missing record counts
            outputRow(Arrays.asList(stats.leftMissingResult, null, null, stats.leftMissingCount));
            if (this.filterOnMissingNotes) {
                addNoteFiltersToTable(this.leftMissingNoteCounts, filterNoteValues, stats.leftMissingResult, null);
            }
            outputRow(Arrays.asList(stats.rightMissingResult, null, null, stats.rightMissingCount));
            if (this.filterOnMissingNotes) {
                addNoteFiltersToTable(this.rightMissingNoteCounts, filterNoteValues, stats.rightMissingResult, null);
            }
        }

        private void outputRow(List<Object> row) throws IOException {
            table.addRow(row);
        }

        @Override
        public void accept(List<Object> row, int rowNumber) throws IOException {
            // Record original row order, skipping the header row
            if (!(rowNumber > 0)) {
                return;
            }
            rowOrder.add(rowNumber - 1);
        }

        @Override
        public void close() throws IOException {
            // Output pivot table only if the result column is present
            if (!(filterFields.get(0) != -1)) {
                return;
            }
            // Preview runs never get pivot metadata.
            if (table.isPreview()) {
                return;
            }
            int columnCount = (int) table.columns().count();
            Map<String, Object> metadata = createMetadata(ref, stats, columnCount);
            table.metadata().put("pivotTable", metadata);
        }

        private void countNotesForCurrentRow(Map<String, Integer> noteCounts, int notePosition) {
            // A missing note array or cell counts as "" and values are trimmed. For example, notes
            // "ok ", "ok" and null give {"ok":2, "":1} in first-seen order.
            String[] noteValues = notes.getCurrentRowValues();
            String noteValue = (noteValues != null) ? noteValues[notePosition] : null;
            noteValue = ((noteValue != null) ? noteValue.trim() : "");
            int noteCount = noteCounts.getOrDefault(noteValue, 0);
            noteCounts.put(noteValue, noteCount + 1);
        }

        private void addNoteFiltersToTable(Map<String, Integer> noteCounts, List<Set<String>> filterNoteValues, String... extraColumns) throws IOException {
            // Output note count rows, with the empty note last
            Integer noNoteCount = noteCounts.remove("");
            if (noNoteCount != null) {
                noteCounts.put("", noNoteCount);
            }
            for (Map.Entry<String, Integer> note : noteCounts.entrySet()) {
                String noteValue = (note.getKey().isEmpty() ? "(No Note)" : note.getKey());
                // extraColumns[0] is the result label and extraColumns[1] is the column name, or
                // null for missing rows.
                outputRow(Arrays.asList(extraColumns[0], extraColumns[1], noteValue, note.getValue()));
            }
            // Save note values for each note counts map
            filterNoteValues.add(noteCounts.keySet());
        }

        private Map<String, Object> createMetadata(String sourceRef, SourceComparison.Statistics stats, int columnCount) {
            // Each filter array has one slot per filter field, with null where there is no
            // condition, and slot 0 holds the result. Values are prefixed "=" for a result or
            // column name, "." for the mismatch style, and "#" for a note.
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("source", sourceRef);
            metadata.put("colFields", Collections.emptyList());
            metadata.put("colValues", IntStream.range(0, columnCount).mapToObj(col -> Collections.emptyList()).toArray());
            List<Object> filterValues = new ArrayList<>();
            metadata.put("rowFields", filterFields);
            Object[] filterValue;

            // Matches row filter
            filterValue = new Object[filterFields.size()];
            filterValue[0] = "=" + stats.matchResult;
            filterValues.add(filterValue);

            // Mismatches row filter
            filterValue = new Object[filterFields.size()];
            filterValue[0] = "=" + stats.mismatchResult;
            filterValues.add(filterValue);

            // Column mismatch row filters, with note filters
            if (stats.format.equals("record-pairs")) {
                // i walks value pairs at slots 1-2, 3-4 and so on. For example, fields [result,
                // a1, a2, b1, b2, keys] give i of 1 and 3, with note sets (i-1)/2 of 0 and 1. The
                // trailing keys slot is never taken as a pair.
                for (int i = 1; i + 1 < filterFields.size(); i += 2) {
                    filterValue = new Object[filterFields.size()];
                    filterValue[0] = "=" + stats.mismatchResult;
                    // Filter on mismatched field values and styles
                    filterValue[i] = "." + stats.mismatchStyle;
                    filterValue[i + 1] = "." + stats.mismatchStyle;
                    filterValues.add(filterValue);

                    if (!this.filterNoteValues.isEmpty()) {
                        Set<String> noteValues = this.filterNoteValues.get((i - 1) / 2);
                        // Note filters go into slot i+1, the second value column, which is the
                        // same column that MismatchNoteCounter reads notes from.
                        addNoteFiltersToMetadata(noteValues, filterValues, filterValue, i + 1);
                    }
                }
            } else if (stats.format.equals("field-pairs")) {
                for (int i = 0; i < filterColumnValues.size(); i++) {
                    // Size 4 matches filterFields here (result, field name and two values), since
                    // notes are never filtered in this format.
                    filterValue = new Object[4];
                    filterValue[0] = "=" + stats.mismatchResult;
                    // Filter on field name and mismatched field values and styles
                    filterValue[1] = "=" + filterColumnValues.get(i);
                    filterValue[2] = "." + stats.mismatchStyle;
                    filterValue[3] = "." + stats.mismatchStyle;
                    filterValues.add(filterValue);
                }
            }

            // Missing records row filters
            filterValue = new Object[filterFields.size()];
            filterValue[0] = "=" + stats.leftMissingResult;
            filterValues.add(filterValue);
            if (this.filterOnMissingNotes) {
                // The left and right missing note sets were the last two added in build, so they
                // sit at size-2 and size-1.
                Set<String> noteValues = this.filterNoteValues.get(this.filterNoteValues.size() - 2);
                addNoteFiltersToMetadata(noteValues, filterValues, filterValue, filterValue.length - 1);
            }
            filterValue = new Object[filterFields.size()];
            filterValue[0] = "=" + stats.rightMissingResult;
            filterValues.add(filterValue);
            if (this.filterOnMissingNotes) {
                Set<String> noteValues = this.filterNoteValues.get(this.filterNoteValues.size() - 1);
                addNoteFiltersToMetadata(noteValues, filterValues, filterValue, filterValue.length - 1);
            }

            // Restore filter data to original order
            List<Object> sortedFilterValues = new ArrayList<>();
            // rowOrder lists, in output order, the index of each summary row as built, so the
            // filters end up in the same order as the rows that were actually output.
            for (int index : rowOrder) {
                sortedFilterValues.add(filterValues.get(index));
            }
            metadata.put("rowValues", sortedFilterValues);

            return metadata;
        }

        private void addNoteFiltersToMetadata(Set<String> noteValues, List<Object> filterValues, Object[] filterValueBase, int filterPosition) {
            for (String noteValue : noteValues) {
                noteValue = ListUtils.stringFromList(Arrays.asList(noteValue));
                // Each note filter copies its base row's conditions and adds the note condition in
                // the given slot.
                Object[] filterValue = Arrays.copyOf(filterValueBase, filterValueBase.length);
                filterValue[filterPosition] = "#" + noteValue;
                filterValues.add(filterValue);
            }
        }

        private class MismatchNoteCounter {
            final TableStyles.Instance style;
            final int notePosition;
            final Map<String, Integer> noteCounts;

            public MismatchNoteCounter(TableManager refTable, Integer refColumn) {
                // The style instance whose reference equals this column's index; when there is
                // none it stays null and the column's notes are never counted.
                this.style = refTable.styles().getInstances().stream().filter(
                        s -> refColumn.equals(s.getReference())
                ).findFirst().orElse(null);
                // The note column is the second value column of pair refColumn (afterKeysPosition
                // + 2*refColumn + 1), converted to its displayed position.
                this.notePosition = columnOrder.indexOf(stats.afterKeysPosition + (refColumn * 2) + 1);
                this.noteCounts = new LinkedHashMap<>();
            }
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Comparison Summary";
        }
    }
}
