/*
 * Gathers per-column statistics over a table's rows and, on close, writes suggested validation
 * rules as a JSON array. The first row creates one ColumnStats per header, named through a shared
 * RefBuilder so that duplicate headers get distinct names. Each later row feeds its values to the
 * matching columns, and close asks every column for at most one spreadsheet-formula rule.
 */
package com.alneren;

import com.alneren.views.View;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class TableAnalyser implements TableConsumer {

    private final View.OutputSupplier outputSupplier;

    private ColumnStats[] columns = null;
    private int rowCount = 0;

    public TableAnalyser(View.OutputSupplier outputSupplier) {
        this.outputSupplier = outputSupplier;
    }

    @Override
    public void accept(List<Object> row) throws IOException {
        if (columns == null) {

            // the first row holds the column names
            TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
            columns = row.stream().map(o -> new ColumnStats(o, refBuilder)).toArray(ColumnStats[]::new);

        } else {

            // Values past the header count are ignored, and a short row leaves its trailing
            // columns unsampled.
            for (int i = 0; i < columns.length && i < row.size(); i++) {
                columns[i].analyse(row.get(i));
            }

            rowCount++;
        }
    }

    @Override
    public void close() throws IOException {
        try (OutputStream stream = outputSupplier.get("json", "application/json", StandardCharsets.UTF_8)) {

            JSONArray suggestedRules = new JSONArray();

            // With no data rows, columns may still be null, so the output is an empty JSON array.
            if (rowCount > 0) {
                for (ColumnStats column : columns) {
                    column.addRules(suggestedRules);
                }
            }

            IOUtils.write(suggestedRules.toString(), stream, StandardCharsets.UTF_8);
        }
    }

    private static class ColumnStats {

        private final String name;
        private final PatternBuilder textMatcher;

        private boolean isNumber = true;

        public ColumnStats(Object name, TableColumn.RefBuilder refBuilder) {
            this.name = refBuilder.createRef(name);
            this.textMatcher = new PatternBuilder();
        }

        public void analyse(Object value) {

            textMatcher.addSample(value);

            // Stays true only while every sampled value is a Number; a single null or text value
            // turns it off for good.
            isNumber = isNumber && value instanceof Number;
        }

        public void addRules(JSONArray rules) {

            if (isNumber) {
                // For a column named Unit Price this gives =NOT(ISNUMBER('Unit Price')).
                rules.add(buildRule("=NOT(ISNUMBER(%s))", TableColumn.quoteName(name)));
            }
            else if (!textMatcher.hasFailed()) {
                // Quotes are doubled because the pattern sits inside a quoted string literal in
                // the formula, so a"b becomes a""b.
                String textPattern = textMatcher.build().replace("\"", "\"\"");
                rules.add(buildRule("=NOT(REGEXMATCH(%s,\"%s\"))", TableColumn.quoteName(name), textPattern));
            }
        }

        private JSONObject buildRule(String formula, Object... args) {

            JSONObject ruleObject = new JSONObject();
            ruleObject.put("rule", String.format(formula, args));
            ruleObject.put("column", name);

            return ruleObject;
        }
    }
}
