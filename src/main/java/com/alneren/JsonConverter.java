/*
 * Flattens one JSON document into rows for a TableConsumer. Each requested column is a
 * slash-separated path, or a name() or position() function on a path, compiled into a tree of
 * JsonNode matchers. The Jackson token stream is walked recursively while an active-node pointer
 * moves down into matched elements and counts depth through unmatched ones. Values reaching a
 * matched node are stored in its Column; a header row is sent first, then a data row whenever an
 * already visited node is entered again and once more at the end. Column values carry over between
 * rows unless their node is reset.
 */
package com.alneren;

import com.alneren.compiler.ValueParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class JsonConverter
{
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Columns are added before parsing, so the header and every row follow the order of the
     * columns list. With continueOnError only JsonParseException is swallowed: rows already sent
     * stay and the pending last row is not sent; other IOExceptions, such as the unexpected end of
     * input raised below, always propagate.
     */
    public static void readFromJson (InputStream inputStream, TableConsumer consumer, List<String> columns,
                                     boolean typeDetect, boolean continueOnError)
                throws Exception
    {
        JsonRowBuilder rowBuilder = new JsonRowBuilder(consumer, typeDetect);
        for (String column : columns) rowBuilder.addColumn(column);

        try (JsonParser parser = JSON_FACTORY.createParser(inputStream))
        {
            rowBuilder.startDocument();
            // Only the first top-level value is read; anything after it is not parsed.
            rowBuilder.parseValue(parser, null);
            rowBuilder.endDocument();
        }
        catch (JsonParseException e)
        {
            if (!continueOnError) throw e;
        }
    }

    private static class JsonRowBuilder
    {
        private static final Pattern FUNCTION_PATTERN =
                Pattern.compile("^(?:(.*)\\/)?(name|position)\\(\\)$");

        private final TableConsumer rows;
        private final boolean typeDetect;
        /**
         * activeNode is the node for the element currently being parsed; arrayIndex is the 1-based
         * position in the innermost array being read and null outside any array.
         */
        private JsonNode rootNode, activeNode;
        private Integer arrayIndex;
        private List<JsonNode.Column> columns = new ArrayList<>();

        public JsonRowBuilder(TableConsumer consumer, boolean typeDetect)
        {
            rows = consumer;
            this.typeDetect = typeDetect;
            rootNode = new JsonNode(null);
            activeNode = rootNode;
        }

        /**
         * A name() column takes the key of each element matched at the path, defaulting to KEY at
         * the top; a position() column takes its array position and is named '#'; any other spec
         * is a content column named after its path segments, e.g. 'a/b' becomes 'a b', or VALUE
         * for an empty spec.
         */
        public void addColumn(String name)
        {
            JsonNode.Column column = new JsonNode.Column();
            columns.add(column);

            Matcher matcher = FUNCTION_PATTERN.matcher(name);
            if (matcher.matches())
            {
                rootNode.createNodeForPath(matcher.group(1), (node, fieldName) ->
                {
                    String function = matcher.group(2);
                    if (function.equals("name"))
                    {
                        column.setName(fieldName.isEmpty() ? "KEY" : fieldName);
                        node.nameColumn = column;
                    }
                    else if (function.equals("position"))
                    {
                        column.setName("#");
                        node.positionColumn = column;
                    }
                });
            }
            else
            {
                rootNode.createNodeForPath(name,
                        (node, fieldName) ->
                        {
                            column.setName(fieldName.isEmpty() ? "VALUE" : fieldName);
                            node.contentColumn = column;
                        });
            }
        }

        public void startDocument()
                throws IOException
        {
            outputHeader();
        }

        public void endDocument()
                throws IOException
        {
            // The root's only child is the wildcard node that every column path starts with, so a
            // final row is sent only if the top-level value was entered and at least one column
            // exists.
            if (rootNode.haveChildrenBeenVisited()) outputRow();
        }

        /**
         * Returns the token it consumed so the array loop can stop: when the next token is
         * END_ARRAY no branch matches and it is handed back. Array elements reuse the array's
         * field name, so each element re-enters the same node. With column 'a', the input
         * [{"a":1},{"a":2}] sends a row with 1 when the second object re-enters the visited
         * wildcard node, and a row with 2 from endDocument.
         */
        public JsonToken parseValue (JsonParser parser, String fieldName)
                throws IOException
        {
            JsonToken token = parser.nextToken();
            if (token == null)
            {
                throw new IOException("Unexpected end of file");
            }

            if (token == JsonToken.VALUE_STRING)
            {
                setValue(fieldName, parser.getText());
            }
            else if (token == JsonToken.VALUE_NUMBER_FLOAT)
            {
                // Non-integer numbers become Double, while integer tokens below become Long.
                setValue(fieldName, parser.getDoubleValue());
            }
            else if (token == JsonToken.VALUE_NUMBER_INT)
            {
                setValue(fieldName, parser.getLongValue());
            }
            else if (token == JsonToken.VALUE_TRUE)
            {
                setValue(fieldName, true);
            }
            else if (token == JsonToken.VALUE_FALSE)
            {
                setValue(fieldName, false);
            }
            else if (token == JsonToken.VALUE_NULL)
            {
                setValue(fieldName, null);
            }
            else if (token == JsonToken.START_ARRAY)
            {
                // The outer index is saved and restored so a nested array does not disturb
                // position() of the enclosing array.
                Integer saveArrayIndex = arrayIndex;
                for (arrayIndex = 1; parseValue(parser, fieldName) != JsonToken.END_ARRAY; arrayIndex++);
                arrayIndex = saveArrayIndex;
            }
            else if (token == JsonToken.START_OBJECT)
            {
                startElement(fieldName);

                for (;;)
                {
                    JsonToken subToken = parser.nextToken();
                    if (subToken == JsonToken.END_OBJECT) break;
                    // Inside an object each entry must be a field name followed by its value,
                    // which is parsed under that name.
                    if (parser.currentToken() != JsonToken.FIELD_NAME)
                    {
                        throw new IOException("Unexpected token");
                    }
                    parseValue(parser, parser.currentName());
                }

                endElement(fieldName);
            }

            return token;
        }

        /**
         * Entering a node already visited at depth 0 means a new record starts there, so the
         * current row is sent and that node's subtree columns are cleared; columns outside the
         * subtree keep their values for the next row.
         */
        private void startElement(String fieldName)
                throws IOException
        {
            activeNode = activeNode.startElement(fieldName);
            if (activeNode.hasBeenVisited())
            {
                outputRow();
                activeNode.reset();
            }
            activeNode.setVisited(fieldName, arrayIndex);
        }

        private void endElement(String fieldName)
        {
            activeNode = activeNode.endElement();
        }

        /**
         * A scalar is treated as an element of its own, so it matches or is skipped exactly as an
         * object with that field name would be.
         */
        private void setValue(String fieldName, Object value)
                throws IOException
        {
            startElement(fieldName);
            activeNode.setValue(value, false);
            endElement(fieldName);
        }

        private void outputHeader()
                throws IOException
        {
            rows.accept(columns.stream().map(c -> c.getName()).collect(Collectors.toList()));
        }

        private void outputRow()
                throws IOException
        {
            rows.accept(columns.stream().map(c -> c.getValue(typeDetect)).collect(Collectors.toList()));
        }
    }

    /**
     * One node per path segment of the column specs. children maps field names to nodes, with the
     * null key as a wildcard for any name. depth counts unmatched elements entered while this node
     * is active; while it is above 0 the node does no matching and only collects text.
     */
    private static class JsonNode
    {
        private final JsonNode parent;
        private final Map<String, JsonNode> children;
        private Object content;
        private Column contentColumn, nameColumn, positionColumn;
        private boolean visited;
        private int depth;

        public JsonNode(JsonNode parent)
        {
            children = new HashMap<>();
            visited = false;
            depth = 0;
            this.parent = parent;
        }

        /**
         * Reuses an existing child so column specs sharing a prefix share nodes. A level holds
         * either explicit keys or a single wildcard, never both, so columns 'a' and '*' together
         * throw.
         */
        public JsonNode addChildNode(String name)
        {
            JsonNode childNode = children.get(name);
            if (childNode == null)
            {
                if ((name == null) && (!children.isEmpty()))
                    throw new RuntimeException("Can't use wildcard with explicit keys");
                if ((name != null) && (children.containsKey(null)))
                    throw new RuntimeException("Can't use explicit key with wildcards");

                childNode = new JsonNode(this);
                children.put(name, childNode);
            }
            return childNode;
        }

        public void createNodeForPath(String name, BiConsumer<JsonNode, String> consumer)
        {
            // Every path begins with a wildcard under the root because the top-level value is
            // parsed with a null field name.
            JsonNode node = addChildNode(null);
            String fieldName = "";
            String prefix = "";

            if (!StringUtils.isEmpty(name))
            {
                for (String subName : name.split("\\/"))
                {
                    if (subName.equals("*"))
                    {
                        node = node.addChildNode(null);
                        // A wildcard segment adds nothing to the column name, which stays the
                        // prefix built from earlier segments.
                        fieldName = prefix;
                    }
                    else
                    {
                        node = node.addChildNode(subName);
                        fieldName = prefix + subName;
                        prefix = subName + " ";
                    }
                }
            }

            consumer.accept(node, fieldName);
        }

        public void setVisited(String fieldName, Integer index)
        {
            // Only a node that was actually matched counts as visited; while skipping inner
            // elements nothing is recorded.
            if (depth == 0)
            {
                this.visited = true;
                if (nameColumn != null) nameColumn.setValue(fieldName);
                if (positionColumn != null) positionColumn.setValue(index);
            }
        }

        public boolean hasBeenVisited()
        {
            return (visited && (depth == 0));
        }

        public boolean haveChildrenBeenVisited()
        {
            for (JsonNode childNode : children.values())
            {
                if (childNode.hasBeenVisited()) return true;
            }

            return false;
        }

        /**
         * Clears this node's columns and, recursively, those of every descendant, so a new record
         * does not inherit values from the previous one.
         */
        public void reset()
        {
            if (contentColumn != null) contentColumn.setValue(null);
            if (nameColumn != null) nameColumn.setValue(null);
            if (positionColumn != null) positionColumn.setValue(null);

            for (JsonNode childNode : children.values()) childNode.reset();
            visited = false;
        }

        // If node is exactly matched to this element, returns the matching
        // child so we can start complex processing. Otherwise, any elements
        // inside this one are ignored, including all child elements, so we
        // return this node and advance until endElement() is reached.
        public JsonNode startElement(String fieldName)
        {
            if (depth == 0)
            {
                JsonNode childNode = children.get(fieldName);
                if (childNode != null) return childNode;
                childNode = children.get(null);
                if (childNode != null) return childNode;
            }

            depth++;
            return this;
        }

        // If we're at depth 0, this is the element previously matched to
        // a child node that was returned in startElement(), so shift up to
        // this node's parent. Otherwise, we've recursed into this node to
        // ignore inner elements, advance up one level until we're done with
        // this node, which is indicated by depth 0
        public JsonNode endElement()
        {
            if (depth == 0)
            {
                if (contentColumn != null)
                {
                    // Content reaches the column only when the matched element closes, and is then
                    // cleared for the next element.
                    contentColumn.setValue(content);
                    content = null;
                }

                return parent;
            }

            depth--;
            return this;
        }

        /**
         * At depth 0 a direct value replaces the content; values from descendants or from skipped
         * inner elements are joined with spaces in a StringBuilder. Each value is also passed up
         * with isSubValue true, so an ancestor content column gets every leaf value beneath it,
         * e.g. column 'a' over {"a":{"x":1,"y":"z"}} yields '1 z'.
         */
        public void setValue(Object value, boolean isSubValue)
        {
            if (contentColumn != null)
            {
                if ((depth == 0) && (!isSubValue))
                {
                    content = value;
                }
                else
                {
                    if (content == null)
                    {
                        content = new StringBuilder();
                    }
                    else
                    {
                        ((StringBuilder)content).append(' ');
                    }

                    ((StringBuilder) content).append(value);
                }
            }

            if (parent != null) parent.setValue(value, true);
        }

        public static class Column
        {
            private String name;
            private Object value;

            public void setName (String name)
            {
                this.name = name;
            }

            public String getName ()
            {
                return name;
            }

            public void setValue (Object value)
            {
                this.value = value;
            }

            /**
             * Type detection applies only to non-empty plain strings: text that ValueParser reads
             * as a date becomes an ExcelDateTime, anything else stays a string. Joined text from a
             * StringBuilder is returned as a string without detection.
             */
            public Object getValue (boolean typeDetect)
            {
                if ((typeDetect) && (value instanceof String) && (!((String) value).isEmpty()))
                {
                    return parseForDates((String) value);
                }

                if (value instanceof StringBuilder) return value.toString();
                return value;
            }

            private Object parseForDates (String str)
            {
                ExcelDateTime dt = ValueParser.parseDateTime(str);
                return (dt != null) ? dt : str;
            }
        }
    }
}
