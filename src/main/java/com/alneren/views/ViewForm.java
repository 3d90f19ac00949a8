/*
 * Renders a table as an OWF form file. The file is a JSON array of the configured fields, with the
 * table inserted as one "csv" field, and formulas in input fields and editable options are
 * evaluated before writing. The view must receive accept(TableManager) before render, because
 * accept builds the ExpressionTracker that the render Consumer's constructor reads; close releases
 * that tracker. The Consumer builds the combined field list up front. It then streams table rows
 * either into the JSON field (for previews) or into a separate CSV output, and on close writes the
 * OWF file followed by the metadata. The static helpers turn evaluated formula results into field
 * strings, choice lists and readonly flags.
 */
package com.alneren.views;

import com.alneren.CsvUtils;
import com.alneren.ExcelDateTime;
import com.alneren.JenkinsUtils;
import com.alneren.ListUtils;
import com.alneren.OwfUtils;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.charts.DependencyType;
import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpressionSet;
import com.alneren.compiler.ValueFormatter;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

@SuppressWarnings("unused")
public class ViewForm extends View implements View.WithDependents {

    public static final String id = "form";

    /**
     * Pattern applied to date results in fieldValueAsString; it is static, so all form instances
     * share it.
     */
    private static final ValueFormatter HTML_DATE_FORMAT = ValueFormatter.create("yyyy-mm-dd");

    /**
     * These optional table properties are copied into the csv field only when non-null, so a null
     * leaves the key out of the OWF output instead of writing a default.
     */
    public String parameter;
    /**
     * Position in the field list where the table field is inserted; null, or any value past the
     * end, appends it after the last configured field.
     */
    public Integer tableIndex;
    public Map<String, String> widths;
    public Boolean selectable;
    public Boolean defaultSelect;
    public Boolean sortable;
    public Boolean extendable;
    /**
     * Either a JSON map from column to option, whose string values starting with '=' are formulas,
     * or any other JSON value, which is passed through to the output unchanged.
     */
    public Object editable;
    /**
     * Configured form fields. JSON objects with type "input" take part in formula evaluation, and
     * map entries with action "run" name downstream jobs.
     */
    public List<Object> fields;
    /**
     * The audit settings are written only when both auditRef and auditKey are set.
     */
    public String auditRef;
    public String auditKey;
    /**
     * Built by accept(TableManager) and released by close(). It is transient, so it is not
     * persisted with the configuration, and it is null until accept runs.
     */
    private transient ExpressionTracker expressions;

    @DataBoundConstructor
    public ViewForm(String parameter, Integer tableIndex, Map<String, String> widths, Boolean selectable, Boolean defaultSelect, Boolean sortable, Boolean extendable, Object editable, List<Object> fields, String auditRef, String auditKey) {
        this.parameter = parameter;
        this.tableIndex = tableIndex;
        this.widths = widths;
        this.selectable = selectable;
        this.defaultSelect = defaultSelect;
        this.sortable = sortable;
        this.extendable = extendable;
        this.editable = editable;
        this.fields = fields;
        this.auditRef = auditRef;
        this.auditKey = auditKey;
    }

    @DataBoundSetter
    public void setWidthsAsString(String widthsAsString) {
        // Replaces the whole widths map with the pairs parsed from the text; getWidthsAsString is
        // the inverse used to show the current value.
        widths = ListUtils.stringToKeyValueMap(widthsAsString);
    }

    public String getWidthsAsString() {
        return ListUtils.stringFromKeyValueMap(widths);
    }

    @DataBoundSetter
    public void setEditableAsString(String editableAsString) {
        if (editableAsString == null) {
            editable = null;
        } else {
            // Parses a single JSON value, so the option can be an object, array or scalar; a null
            // string clears the option instead.
            JSONTokener tokener = new JSONTokener(editableAsString);
            editable = tokener.nextValue();
        }
    }

    public String getEditableAsString() {
        if (editable == null) {
            // Returns empty text rather than "null", so an unset option shows as blank.
            return "";
        }
        return editable.toString();
    }

    @DataBoundSetter
    public void setFieldsAsString(String fieldsAsString) {
        if (fieldsAsString == null) {
            fields = null;
        } else {
            // The parsed JSON array itself becomes the field list.
            fields = JSONArray.fromObject(fieldsAsString);
        }
    }

