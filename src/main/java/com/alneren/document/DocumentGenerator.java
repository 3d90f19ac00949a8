/*
 * Lays out a tree of document nodes into an output document, leaving the concrete output format to
 * subclasses. Subclasses supply primitives for text, images, page settings and attributes, and
 * open blocks, tables, rows and cells as AutoCloseable scopes whose close ends that element.
 * createNodeGroup first lets each node act through execute, then places the remaining nodes side
 * by side as cells of a one-row table. evaluate and getResolved read from the table's dependency
 * manager, so nodes must have registered their parameters and tables there before content is
 * created. close runs the actions that nodes queued through onClose.
 */
package com.alneren.document;

import com.alneren.RawDataCache;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;
import com.alneren.notifications.Notification;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

public abstract class DocumentGenerator implements AutoCloseable {
    
    private static final Pattern LINK_PATTERN = Pattern.compile(
        "\\[\\[((?:https?://|/)[^|]*?)\\|(.*?)\\]\\]",
        Pattern.DOTALL
    );

    private final TableDependencyManager dependencies;
    /**
     * Cleanup actions, run in the order they were added when the generator is closed.
     */
    private final List<Runnable> closeActions;
    /**
     * Handed out unchanged by getMetadata; Sheet nodes record a refTypes entry in it.
     */
    private final JSONObject metadata;
    
    /**
     * Alignment last applied through the "align" attribute; createNodeGroup reads it to decide
     * where to add padding cells.
     */
    protected String align = "left";
    
    
    /**
     * Accepts only "pdf" and "html"; any other string gets IllegalArgumentException, and a null
     * format fails the string switch with NullPointerException.
     */
    public static DocumentGenerator create(String format, TableManager table) throws Exception {
        switch (format) {
            case "pdf":
                return new PdfDocumentGenerator(table);
            case "html":
                return new HtmlDocumentGenerator(table);
        }
        throw new IllegalArgumentException("Unsupported format: " + format);
    }
    
    protected DocumentGenerator(TableManager table) {
        dependencies = table.getDependencies();
        closeActions = new ArrayList<>();
        metadata = table.metadata();
    }
    
    public void createNodeGroup(DocumentNode ... nodes) throws Exception {
        createNodeGroup(Arrays.asList(nodes));
    }
    
    public void createNodeGroup(List<DocumentNode> nodes) throws Exception {

        // Nodes whose execute returns true, such as page settings and breaks, have done all their
        // work there and are dropped from the layout.
        nodes = nodes.stream().filter(node -> !node.execute(this)).collect(Collectors.toList());
        
        if (nodes.isEmpty()) {
            return;
        }
        
        try (AutoCloseable table = createTable()) {
            
            // Padding is added only when every node has an explicit width, so that an empty cell
            // takes the leftover space. Align "right" pads only on the left, "left" only on the
            // right, and "center" on both sides.
            boolean allHaveWidth = nodes.stream().allMatch(node -> node.attributes.has("width"));
            boolean padLeft = allHaveWidth && !align.equals("left");
            boolean padRight = allHaveWidth && !align.equals("right");
            
            try (AutoCloseable row = createTableRow()) {
    
                // A null node stands for a padding cell and becomes an empty text cell.
                CheckedConsumer<DocumentNode> cellCreator = node -> {
                    
                    try (AutoCloseable cell = createTableCell()) {
                        if (node != null) {
                            node.create(this);
                        } else {
                            createText("");
                        }
                    }
                };
                
                if (padLeft) {
                    cellCreator.accept(null);
                }
                
                for (DocumentNode node : nodes) {
                    cellCreator.accept(node);
                }
                
                if (padRight) {
                    cellCreator.accept(null);
                }
            }
        }
    }
    
    @Override
    public void close() {
        // An exception thrown by one action stops the actions after it.
        closeActions.forEach(Runnable::run);
    }
    
    public void onClose(Runnable action) {
        closeActions.add(action);
    }
    
