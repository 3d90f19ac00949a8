/*
 * Builds a table from another table named by ref, either copying that table's rows unchanged or
 * passing them through a PivotTable built from the configured rows, cols and data settings. Work
 * happens in two phases: accept registers the dependency on the referenced table and keeps the
 * index that read later uses to fetch it, and read then emits either the copied rows or the
 * pivot's output. When a pivot is used outside preview, a PivotMetadata consumer is attached to
 * the output so pivot metadata is stored on the table when output closes.
 */
package com.alneren.sources;

import com.alneren.ListUtils;
import com.alneren.PivotTable;
import com.alneren.TableCache;
import com.alneren.TableConsumerEx;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class SourcePivot extends Source {

    public static final String id = "pivot";

    public String ref;
    /**
     * Any of cols, rows or data being non-null switches accept and read from plain copying to
     * pivoting.
     */
    public List<Object> cols, rows;
    public List<List<Object>> data;

    @DataBoundConstructor
    public SourcePivot(String ref, List<Object> cols, List<Object> rows, List<List<Object>> data) {
        this.ref = ref;
        this.cols = cols;
        this.rows = rows;
        this.data = data;
    }

    @DataBoundSetter
    public void setRowsAsString(String rowsAsString) {
        this.rows = ListUtils.stringToList(rowsAsString, false);
    }

    public String getRowsAsString() {
        return ListUtils.stringFromList(this.rows);
    }

    @DataBoundSetter
    public void setColsAsString(String colsAsString) {
        this.cols = ListUtils.stringToList(colsAsString, false);
    }

    public String getColsAsString() {
        return ListUtils.stringFromList(this.cols);
    }

    @DataBoundSetter
    public void setDataAsString(String dataAsString) {
        this.data = ListUtils.stringToOpList(dataAsString);
    }

    public String getDataAsString() {
        return ListUtils.stringFromOpList(this.data);
    }

    /**
     * Index returned by the dependency registration in accept; read needs it to look up the
     * resolved referenced table, and it is not persisted.
     */
    private transient int refIndex;
    /**
     * Created in accept and cleared at the end of read, so it lives only for one accept/read
     * cycle.
     */
    private transient PivotTable pivotTable;

    @Override
    public void accept(TableManager table) {
        // Without any pivot settings the referenced table is passed through unchanged
        if (rows == null && cols == null && data == null) {
            pivotTable = null;
            refIndex = table.getDependencies().add(this.ref);
        } else {
            pivotTable = new PivotTable(rows, cols, data, false);
            // The pivot's addRow is registered along with the dependency, so by the time read runs
            // the pivot can iterate its own output.
            refIndex = table.getDependencies().add(this.ref, pivotTable::addRow);
            // Row metadata is only recorded for real runs, not for previews.
            if (!table.isPreview()) {
                table.onRowOutput(new PivotMetadata(table, pivotTable, this.ref));
            }
        }
    }

    @Override
    public void read(TableManager table) throws Exception {
        if (rows == null && cols == null && data == null) {
            TableManager refTable = table.getDependencies().getResolved(refIndex, this.ref);
            refTable.verifyHasTableData();
            try (TableCache.Reader refTableReader = refTable.getTableCache()) {
                // Copies every cached row of the referenced table into this table.
                refTableReader.forEachRow(table::addRow, true);
            }
        } else {
            // The referenced table must still have data even though the rows themselves come from
            // the pivot.
            table.getDependencies().getResolved(refIndex, this.ref).verifyHasTableData();
            int rowCount = 0;
            // After one pass pivotTable is null, so a second read without a new accept skips the
            // loop and ends in the no-content error.
            if (pivotTable != null) {
                // Progress is reported as a percentage supplied by the pivot rather than as a row
                // count.
                table.setProgress(pivotTable::progress, "%");
                for (List<Object> row : pivotTable) {
                    table.addRow(row);
                    rowCount++;
                }
                // Dropping the reference lets the pivot's accumulated data be garbage collected.
                pivotTable = null;
            }
            // A pivot that yields no rows at all, header included, fails the read instead of
            // producing an empty table.
            if (rowCount == 0) {
                throw new RuntimeException("No content in pivot table");
            }
        }
    }

    /**
     * Collects the numbers of the output's data rows as they are written, then on close stores the
     * pivot's metadata for those rows and the table's column indexes under the "pivotTable" key.
     */
    private static class PivotMetadata implements TableConsumerEx {
        private final TableManager table;
        private final PivotTable pivotTable;
        private final String ref;
        private final List<Integer> rows;

        public PivotMetadata(TableManager table, PivotTable pivotTable, String ref) {
            this.table = table;
            this.pivotTable = pivotTable;
            this.ref = ref;
            this.rows = new ArrayList<>();
        }

        @Override
        public void accept(List<Object> row, int rowNumber) throws IOException {
            // Row 0 is the header; data rows are stored zero-based
            if (rowNumber > 0) {
                // For example output row 1, the first data row, is stored as index 0.
                rows.add(rowNumber - 1);
            }
        }

        @Override
        public void close() throws IOException {
            // Column indexes are read at close time, when the output's columns are final.
            List<Integer> cols = table.columns().map(c -> c.index).collect(Collectors.toList());
            table.metadata().put("pivotTable", pivotTable.createMetadata(ref, rows, cols));
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Pivot Table";
        }
    }
}