    public String getFieldsAsString() {
        if (fields == null) {
            return "";
        }
        return JSONArray.fromObject(fields).toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractProject<?, ?>> getDownstreamJobs() {
        // Collects the jobs that fields run. Only map fields whose action is "run" and whose job
        // is a string count, and each job name is resolved through JenkinsUtils.getJobOrNull.
        if (fields == null) {
            return Collections.emptyList();
        }
        Class<Map> mapClass = Map.class;
        Class<String> stringClass = String.class;
        return fields.stream()
            .filter(mapClass::isInstance)
            .map(mapClass::cast)
            .filter(field -> "run".equals(field.get("action")))
            .map(field -> field.get("job"))
            .filter(stringClass::isInstance)
            .map(stringClass::cast)
            .map(JenkinsUtils::getJobOrNull)
            .collect(Collectors.toList());
    }

    @Override
    public DependencyType getDownstreamDependencyType() {
        // Forms invoke jobs directly, not via files.
        return DependencyType.DIRECT;
    }

    @Override
    public void accept(TableManager table) {
        // The expression tracker keeps track of formulas in editable
        // columns, and in values, choices and readonly of input fields.
        expressions = new ExpressionTracker(this, table);
    }

    @Override
    public void close() {
        // Closes the tracker and clears the reference, so a second call does nothing.
        if (expressions != null) {
            expressions.close();
            expressions = null;
        }
    }

    @Override
    public String getFileExt() {
        return "owf";
    }

    @Override
    public String getMimeType() {
        return "application/owf+json";
    }

    @Override
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier) throws IOException {
        return new Consumer(table, outputSupplier);
    }

    // Inner classes

    private class Consumer implements TableConsumer {

        private final OutputSupplier outputSupplier;
        /**
         * The OWF content: the configured fields plus, when the table has columns, one inserted
         * table field.
         */
        private final JSONArray combinedFields;
        /**
         * The inserted csv field, or null when the table has no columns; close checks for null to
         * skip copying the pivot table and styles.
         */
        private final JSONObject tableField;
        private final TableManager table;
        /**
         * Destination for rows: a no-op, a JSON row copier for previews, or a CSV writer.
         */
        private final TableConsumer tableConsumer;

        public Consumer(TableManager table, OutputSupplier outputSupplier) throws IOException {
            this.table = table;
            this.outputSupplier = outputSupplier;

            // Compose the fields for a new OWF file.
            combinedFields = new JSONArray();
            combinedFields.addAll(fields);
            // Input fields are evaluated in place on this list, so formula results, references and
            // evaluated choices appear in the written output.
            expressions.evaluateInputFieldValues(combinedFields);

            // If there is a table, add a new field for it.
            if (table.getColumn(0) == null) {
                tableField = null;
                tableConsumer = (row) -> {};
            } else {
                // Example: with 3 configured fields, a null tableIndex gives MAX_VALUE, which is
                // clamped to 3, so the table goes last. A tableIndex of 1 puts it between the
                // first and second field.
                int index = tableIndex != null ? tableIndex : Integer.MAX_VALUE;
                index = Math.min(index, combinedFields.size());
                combinedFields.add(index, new JSONObject());
                // The field is read back from the array so that the puts below change the stored
                // object.
                tableField = combinedFields.getJSONObject(index);
                tableField.put("type", "csv");

                // Set optional table properties.
                if (parameter != null) {
                    tableField.put("parameter", parameter);
                }
                if (widths != null) {
                    tableField.put("widths", widths);
                }
                if (selectable != null) {
                    tableField.put("selectable", selectable);
                }
                if (defaultSelect != null) {
                    tableField.put("defaultSelect", defaultSelect);
                }
                if (sortable != null) {
                    tableField.put("sortable", sortable);
                }
                if (extendable != null) {
                    tableField.put("extendable", extendable);
                }

                // If the input may have formulas, evaluate them.
                if (editable != null) {
                    tableField.put("editable", expressions.evaluateEditableOptions(editable));
                }

                // Add audit stuff, if configured.
                if (auditRef != null && auditKey != null) {
                    Map<String, String> audit = new HashMap<>();
                    // The audit path is the CSV artifact name derived from auditRef.
                    audit.put("path", TableManager.getArtifactName(auditRef, "csv", false));
                    audit.put("key", auditKey);
                    tableField.put("audit", audit);
                }

                // Actual table data will be copied from the table manager's
                // table consumer before being written to an output stream.
                if (table.isPreview()) {
                    // Previews embed the rows in the JSON field; otherwise rows stream to a
                    // separate CSV output.
                    tableConsumer = copyTableToJSONObject(table.formatters());
                } else {
                    tableConsumer = copyTableToCsvFile(table.formatters());
                }
            }
        }

        @Override
        public void accept(List<Object> row) throws IOException {
            tableConsumer.accept(row);
        }

        @Override
        public void close() throws IOException {
            // The table consumer is closed first, so the CSV output is complete before the OWF
            // file and the metadata are written.
            tableConsumer.close();

            // Copy pivot table and styles into the output file, if present.
            if (tableField != null) {
                Object pivotTable = table.metadata().get("pivotTable");
                if (pivotTable != null) {
                    tableField.put("pivotTable", pivotTable);
                }
                Object styles = table.metadata().get("styles");
                if (styles != null) {
                    tableField.put("styles", styles);
                }
            }

            // Write the fields to the output stream, then the metadata.
            try (OutputStream stream = outputSupplier.get(getFileExt(), getMimeType(), getCharset())) {
                OwfUtils.writeToOwf(stream, combinedFields);
            }
            renderMetadata(table, outputSupplier, null);
        }

