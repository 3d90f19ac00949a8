/*
 * Document nodes described by JSON objects, built by fromJson into the nested class named by the
 * object's capitalized "id". Each node follows the same lifecycle. accept registers the node's
 * parameters or referenced tables with the table's dependency manager and keeps the returned
 * index. execute handles effects outside the layout and returns true when the node needs no cell.
 * create emits the node's content through a DocumentGenerator and then applies its styling
 * attributes. Sheet renders another table as text, an image or a bordered table, depending on what
 * that table holds.
 */
package com.alneren.document;

import com.alneren.RawDataCache;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;
import com.alneren.views.View;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public abstract class DocumentNode {

    protected final JSONObject attributes = new JSONObject();

    /**
     * Copies every key except "id" and the names listed in knownAttributes into attributes; those
     * keys are later applied to the generated element as styling.
     */
    public DocumentNode(JSONObject json, String ... knownAttributes) {
        Set excludeNames = new HashSet(Arrays.asList(knownAttributes));
        json.forEach((name, value) -> {
            if (!excludeNames.contains(name) && !name.equals("id")) {
                attributes.put(name, value);
            }
        });
    }

    /**
     * A null array gives an empty list, and entries that cannot be built are skipped, so the order
     * of the remaining nodes is kept.
     */
    public static List<DocumentNode> fromJson(JSONArray json) {
        List<DocumentNode> nodes = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.size(); i++) {
                DocumentNode node = fromJson(json.getJSONObject(i));
                if (node != null) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /**
     * For example id "text" selects DocumentNode$Text, built through its first public constructor
     * with the JSON object. An unknown id ends in a ReflectiveOperationException and returns null.
     */
    public static DocumentNode fromJson(JSONObject json) {
        try {
            String id = WordUtils.capitalize(json.getString("id"));
            String className = DocumentNode.class.getName() + '$' + id;
            Constructor<?> constructor = Class.forName(className).getConstructors()[0];
            return (DocumentNode) constructor.newInstance(json);
        } catch (ReflectiveOperationException ex) {
            // ignore
        }
        return null;
    }

    /**
     * The returned index is what DocumentGenerator.evaluate needs later to read the resolved
     * value.
     */
    private static int registerParameter(String parmValue, TableManager table) {
        TableDependencyManager dependencies = table.getDependencies();
        return dependencies.addParameter(parmValue, table.getVariables());
    }

    /**
     * The default registers nothing, for nodes that have no parameters or references.
     */
    public void accept(TableManager table) {
    }

    /**
     * The default returns false, so the node is laid out as a cell and create is called for it.
     */
    public boolean execute(DocumentGenerator generator) {
        return false;
    }

    public void create(DocumentGenerator generator) throws Exception {
    }

    static class Page extends DocumentNode {

        /**
         * Values other than "portrait" and "landscape" leave the orientation unchanged, but
         * execute still consumes the node.
         */
        private String orient;

        public Page(JSONObject json) {
            super(json, "orient");
            orient = json.optString("orient");
        }

        @Override
        public boolean execute(DocumentGenerator generator) {
            if (orient.equals("portrait")) {
                generator.setLandscapeOrientation(false);
            }
            if (orient.equals("landscape")) {
                generator.setLandscapeOrientation(true);
            }
            return true;
        }
    }

    static class Break extends DocumentNode {

        public Break(JSONObject json) {
            super(json);
        }

        @Override
        public boolean execute(DocumentGenerator generator) {
            generator.createPageBreak();
            return true;
        }
    }

    static class Text extends DocumentNode {

        private final String value;
        /**
         * Set by accept; create reads it, so accept must run first.
         */
        private int valueIndex;

        public Text(JSONObject json) {
            super(json, "value");
            value = json.optString("value", "");
        }

        @Override
        public void accept(TableManager table) {
            valueIndex = registerParameter(value, table);
        }

        @Override
        public void create(DocumentGenerator generator) {
            generator.createText(generator.evaluate("text content", valueIndex));
            // Applied after the text so the attributes land on the element createText just
            // produced.
            generator.applyAttributes(attributes);
        }
    }

    static class Block extends DocumentNode {

        private List<DocumentNode> nodes;
        private String direction;

        public Block(JSONObject json) {
            super(json, "ops", "direction");
            // Children are parsed once, when the block is constructed.
            nodes = fromJson(json.optJSONArray("ops"));
            direction = json.optString("direction");
        }

        @Override
        public void accept(TableManager table) {
            nodes.forEach(node -> node.accept(table));
        }

        @Override
        public void create(DocumentGenerator generator) throws Exception {
            try (AutoCloseable block = generator.createBlock()) {
                generator.applyAttributes(attributes);
                // With direction "row" all children share one group and sit side by side;
                // otherwise each child gets its own group, so the children stack vertically.
                if ("row".equals(direction)) {
                    generator.createNodeGroup(nodes);
                } else {
                    for (DocumentNode node : nodes) {
                        generator.createNodeGroup(Arrays.asList(node));
                    }
                }
            }
        }
    }

    static class Sheet extends DocumentNode {

        private final String ref;
        /**
         * Index from dependencies.add, used by create to fetch the resolved table.
         */
        private int refIndex;
        private JSONObject headerAttributes;

        public Sheet(JSONObject json) {
            super(json, "ref", "header");
            ref = json.optString("ref");
            headerAttributes = json.optJSONObject("header");
            initHeaderAttributes();
        }

        @Override
        public void accept(TableManager table) {
            refIndex = table.getDependencies().add(ref);
        }

        @Override
        public void create(DocumentGenerator generator) throws Exception {

            // The referenced table is shown from its raw data when it has any. Otherwise a CSV
            // view is drawn as a native table, and any other view is rendered to a temporary file
            // and then shown as raw data.
            TableManager refTable = generator.getResolved(refIndex, ref);

            RawDataCache rawData = refTable.getRawData();
            if (rawData != null) {
                createFromRawData(rawData, refTable, generator);
            } else {
                View view = refTable.getView();
                if (view.getMimeType().equals("text/csv")) {
                    createTable(refTable, generator);
                } else {
                    createFromView(view, refTable, generator);
                }
            }
        }

        /**
         * The header inherits the node's bordercolor and borderstyle unless it sets its own, and
         * its alignment defaults to center.
         */
        private void initHeaderAttributes() {
            if (headerAttributes == null) {
                headerAttributes = new JSONObject();
            }
            for (String name : Arrays.asList("bordercolor", "borderstyle")) {
                if (attributes.containsKey(name) && !headerAttributes.containsKey(name)) {
                    headerAttributes.put(name, attributes.get(name));
                }
            }
            if (!headerAttributes.containsKey("align")) {
                headerAttributes.put("align", "center");
            }
        }

        /**
         * Plain text is read with the cache's charset and shown as text, and image types are
         * embedded. Any other type throws IllegalArgumentException naming the sheet. Each
         * successful branch records its kind in the refTypes metadata.
         */
        private void createFromRawData(RawDataCache rawData, TableManager table, DocumentGenerator generator) throws IOException {
            if (rawData.getMimeType().equals("text/plain")) {
                String text = IOUtils.toString(rawData.getStream(), rawData.getCharset());
                generator.createText(text);
                generator.applyAttributes(attributes);
                setRefType("text", generator);
            } else if (rawData.getMimeType().startsWith("image/")) {
                generator.createImage(rawData);
                generator.applyAttributes(attributes);
                setRefType("image", generator);
            } else {
                String error = String.format("Unsupported content type in %s", table.sheetName);
                throw new IllegalArgumentException(error);
            }
        }

        private void createFromView(View view, TableManager table, DocumentGenerator generator) throws IOException {

            // The rendered file is deleted only when the generator closes, so it stays readable
            // until the whole document has been produced.
            RawDataCache rawData = new RawDataCache(view.getFileExt(), view.getMimeType(), view.getCharset());
            generator.onClose(rawData::delete);

            // Only the output part with id "root" gets a writer; any other part receives null.
            View.OutputSupplier supplier = (fileExt, mimeType, contentId) -> contentId.equals("root") ? rawData.getWriter() : null;

            // Every row of the table is fed to the view's consumer. The writer is closed at the
            // end of this try block, before createFromRawData reads the file.
            try (TableConsumer writer = view.render(table, supplier);
                TableCache.Reader reader = table.getTableCache()) {
                reader.forEachRow(writer, true);
            }

            createFromRawData(rawData, table, generator);
        }

        private void createTable(TableManager table, DocumentGenerator generator) throws Exception {
            try (TableCache.Reader reader = table.getTableCache();
                AutoCloseable blockElement = generator.createBlock()) {
                // The default 1px border is applied first, so a borderwidth in the node's own
                // attributes is appended after it and takes effect.
                generator.applyAttribute("borderwidth", "1px");
                generator.applyAttributes(attributes);
                setRefType("table", generator);
                try (AutoCloseable tableElement = generator.createTable()) {
                    // The first row is read on its own and drawn as the header; forEachRow then
                    // draws the data rows.
                    createRow(reader.readRow(), true, table, generator);
                    reader.forEachRow(row -> createRow(row, false, table, generator), true);
                }
            }
        }

        /**
         * Checked exceptions are wrapped in RuntimeException because this method also runs inside
         * the forEachRow lambda.
         */
        private void createRow(List<Object> row, boolean header, TableManager table, DocumentGenerator generator) {

            try {
                try (AutoCloseable rowElement = generator.createTableRow()) {
                    if (header) {
                        generator.applyAttribute("borderbottom", "1px");
                        generator.applyAttributes(headerAttributes);
                    }
                    List<Function<Object, Object>> formatters = table.formatters();
                    int cellNumber = 0;
                    for (Object cell : row) {
                        // Decided before formatting, so a value that is not a string is
                        // right-aligned even if its formatter turns it into text.
                        boolean cellIsText = cell instanceof String;
                        if (!header && formatters != null) {
                            // Formatters are looked up by column position and are used only for
                            // data rows.
                            cell = formatters.get(cellNumber).apply(cell);
                        }
                        try (AutoCloseable cellElement = generator.createTableCell()) {
                            if (header) {
                                generator.applyAttributes(headerAttributes, "align");
                            } else if (!cellIsText) {
                                generator.applyAttribute("align", "right");
                            }
                            // Every column after the first gets a left border in the node's
                            // bordercolor and borderstyle.
                            if (cellNumber > 0) {
                                generator.applyAttribute("borderleft", "1px");
                                generator.applyAttributes(attributes, "bordercolor", "borderstyle");
                            }
                            String cellValue = ValueCoercion.asOutputString(cell);
                            if (StringUtils.isBlank(cellValue)) {
                                // A blank value becomes a non-breaking space, so the cell still
                                // has content.
                                generator.createText("\u00a0");
                            } else {
                                generator.createClippedText(cellValue);
                            }
                            generator.applyAttribute("margin", "4px 6px");
                        }
                        cellNumber++;
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Records this reference's kind under refTypes in the generator metadata, creating the map
         * on first use; for example, a CSV view adds the entry ref to "table".
         */
        private void setRefType(String type, DocumentGenerator generator) {
            JSONObject metadata = generator.getMetadata();
            if (!metadata.containsKey("refTypes")) {
                metadata.put("refTypes", new JSONObject());
            }
            metadata.getJSONObject("refTypes").put(ref, type);
        }
    }
}
