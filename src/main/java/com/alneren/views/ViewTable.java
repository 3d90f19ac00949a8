/*
 * Renders a table as a CSV file and, on close, records display settings for it in the table
 * metadata. These settings cover column formats, default date formats when dates occur, alignment,
 * a frozen column, grouping and per-column aggregates. Rows stream straight to a CSV writer, and
 * the only state gathered along the way is whether any cell held a date. In append mode the header
 * row is dropped, so added rows don't repeat it.
 */
package com.alneren.views;

import com.alneren.CsvUtils;
import com.alneren.ExcelDateTime;
import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableConsumer;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

@SuppressWarnings("unused")
public class ViewTable extends View {

    public static final String id = "table";

    public final Integer frozenColumn;
    public final boolean grouped;
    public final boolean linkPanel;
    /**
     * Maps column references to aggregation operations; on close they are resolved to column
     * positions, and references that match no column are ignored.
     */
    public Map<String, String> aggregate;

    @DataBoundConstructor
    public ViewTable(Integer frozenColumn, Boolean grouped, Boolean linkPanel, Map<String, String> aggregate) {
        this.frozenColumn = frozenColumn;
        // Null checkbox values count as false.
        this.grouped = grouped != null ? grouped : false;
        this.linkPanel = linkPanel != null ? linkPanel : false;
        this.aggregate = aggregate;
    }

    @DataBoundSetter
    public void setAggregateAsString(String aggregateAsString) {
        aggregate = ListUtils.stringToKeyValueMap(aggregateAsString);
    }

    public String getAggregateAsString() {
        return ListUtils.stringFromKeyValueMap(aggregate);
    }

    @Override
    public String getFileExt() {
        return "csv";
    }

    @Override
    public String getMimeType() {
        return "text/csv";
    }

    @Override
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier) throws IOException {
        return render(table, outputSupplier, false);
    }

    @Override
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier, boolean appending) throws IOException {
        if (appending) {
            // Appending leaves out the header; strings are quoted in both modes.
            return new Consumer(table, outputSupplier, CsvUtils.WriteOption.DROP_HEADER, CsvUtils.WriteOption.QUOTE_STRINGS);
        }
        return new Consumer(table, outputSupplier, CsvUtils.WriteOption.QUOTE_STRINGS);
    }

    // Inner classes

    private class Consumer implements TableConsumer {

        private final TableManager table;
        private final OutputSupplier outputSupplier;
        private final TableConsumer csvWriter;
        /**
         * Set once any row holds a date and never reset, so the scan is skipped for later rows.
         */
        private boolean hasDates = false;

        public Consumer(TableManager table, OutputSupplier outputSupplier, CsvUtils.WriteOption... options) throws IOException {
            this.table = table;
            this.outputSupplier = outputSupplier;
            OutputStream outputStream = outputSupplier.get(getFileExt(), getMimeType(), getCharset());
            this.csvWriter = CsvUtils.writeToCsv(outputStream, table.formatters(), options);
        }

        @Override
        public void accept(List<Object> row) throws IOException {
            if (!hasDates) {
                hasDates = row.stream().anyMatch(o -> o instanceof ExcelDateTime);
            }
            csvWriter.accept(row);
        }

        @Override
        public void close() throws IOException {
            // The CSV writer is closed before the metadata is built.
            csvWriter.close();

            // Set up the table metadata.
            JSONObject metadata = table.metadata();
            metadata.put("formats", table.formatStrings());
            if (hasDates) {
                metadata.put("defaultFormats", new String[] {
                    ExcelDateTime.Format.DATETIME.toString(),
                    ExcelDateTime.Format.DATE.toString(),
                    ExcelDateTime.Format.TIME.toString()
                });
            }
            // Alignment is recorded only if at least one column has a non-empty value.
            if (table.columnAlignment().stream().anyMatch(StringUtils::isNotEmpty)) {
                metadata.element("columnAlignment", table.columnAlignment());
            }
            if (ViewTable.this.frozenColumn != null) {
                metadata.put("frozenColumn", ViewTable.this.frozenColumn);
            }
            if (ViewTable.this.grouped) {
                List<String> aggregates = new ArrayList<>();
                // Grouping sums every column except the first, which is the group key; with 3
                // columns the list is [null, Sum, Sum].
                table.columns().forEach(c -> aggregates.add(aggregates.isEmpty() ? null : "Sum"));
                metadata.put("aggregateColumns", aggregates);
                metadata.put("groupByColumn", 0);
            }
            // Explicit aggregates are applied after grouping and replace its aggregateColumns
            // list. For example, {Amount: Avg} with Amount at index 2 of 3 columns gives [null,
            // null, Avg].
            if (ViewTable.this.aggregate != null && !ViewTable.this.aggregate.isEmpty()) {
                Map<Integer, String> aggregateMap = new HashMap<>();
                ViewTable.this.aggregate.forEach((columnRef, op) -> {
                    TableColumn column = table.getColumn(columnRef);
                    if (column != null) {
                        aggregateMap.put(column.index, op);
                    }
                });
                metadata.put("aggregateColumns", table.columns()
                    .map(column -> aggregateMap.get(column.index))
                    .collect(Collectors.toList()));
            }
            if (ViewTable.this.linkPanel) {
                metadata.put("linkPanel", true);
            }
            // The metadata is rendered last, once all the keys above have been set.
            renderMetadata(table, outputSupplier, "csv.metadata");
        }

    }

    // Descriptor

    @Extension
    public static class ViewDescriptor extends Descriptor<View> {
        @Override
        public String getDisplayName() {
            return "Table";
        }
    }
}