        private TableConsumer copyTableToJSONObject(List<Function<Object, Object>> formatters) {
            // Copy table into the tableField JSON object, using string formatter functions.
            tableField.put("rows", Collections.emptyList());
            final JSONArray destRows = tableField.getJSONArray("rows");
            return (sourceRow) -> {
                // Each source row gets a new array, which is appended and then fetched back for
                // the same reason.
                destRows.add(Collections.emptyList());
                JSONArray destRow = destRows.getJSONArray(destRows.size() - 1);
                for (int i = 0; i < sourceRow.size(); ++i) {
                    Object value = sourceRow.get(i);
                    // The first row, the header, is stored unformatted: after it is added the
                    // array holds 1 row, so formatting starts with the second row, when the size
                    // is 2.
                    if (destRows.size() > 1) {
                        value = formatters.get(i).apply(value);
                    }
                    // Every cell, formatted or not, is stored as its output string.
                    destRow.add(ValueCoercion.asOutputString(value));
                }
            };
        }

        private TableConsumer copyTableToCsvFile(List<Function<Object, Object>> formatters) throws IOException {
            // Copy table into a CSV file, using string formatter functions.
            OutputStream stream = outputSupplier.get("owf.csv", "text/csv", StandardCharsets.UTF_8, "table");
            return CsvUtils.writeToCsv(stream, formatters);
        }
    }

    /**
     * Holds one ValueExpressionSet built from the form's formulas and the table's variables and
     * dependencies. The constructor registers every expression, so evaluation can follow
     * immediately after construction.
     */
    private static class ExpressionTracker implements AutoCloseable {

        private final ValueExpressionSet valueExpressions;

        public ExpressionTracker(ViewForm form, TableManager table) {
            // Register formulas in the form and create an expression context.
            Map<String, String> variables = table.getVariables();
            TableDependencyManager dependencies = table.getDependencies();
            valueExpressions = new ValueExpressionSet(variables, dependencies);
            // Editable formulas are registered by their text only, without a name.
            forEachEditableFormula(form.editable, (column, formula) ->
                valueExpressions.addExpression(formula));
            // Each input field's value is registered under its label, as a formula when it starts
            // with '=' and as a literal otherwise, so other formulas can refer to it by that
            // label. Choices and readonly formulas are registered by text only.
            forEachInputField(form.fields, (field, name, value) -> {
                if (value.startsWith("=")) {
                    valueExpressions.addExpression(name, value);
                } else {
                    valueExpressions.addLiteral(name, value);
                }
                String choices = field.optString("choices");
                if (choices.startsWith("=")) {
                    valueExpressions.addExpression(choices);
                }
                String readonly = field.optString("readonly");
                if (readonly.startsWith("=")) {
                    valueExpressions.addExpression(readonly);
                }
            });
        }

        @Override
        public void close() {
            valueExpressions.close();
        }

        /**
         * Non-map options are returned unchanged. For a map, non-formula entries are kept as they
         * are and each formula entry is replaced by its evaluated choices; for example, a column
         * whose formula yields three values becomes a list of three strings.
         */
        public Object evaluateEditableOptions(Object editable) {
            if (!(editable instanceof Map)) {
                return editable;
            }

            // Create a copy of the editable options that contain formulas.
            final JSONObject newEditable = new JSONObject();
            newEditable.putAll((Map) editable);

            // Evaluate formulas, and create a list of choices per column.
            forEachEditableFormula(editable, (column, formula) -> {
                Object evaluatedValue = valueExpressions.getValue(formula);
                newEditable.put(column, choicesAsList(evaluatedValue));
            });
            return newEditable;
        }

