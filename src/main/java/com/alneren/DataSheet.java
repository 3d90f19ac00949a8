/*
 * Holds the settings of one data sheet (source, ops, view, column metadata, a no-fail flag and a
 * hidden state) and turns them into TableManager objects that read and render the data. A sheet is
 * built from form binding or from JSON, and toJson writes back the same keys the JSON constructor
 * reads. createTables builds one table per sheet by letting the source, then each op in list
 * order, then the view configure it. It then resolves references between tables and lists the
 * tables so that each one's dependencies come before it. readSource and registerView then drive
 * the reading and the output of a single table, and Tables closes each table and its view when the
 * work is done.
 */
package com.alneren;

import com.alneren.cache.CacheUsage;
import com.alneren.ops.Op;
import com.alneren.ops.OpRenameColumns;
import com.alneren.sources.Source;
import com.alneren.views.View;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class DataSheet implements Describable<DataSheet> {

    private final String name;
    private final String filename;
    private final String description;
    private final String design;
    private final Source source;
    private final View view;
    private final List<Op> ops;
    private final JSONObject columnInfo;
    private final boolean noFail;
    /**
     * Normalized to one of Boolean true, Boolean false or the string "ifempty".
     */
    private final HiddenState hidden;

    @DataBoundConstructor
    public DataSheet(String name, String filename, String description, String design,
                     Source source, View view, List<Op> ops, String columnInfo, boolean noFail, Object hidden) {
        this.name = name;
        this.filename = filename;
        this.description = description;
        this.design = design;
        this.source = source;
        this.view = view;
        this.ops = ops;
        // A null or empty string leaves columnInfo null; any other text is parsed as a JSON
        // object.
        this.columnInfo = StringUtils.isNotEmpty(columnInfo) ? JSONObject.fromObject(columnInfo) : null;
        this.noFail = noFail;
        this.hidden = new HiddenState(hidden);
    }

    /**
     * For absent keys, optString gives an empty string and optBoolean gives false.
     */
    public DataSheet(JSONObject json) {
        this.name = json.optString("name");
        this.filename = json.optString("filename");
        this.description = json.optString("description");
        this.design = json.optString("design");

        this.source = Source.fromJson(json.optJSONObject("source"));
        this.view = View.fromJson(json.optJSONObject("view"));
        this.ops = JsonHelper.fromJson(json.optJSONArray("ops"), Op.class);
        this.columnInfo = json.optJSONObject("columnInfo");
        this.noFail = json.optBoolean("noFail");
        this.hidden = new HiddenState(json.opt("hidden"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("name", this.name);
        json.put("filename", this.filename);
        json.put("description", this.description);
        json.put("design", this.design);
        json.put("source", JsonHelper.toJson(this.source));
        json.put("view", JsonHelper.toJson(this.view));
        json.put("ops", JsonHelper.toJson(this.ops));
        json.put("columnInfo", this.columnInfo);
        json.put("noFail", this.noFail);
        // Writes the normalized value, so "true" read in comes back out as Boolean true.
        json.put("hidden", this.hidden.asObject());
        return json;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public String getDescription() {
        return description;
    }

    public String getDesign() {
        return design;
    }

    public Source getSource() {
        return source;
    }

    public View getView() {
        return view;
    }

    public List<Op> getOps() {
        return ops;
    }

    /**
     * Returns the stored JSON as text, or null when no column info was given.
     */
    public String getColumnInfo() {
        return columnInfo != null ? columnInfo.toString() : null;
    }

    /**
     * Keys column metadata by column reference, renamed through the map of the first
     * OpRenameColumns in ops; later rename ops are ignored. For example, columnInfo {"A":{...}}
     * with a rename map {A:"Total"} yields the key "Total". Entries whose value is not a JSON
     * object are dropped. If two references end up with the same name, the one put last wins.
     */
    public Map<String, JSONObject> getColumnInfoMap() {
        Class<OpRenameColumns> opRenameColumnsClass = OpRenameColumns.class;
        Map<String, String> renameMap = ops == null
            ? Collections.emptyMap()
            : ops.stream()
                .filter(opRenameColumnsClass::isInstance)
                .map(opRenameColumnsClass::cast)
                .map(op -> op.map)
                .findFirst()
                .orElse(Collections.emptyMap());

        Map<String, JSONObject> columnInfoMap = new HashMap<>();
        if (columnInfo != null) {
            columnInfo.forEach((columnRef, columnMetadata) -> {
                if (columnMetadata instanceof JSONObject) {
                    String renamedColumnRef = renameMap.get(columnRef);
                    if (renamedColumnRef != null) columnRef = renamedColumnRef;
                    columnInfoMap.put(columnRef, (JSONObject) columnMetadata);
                }
            });
        }
        return columnInfoMap;
    }

    public boolean isNoFail() {
        return noFail;
    }

    public Object getHidden() { return hidden.asObject(); }

    public boolean isNeverHidden() { return hidden.isNeverHidden(); }

    public boolean isAlwaysHidden() { return hidden.isAlwaysHidden(); }

    public boolean isHiddenIfEmpty() { return hidden.isHiddenIfEmpty(); }

    /**
     * Runs without an artifact supplier or progress, which puts each table in preview mode, and
     * orders only the given sheet and what it depends on.
     */
    public static Tables createTables(List<DataSheet> sheets, Integer sheetNumber, Map<String,String> variables) {
        return createTables(sheets, sheetNumber, null, variables, null);
    }

    /**
     * Runs with no focus sheet, so every sheet is ordered.
     */
    public static Tables createTables(List<DataSheet> sheets, TableManager.ArtifactSupplier artifactSupplier, Map<String,String> variables, TableProgress progress) {
        return createTables(sheets, null, artifactSupplier, variables, progress);
    }

    public static Tables createTables(List<DataSheet> sheets, Integer sheetNumber,
                                      TableManager.ArtifactSupplier artifactSupplier, Map<String,String> variables, TableProgress progress) {
        List<TableManager> tables = new ArrayList<>();
        // tables.size() is read before each add, so each table's sheet number equals its position
        // in the list.
        sheets.forEach(sheet -> tables.add(sheet.createTable(tables.size(), sheetNumber, artifactSupplier, variables, progress)));
        Map<Object,TableManager> tableMap = TableManager.createMap(tables);
        // Resolves only after all tables exist, so a reference to a later sheet can still be found
        // in the map.
        tables.forEach(table -> table.getDependencies().resolve(tableMap));
        Tables tableOrder = new Tables();
        if (sheetNumber != null) {
            // Only the focused table and the tables it depends on end up in the result.
            tables.get(sheetNumber).orderDependencies(tableOrder, false);
        }
        else {
            tables.forEach(table -> table.orderDependencies(tableOrder, false));
        }
        return tableOrder;
    }

    public TableManager createTable(int sheetNumber, Integer focusSheetNumber,
                                    TableManager.ArtifactSupplier artifactSupplier, Map<String,String> variables,
                                    TableProgress progress) {
        TableManager table = new TableManager(sheetNumber, name, filename, progress);
        // Preview is on when there is no artifact supplier. The second flag is set only for the
        // focused sheet; with a null focus number, Objects.equals is always false.
        table.setPreview(artifactSupplier == null, Objects.equals(sheetNumber, focusSheetNumber));
        table.setNoFail(noFail);
        table.setArtifactSupplier(artifactSupplier);
        table.setVariables(variables);
        table.setView(view);

        // The source configures the table first, then each op in list order, then the view last.
        if (source != null) source.accept(table);
        if (ops != null) {
            for(Consumer<TableManager> op : ops) {
                op.accept(table);
            }
        }
        if (view != null) view.accept(table);

        return table;
    }

    /**
     * Sets up error tracking, the size limit and cache usage before reading. If the size limit is
     * hit, the table is still completed but the row padding is skipped. Any other exception,
     * including the one for a missing source, propagates without completing the table.
     */
    public void readSource(TableManager table, int maximumSize, CacheUsage cacheUsage) throws Exception {
        try {
            table.setErrorTracker(TableErrorTracker.create(table, this));
            table.setMaximumSize(maximumSize);
            table.setCacheUsage(cacheUsage);

            if (source == null) throw new NullPointerException("Source not configured or not valid.");
            source.read(table);
            table.padRowsToExpectedSize();
            table.complete();
        }
        catch(TableMaximumSizeException e) {
            table.complete();
        }
    }

    public void registerView(TableManager table, View.OutputSupplier outputSupplier) throws Exception {
        if(this.view == null) throw new NullPointerException("View not configured or not valid.");
        // Rendering waits until the columns are known. The IOException is wrapped because the
        // callback cannot throw checked exceptions.
        table.onColumnsInitialized(() -> {
            try {
                table.onRowOutput(view.render(table, outputSupplier));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        table.onRawData((dataStream, fileExt, mimeType, charset, metadata) -> {
            // Each raw data stream gets its own output from the supplier, keyed by extension, MIME
            // type and charset, and is copied with a 1 MiB buffer.
            try (OutputStream outputStream = outputSupplier.get(fileExt, mimeType, charset)) {
                if (mimeType.endsWith("/xml")) {
                    XmlUtils.copyWithBom(dataStream, outputStream, 1048576, charset);
                }
                else {
                    IOUtils.copy(dataStream, outputStream, 1048576);
                }
            }
            catch(IOException e) {
                throw new RuntimeException(e);
            }

            // The metadata output is opened only after the data output has been closed by
            // try-with-resources, so the two outputs never overlap.
            if (metadata != null && !metadata.isEmpty()) {
                try (OutputStream outputStream = outputSupplier.get("json", "application/json", "metadata")) {
                    IOUtils.write(metadata.toString(), outputStream, StandardCharsets.UTF_8);
                }
            }
        });
    }

    /**
     * Holds a list of TableManagers and implements AutoCloseable to cleanup table resources upon completion.
     */
    public static class Tables extends ArrayList<TableManager> implements AutoCloseable {
        /**
         * Closes each table first, then its view if it has one.
         */
        @Override
        public void close() {
            for(TableManager table : this) {
                table.close();

                View view = table.getView();
                if(view != null) {
                    view.close();
                }
            }
        }
    }

    /**
     * Accepts a Boolean or a string. The match is case-sensitive, so "TRUE", null or any other
     * value becomes false.
     */
    private static class HiddenState {
        private final Object state;

        public HiddenState(Object state) {
            if (Boolean.TRUE.equals(state) || "true".equals(state)) {
                this.state = true;
            }
            else if ("ifempty".equals(state)) {
                this.state = "ifempty";
            }
            else {
                this.state = false;
            }
        }

        public Object asObject() {
            return this.state;
        }

        public boolean isNeverHidden() {
            return Boolean.FALSE.equals(this.state);
        }

        public boolean isAlwaysHidden() {
            return Boolean.TRUE.equals(this.state);
        }

        public boolean isHiddenIfEmpty() {
            return "ifempty".equals(this.state);
        }

        /**
         * The option values are exactly the strings the constructor recognizes, so any selection
         * maps back to the same state.
         */
        public static ListBoxModel options() {
            ListBoxModel items = new ListBoxModel();
            items.add(new ListBoxModel.Option("Always Visible", "false"));
            items.add(new ListBoxModel.Option("Always Hidden", "true"));
            items.add(new ListBoxModel.Option("Hidden if Empty", "ifempty"));
            return items;
        }
    }

    @Extension
    public static class SheetDescriptor extends Descriptor<DataSheet> {
        /**
         * Returns an empty list when no Jenkins instance is running, as do the two methods below.
         */
        public List<Descriptor<Source>> getSourceDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null) return Collections.emptyList();
            return jenkins.getDescriptorList(Source.class);
        }

        public List<Descriptor<View>> getViewDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null) return Collections.emptyList();
            return jenkins.getDescriptorList(View.class);
        }

        public List<Descriptor<Op>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null) return Collections.emptyList();
            return jenkins.getDescriptorList(Op.class);
        }

        /**
         * Follows the Stapler doFill...Items naming, which supplies the choices for the "hidden"
         * field.
         */
        public ListBoxModel doFillHiddenItems() {
            return HiddenState.options();
        }

        public Class<?> getOpClass() {
            return Op.class;
        }
    }
}
