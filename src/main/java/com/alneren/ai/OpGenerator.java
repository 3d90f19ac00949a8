/*
 * Turns a sheet's rows into a JSON list of suggested "add" operations, one per target column, each
 * with a column name and a spreadsheet formula. Rows arriving through accept are only buffered.
 * close then checks them and builds a prompt from the target table, the buffered rows and a sample
 * answer shape, and sends it to the configured chat API. Bare sheet and column names in the
 * reply's formulas are rewritten in quoted form. With no API key configured, each target column is
 * instead mapped to the input column with the same label, and the result is written to the output
 * supplier as UTF-8 JSON.
 */
package com.alneren.ai;

import com.alneren.DataSheet;
import com.alneren.TableColumn;
import com.alneren.TableConsumer;
import com.alneren.compiler.ValueCoercion;
import com.alneren.views.View;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class OpGenerator implements TableConsumer {
    private final String inputSheetName;
    /**
     * Every row passed to accept, in arrival order; the first one is later used as the list of
     * input column names.
     */
    private final List<List<Object>> inputRows;
    private final TargetFormat targetFormat;
    private final View.OutputSupplier outputSupplier;

    public OpGenerator(DataSheet inputSheet, Object targetFormat, View.OutputSupplier outputSupplier) throws IOException {
        this.inputSheetName = inputSheet.getName();
        this.inputRows = new ArrayList<>();
        // The target is resolved here rather than in close, so an IOException from the lookup or
        // CSV parse surfaces when the generator is built.
        this.targetFormat = loadTargetFormat(targetFormat);
        this.outputSupplier = outputSupplier;
    }

    @Override
    public void accept(List<Object> row) throws IOException {
        inputRows.add(row);
    }

    @Override
    public void close() throws IOException {
        // Generation runs before the output stream is requested, so a validation or request
        // failure throws without asking the supplier for any output.
        JSONArray suggestedOps = generateOps();
        try (OutputStream stream = outputSupplier.get("json", "application/json", StandardCharsets.UTF_8)) {
            IOUtils.write(suggestedOps.toString(), stream, StandardCharsets.UTF_8);
        }
    }

    private JSONArray generateOps() throws IOException {
        if (targetFormat == null) {
            throw new RuntimeException("Invalid target format");
        }
        // At least two rows are required; the first is read as column names when the answer is
        // parsed.
        if (inputRows.size() < 2) {
            throw new RuntimeException("Not enough source content");
        }
        // A new client is built from the current configuration on each run; with no auth key,
        // isActive is false and the placeholder path runs with no network request.
        OpenAiApi api = OpenAiApi.create();
        if (api.isActive()) {
            String response = api.submitChat(buildQuery());
            // The first buffered row is handed over as the input column names that the formula
            // fixer quotes.
            return parseResponse(response, inputSheetName, inputRows.get(0));
        }
        return placeholderResponseForTarget(targetFormat, inputSheetName);
    }

    private String buildQuery() throws IOException {
        String query = "For each column of the following target table, can you please define an Excel formula which populates it using the data from the following input table.\r\n"
                + "\r\n"
                + "${TARGET_TABLE}\r\n"
                + "\r\n"
                + "${INPUT_TABLE}\r\n"
                + "\r\n"
                + "When a formula references an input value located in \"Column X\" from \"Table Y\" it should be referenced as 'Table Y'!'Column X'.\r\n"
                + "\r\n"
                + "The result should be formatted in the following JSON format:\r\n"
                + "\r\n"
                + "${OUTPUT_FORMAT}\r\n"
                + "\r\n"
                + "Your answer should only contain the JSON result with no comments.";
        query = query.replace("${TARGET_TABLE}", targetFormat.getConfig());
        query = query.replace("${INPUT_TABLE}", buildTable("Input table", inputSheetName, inputRows));
        // Three sample entries show the expected array shape; parseResponse handles however many
        // entries the answer holds.
        query = query.replace("${OUTPUT_FORMAT}", buildOutputFormat(3));
        return query;
    }

    private static String buildTable(String type, String sheetName, List<List<Object>> rows) {
        return Utils.buildTable(type, sheetName, rows).toString(0);
    }

    /**
     * parseResponse reads each answer entry by the keys "column label" and "formula", so the
     * sample built here has to stay in step with it.
     */
    private static String buildOutputFormat(int size) {
        JSONArray outputFormat = new JSONArray();
        JSONObject outputColumn = Utils.buildColumn("", "column label", "", "formula");
        for (int i = 0; i < size; i++) {
            outputFormat.add(outputColumn);
        }
        return outputFormat.toString(0);
    }

    private static TargetFormat loadTargetFormat(Object targetFormat) throws IOException {
        // A JSON object names a predefined target by its "name" and "group" fields; optString
        // turns a missing field into an empty string.
        if (targetFormat instanceof JSONObject) {
            final String name = ((JSONObject)targetFormat).optString("name");
            final String group = ((JSONObject)targetFormat).optString("group");
            return TargetFormat.get(name, group);
        }
        // Any other value is read as CSV text and wrapped in an anonymous TargetFormat whose
        // config is the table JSON built once here.
        final String csvString = targetFormat.toString();
        final JSONObject targetConfig = Utils.buildTableFromCsv("Target table", csvString);
        return new TargetFormat(null) {
            @Override
            public String getConfig() throws IOException {
                return targetConfig.toString(0);
            }
        };
    }

    private static JSONArray placeholderResponseForTarget(TargetFormat target, String sheetName) throws IOException {
        JSONArray suggestedOps = new JSONArray();
        // The target config must hold a "columns" array whose entries each have a "label";
        // getString throws if one lacks it.
        JSONObject.fromObject(target.getConfig()).getJSONArray("columns").forEach(column -> {
            String label = ((JSONObject)column).getString("label");
            // For sheet Sales and label Total the formula is "=" plus quoted Sales, "!" and quoted
            // Total, pointing the target column at the same-named input column.
            String formula = String.format("=%s!%s", TableColumn.quoteName(sheetName), TableColumn.quoteName(label));
            JSONObject opObj = new JSONObject();
            opObj.put("id", "add");
            opObj.put("name", label);
            opObj.put("value", formula);
            suggestedOps.add(opObj);
        });
        return suggestedOps;
    }

    private static JSONArray parseResponse(String response, String sheetName, List<Object> sheetColumns) {
        final JSONArray suggestedOps = new JSONArray();
        final FormulaFixer formulaFixer = new FormulaFixer(sheetName, sheetColumns);
        // Entries whose "column label" or "formula" is missing or empty are dropped rather than
        // failing the whole answer.
        Utils.toJSONArray(response).forEach(column -> {
            final String label = ((JSONObject)column).optString("column label");
            final String formula = ((JSONObject)column).optString("formula");
            if (StringUtils.isNotEmpty(label) && StringUtils.isNotEmpty(formula)) {
                JSONObject opObj = new JSONObject();
                opObj.put("id", "add");
                opObj.put("name", label);
                opObj.put("value", formulaFixer.repair(formula));
                suggestedOps.add(opObj);
            }
        });
        return suggestedOps;
    }

    /**
     * Rewrites bare sheet and column references in model-written formulas into the form produced
     * by TableColumn.quoteName; searches and replacements are parallel lists, entry i of one
     * pairing with entry i of the other.
     */
    private static class FormulaFixer {
        private final List<Pattern> searches = new ArrayList<>();
        private final List<String> replacements = new ArrayList<>();

        public FormulaFixer(String sheetName, List<Object> sheetColumns) {
            sheetColumns.forEach(column -> {
                String columnName = ValueCoercion.asOutputString(column);
                String quotedColumnName = TableColumn.quoteName(columnName);
                // Only a name directly after "!" is matched, so a column name not preceded by "!"
                // is left unchanged.
                addFixPattern("!" + columnName, "!" + quotedColumnName);
            });
            String quotedSheetName = TableColumn.quoteName(sheetName);
            // The sheet pattern is added last, so repair applies it after every column pattern.
            addFixPattern(sheetName + "!", quotedSheetName + "!");
        }

        public String repair(String formula) {
            for(int i = 0; i < searches.size(); i++) {
                Pattern pattern = searches.get(i);
                String replacement = replacements.get(i);
                // Patterns and replacements are both literal, so $, dots or parentheses in names
                // match and insert as plain text.
                formula = pattern.matcher(formula).replaceAll(replacement);
            }
            // A missing leading "=" is added, e.g. "SUM(A)" becomes "=SUM(A)".
            if (!formula.startsWith("=")) {
                formula = "=" + formula;
            }
            return formula;
        }

        private void addFixPattern(String search, String replacement) {
            // Names that quoting leaves unchanged add no pattern, so repair does no work for them.
            if (!search.equals(replacement)) {
                searches.add(Pattern.compile(Pattern.quote(search)));
                replacements.add(Matcher.quoteReplacement(replacement));
            }
        }
    }
}