        public void evaluateInputFieldValues(JSONArray fields) {
            // Evaluate formulas in input field values.
            valueExpressions.evaluate();
            forEachInputField(fields, (field, name, value) -> {
                // Keep the formula and its references in the field when it
                // references anything, so it can be recalculated.
                if (value.startsWith("=")) {
                    Object evaluatedValue = valueExpressions.getValue(value);
                    // The field's value is replaced by the string form of the result; a formula
                    // with no references is evaluated here and then dropped.
                    field.put("value", fieldValueAsString(evaluatedValue));
                    Set<String> refs = valueExpressions.getReferences(value);
                    if (!refs.isEmpty()) {
                        field.put("formula", value);
                        field.put("refs", refs);
                    }
                }

                // If choices may have formulas, evaluate them.
                String choices = field.optString("choices");
                if (choices.startsWith("=")) {
                    Object evaluatedChoices = valueExpressions.getValue(choices);
                    // This is read after the value was evaluated above, so the default choice is
                    // the computed value rather than the formula text.
                    Object defaultChoice = field.opt("value");
                    field.put("choices", choicesAsList(evaluatedChoices, defaultChoice));
                    Set<String> choicesRefs = valueExpressions.getReferences(choices);
                    if (!choicesRefs.isEmpty()) {
                        field.put("choicesFormula", choices);
                        field.put("choicesRefs", choicesRefs);
                    }
                }

                // If readonly may have formulas, evaluate them.
                String readonly = field.optString("readonly");
                if (readonly.startsWith("=")) {
                    Object evaluatedReadonly = valueExpressions.getValue(readonly);
                    // Stored as a boolean; a result that can't be coerced becomes false.
                    field.put("readonly", readonlyAsBoolean(evaluatedReadonly));
                    Set<String> readonlyRefs = valueExpressions.getReferences(readonly);
                    if (!readonlyRefs.isEmpty()) {
                        field.put("readonlyFormula", readonly);
                        field.put("readonlyRefs", readonlyRefs);
                    }
                }
            });
        }

        private static void forEachEditableFormula(Object editable, BiConsumer<String, String> consumer) {
            // Only string values starting with '=' are formulas; other entries, and non-map
            // options, are skipped.
            if (editable instanceof Map) {
                ((Map<?, ?>) editable).entrySet().forEach(entry -> {
                    Object type = entry.getValue();
                    if (type instanceof String && ((String) type).startsWith("=")) {
                        final String column = entry.getKey().toString();
                        consumer.accept(column, (String) type);
                    }
                });
            }
        }

        private static void forEachInputField(List<Object> fields, TriConsumer<JSONObject, String, String> consumer) {
            if (fields == null) {
                return;
            }
            fields.forEach((field) -> {
                // Only JSON objects with type "input" qualify. A missing label or value reads as
                // an empty string through optString, so the callers' startsWith checks never see
                // null.
                if (field instanceof JSONObject && "input".equals(((JSONObject) field).get("type"))) {
                    final JSONObject jsonField = (JSONObject) field;
                    final String label = jsonField.optString("label");
                    final String value = jsonField.optString("value");
                    consumer.accept(jsonField, label, value);
                }
            });
        }

        /**
         * Three-argument counterpart of BiConsumer, used by forEachInputField.
         */
        private interface TriConsumer<T, U, V> {
            void accept(T t, U u, V v);
        }
    }

    // Static methods

    public static String fieldValueAsString(Object value) {
        // An array result is replaced by a spill error, so the field shows that error's output
        // string instead of an array.
        if (value instanceof ObjectArray) {
            value = new ValueException.ArraySpillException();
        }
        if (value instanceof ExcelDateTime) {
            // Dates are written in ISO format, as used by HTML date inputs.
            return HTML_DATE_FORMAT.format(value);
        }
        return ValueCoercion.asOutputString(value);
    }

    /**
     * Example: choices [b, c] with default a give [a, b, c], while default b leaves [b, c]. The
     * comparison uses equals, so the default must match the string form of a choice.
     */
    public static JSONArray choicesAsList(Object value, Object defaultChoice) {
        // If a default choice is provided and missing, put it first.
        JSONArray choiceList = choicesAsList(value);
        if (defaultChoice != null && !choiceList.stream().anyMatch(defaultChoice::equals)) {
            choiceList.add(0, defaultChoice);
        }
        return choiceList;
    }

    /**
     * An array result yields one output string per element, so an array holding only [x, y] gives
     * [x, y]; any other value becomes a one-element list of its output string.
     */
    public static JSONArray choicesAsList(Object value) {
        if (value instanceof ObjectArray) {
            // An array holding a single nested array is unwrapped, so the
            // nested array supplies the choices.
            ObjectArray array = (ObjectArray) value;
            if (array.size() == 1) {
                Object arrayEntry = array.get(0);
                if (arrayEntry instanceof ObjectArray) {
                    array = (ObjectArray) arrayEntry;
                }
            }
            return JSONArray.fromObject(array.stream().map(ValueCoercion::asOutputString).collect(Collectors.toList()));
        } else {
            String valueString = ValueCoercion.asOutputString(value);
            return JSONArray.fromObject(Arrays.asList(valueString));
        }
    }

    public static boolean readonlyAsBoolean(Object value) {
        // Values that can't be coerced to a boolean count as not readonly.
        try {
            return ValueCoercion.asBoolean(value);
        } catch (ValueException e) {
            return false;
        }
    }

    // Descriptor

    @SuppressWarnings("unused")
    @Extension
    public static class ViewDescriptor extends Descriptor<View> {

        /**
         * Name shown for this view type when a view is chosen.
         */
        @Override
        public String getDisplayName() {
            return "Form";
        }
    }
}