    /**
     * parmIndex is the index that addParameter returned when the node registered the parameter; if
     * no expression resolves, the null result is still passed through asOutputString.
     */
    public String evaluate(String parmName, int parmIndex) {
        ValueExpression parmExpression = dependencies.getResolvedParameter(parmIndex, parmName, true);
        Object result = parmExpression != null ? parmExpression.evaluate() : null;
        return ValueCoercion.asOutputString(result);
    }

    public TableManager getResolved(int tableIndex, Object tableId) {
        return dependencies.getResolved(tableIndex, tableId);
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public abstract String getFileExt();

    public abstract String getMimeType();

    public abstract void save(OutputStream stream) throws Exception;

    public abstract void setLandscapeOrientation(boolean flag);

    public abstract void createPageBreak();

    public abstract void createText(String text);

    public abstract void createClippedText(String text);

    public abstract void createImage(RawDataCache image);

    public abstract AutoCloseable createBlock();

    public abstract AutoCloseable createTable();

    public abstract AutoCloseable createTableRow();

    public abstract AutoCloseable createTableCell();

    public abstract void applyAttribute(String name, Object value);

    public abstract void applyDefaultBorderAttributes();

    /**
     * Border defaults are applied after all attributes, so they see any border width, color or
     * style that was just set.
     */
    public void applyAttributes(JSONObject attributes) {
        attributes.forEach((name, value) -> applyAttribute(name, value));
        applyDefaultBorderAttributes();
    }

    /**
     * Same as the unfiltered variant, except that attributes not named in the list are ignored.
     */
    public void applyAttributes(JSONObject attributes, String ... names) {
        List<String> allowedNames = Arrays.asList(names);
        attributes.forEach((name, value) -> {
            if (allowedNames.contains(name)) {
                applyAttribute(name, value);
            }
        });
        applyDefaultBorderAttributes();
    }

    /**
     * Adds "px" to each space-separated token that ends in a digit and leaves other tokens
     * unchanged; for example "4 6%" becomes "4px 6%", and "1px" stays as it is.
     */
    protected String fixUnits(Object valueString) {
        String[] values = String.valueOf(valueString).split(" ");
        return Stream.of(values)
            .map(value -> {
                char last = value.charAt(value.length() - 1);
                return last >= '0' && last <= '9' ? value + "px" : value;
            })
            .collect(Collectors.joining(" "));
    }

    /**
     * Calls consumer with alternating plain-text pieces (url null) and link labels (with their
     * url), always starting and ending with a plain piece, which may be empty. For example "a
     * [[/x|L]] b" gives ("a ", null), ("L", host + "x") and (" b", null). A url without "://" is
     * joined to the frontend url with exactly one slash when that url is known, and is left as it
     * is otherwise.
     */
    protected void splitTextWithLinks(String text, CheckedBiConsumer<String, String> consumer) throws Exception {

        int usedText = 0;
        Matcher linkMatch = LINK_PATTERN.matcher(text);

        while (linkMatch.find()) {

            consumer.accept(text.substring(usedText, linkMatch.start()), null);

            String linkUrl = linkMatch.group(1);
            String linkText = linkMatch.group(2);

            if (!linkUrl.contains("://")) {
                String host = Notification.frontendUrl();
                if (host != null) {
                    if (linkUrl.startsWith("/")) {
                        linkUrl = linkUrl.substring(1);
                    }
                    if (!host.endsWith("/")) {
                        host = host + "/";
                    }
                    linkUrl = host + linkUrl;
                }
            }

            consumer.accept(linkText, linkUrl);

            usedText = linkMatch.end();
        }

        consumer.accept(text.substring(usedText), null);
    }

    /**
     * Like BiConsumer, but the callback may throw checked exceptions.
     */
    @FunctionalInterface
    protected static interface CheckedBiConsumer<T, U> {
        public void accept(T t, U u) throws Exception;
    }

    @FunctionalInterface
    private static interface CheckedConsumer<T> {
        public void accept(T t) throws Exception;
    }
}
