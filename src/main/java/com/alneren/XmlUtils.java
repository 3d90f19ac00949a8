package com.alneren;

import com.alneren.compiler.ValueParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtils {

    /**
     * These marks are both detected in the input and matched to the target charset by name.
     */
    private static final ByteOrderMark[] BOMS = {
        ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE
    };

    /**
     * Copies XML data, starting it with the byte order mark of its character set when that is a Unicode one
     * and the data has no byte order mark yet, so that the copy tells its character set by itself.
     */
    public static void copyWithBom(InputStream input, OutputStream output, int bufferSize, Charset charset) throws IOException {
        // Matched by charset name, e.g. "UTF-8" picks ByteOrderMark.UTF_8. A null or non-Unicode
        // charset gives a plain copy.
        ByteOrderMark bom = (charset == null) ? null : Stream.of(BOMS)
                .filter(b -> b.getCharsetName().equals(charset.name()))
                .findFirst().orElse(null);
        if (bom != null) {
            BOMInputStream bomInput = BOMInputStream.builder()
                    .setInputStream(input).setByteOrderMarks(BOMS).setInclude(true).get();
            if (!bomInput.hasBOM()) {
                output.write(bom.getBytes());
            }
            // Detecting the mark reads the first bytes, so the copy must come from the wrapping
            // stream or those bytes would be lost.
            input = bomInput;
        }
        IOUtils.copy(input, output, bufferSize);
    }

    /**
     * Reads rows from XML, one column per path. A path names elements from the document element down,
     * separated by '/' ("orders/order/id"); '*' matches any element, a last step "@name" gives an attribute
     * of the element, and a last step "name()" or "position()" gives the element's name or its position
     * among the matched siblings. A column holds the text of its element, including that of the
     * elements inside it. A row is output each time an element matched by a path repeats, and at the end.
     *
     * @param typeDetect      Whether text is converted to booleans, numbers and dates where it reads as such.
     * @param continueOnError Whether malformed XML ends the rows (e.g. truncated for a preview) instead of failing.
     */
    public static void readFromXml(InputStream stream, TableConsumer consumer, List<String> columns, Charset charset,
                                   boolean typeDetect, boolean continueOnError) throws Exception {
        XmlRowBuilder rowBuilder = new XmlRowBuilder(consumer, typeDetect);
        for (String column : columns) {
            rowBuilder.addColumn(column);
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Do not resolve external entities
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            factory.newSAXParser().parse(createInputSource(stream, charset), rowBuilder);
        } catch (SAXParseException e) {
            // Only malformed XML is swallowed; rows already passed to the consumer stay. Consumer
            // IOExceptions arrive as plain SAXExceptions and still propagate.
            if (!continueOnError) throw e;
        }
    }

    /** Returns a parser input over the stream, decoded with the charset if given, else as the XML data declares. */
    public static InputSource createInputSource(InputStream stream, Charset charset) {
        InputSource source = new InputSource(stream);
        if (charset != null) {
            // A given charset overrides the encoding declared in the XML data.
            source.setEncoding(charset.name());
        }
        return source;
    }

    /** Returns a transformer input over the stream, decoded with the charset if given, else as the XML data declares. */
    public static StreamSource createStreamSource(InputStream stream, Charset charset) {
        if (charset == null) {
            return new StreamSource(stream);
        }
        try {
            // A byte order mark would be read as content by the parser once decoded.
            InputStream bomlessStream = BOMInputStream.builder().setInputStream(stream).setByteOrderMarks(BOMS).get();
            // The decoded reader takes the place of the XML encoding declaration.
            return new StreamSource(new InputStreamReader(bomlessStream, charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds the prefix to the namespace URI in the XPath's expressions. */
    public static void setXPathNamespaces(XPath xpath, String prefix, String uri) {
        // Replaces any earlier namespace context, so only one prefix is bound at a time.
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String p) {
                // Unbound prefixes give NULL_NS_URI rather than null, as NamespaceContext
                // requires.
                return prefix.equals(p) ? uri : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return uri.equals(namespaceURI) ? prefix : null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return uri.equals(namespaceURI) ? List.of(prefix).iterator() : List.<String>of().iterator();
            }
        });
    }

    private static class XmlRowBuilder extends DefaultHandler {
        /**
         * E.g. "orders/order/name()" gives group 1 "orders/order" and group 2 "name". A bare
         * "position()" leaves group 1 null.
         */
        private static final Pattern FUNCTION_PATTERN = Pattern.compile("^(?:(.*)/)?(name|position)\\(\\)$");

        private final TableConsumer rows;
        private final boolean typeDetect;
        private final XmlNode rootNode = new XmlNode(null);
        private final List<Column> columns = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private XmlNode activeNode = rootNode;

        public XmlRowBuilder(TableConsumer rows, boolean typeDetect) {
            this.rows = rows;
            this.typeDetect = typeDetect;
        }

        public void addColumn(String path) {
            Column column = new Column();
            columns.add(column);

            Matcher matcher = FUNCTION_PATTERN.matcher(path);
            String function = matcher.matches() ? matcher.group(2) : null;
            String nodePath = (function != null) ? StringUtils.defaultString(matcher.group(1)) : path;
            // Outer slashes are dropped, e.g. "/a/b/" gives a and b. An empty path gives one empty
            // step, so the column sits on the root node.
            String[] steps = StringUtils.strip(nodePath, "/").split("/");
            // Only a last step starting with '@' names an attribute. An '@' step elsewhere is
            // skipped below.
            String attribute = steps[steps.length - 1].startsWith("@") ? steps[steps.length - 1].substring(1) : null;

            // Column names are the last two names of the path, as for JSON.
            XmlNode node = rootNode;
            // E.g. "orders/order/id" and "orders/order/@id" are both named "order id".
            String fieldName = "";
            String prefix = "";
            for (String step : steps) {
                if (step.isEmpty() || step.startsWith("@")) {
                    continue;
                }
                // A wildcard is stored under the null key.
                node = node.addChildNode(step.equals("*") ? null : step);
                fieldName = step.equals("*") ? prefix : prefix + step;
                prefix = step.equals("*") ? prefix : step + " ";
            }

            if (attribute != null) {
                column.name = prefix + attribute;
                node.attributeColumns.put(attribute, column);
            } else if ("name".equals(function)) {
                // A path with no named element falls back to NAME, or VALUE below.
                column.name = fieldName.isEmpty() ? "NAME" : fieldName;
                node.nameColumn = column;
            } else if ("position".equals(function)) {
                column.name = "#";
                node.positionColumn = column;
            } else {
                column.name = fieldName.isEmpty() ? "VALUE" : fieldName;
                node.contentColumn = column;
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // The header row of column names is output before any element.
            output(columns.stream().map(c -> c.name).collect(Collectors.toList()));
        }

        @Override
        public void endDocument() throws SAXException {
            // The last row is output only if some path element occurred since the previous row. A
            // document with no match gives just the header.
            if (rootNode.haveChildrenBeenVisited()) outputRow();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Pending text belongs to the element that was open before this one, so it is flushed
            // before moving on.
            flushText();
            activeNode = activeNode.startElement(qName);
            // A repeated element completes a row. Only this node's subtree is cleared, so values
            // from enclosing elements carry over into the next rows.
            if (activeNode.hasBeenVisited()) {
                outputRow();
                activeNode.reset();
            }
            activeNode.setVisited(qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Flushed first so the text goes to the element being closed.
            flushText();
            activeNode = activeNode.endElement();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flushText() {
            // Text may arrive in several chunks, so it is only handled once complete.
            // Whitespace-only text is ignored.
            String value = text.toString().trim();
            text.setLength(0);
            if (!value.isEmpty()) {
                activeNode.setValue(value, false);
            }
        }

        private void outputRow() throws SAXException {
            output(columns.stream().map(c -> c.getValue(typeDetect)).collect(Collectors.toList()));
        }

        private void output(List<Object> row) throws SAXException {
            try {
                rows.accept(row);
            } catch (IOException e) {
                // Wrapped because SAX callbacks may only throw SAXException.
                throw new SAXException(e);
            }
        }
    }

    // A node of the tree of column paths, matched against the elements as they are parsed.
    private static class XmlNode {
        private final XmlNode parent;
        /**
         * The null key stands for a wildcard.
         */
        private final Map<String, XmlNode> children = new HashMap<>();
        private final Map<String, Column> attributeColumns = new HashMap<>();
        private Column contentColumn, nameColumn, positionColumn;
        private Object content;
        private boolean visited = false;
        private int position = 0;
        private int depth = 0;

        public XmlNode(XmlNode parent) {
            this.parent = parent;
        }

        public XmlNode addChildNode(String name) {
            XmlNode childNode = children.get(name);
            if (childNode == null) {
                // A node has either one wildcard child or named children, never both. Mixing them
                // makes addColumn fail.
                if ((name == null) && (!children.isEmpty()))
                    throw new RuntimeException("Can't use wildcard with explicit names");
                if ((name != null) && (children.containsKey(null)))
                    throw new RuntimeException("Can't use explicit name with wildcards");

                childNode = new XmlNode(this);
                children.put(name, childNode);
            }
            return childNode;
        }

        public void setVisited(String name, Attributes attributes) {
            // Depth 0 means this is the matched element itself, not an ignored element inside it.
            if (depth == 0) {
                visited = true;
                position++;
                // Child positions restart with each occurrence of this element, so position()
                // counts among siblings under one parent.
                children.values().forEach(child -> child.position = 0);
                if (nameColumn != null) nameColumn.value = name;
                if (positionColumn != null) positionColumn.value = position;
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Attributes are matched by their qualified name.
                    Column column = attributeColumns.get(attributes.getQName(i));
                    if (column != null) column.value = attributes.getValue(i);
                }
            }
        }

        public boolean hasBeenVisited() {
            return visited && (depth == 0);
        }

        public boolean haveChildrenBeenVisited() {
            return children.values().stream().anyMatch(XmlNode::hasBeenVisited);
        }

        public void reset() {
            Stream.concat(Stream.of(contentColumn, nameColumn, positionColumn), attributeColumns.values().stream())
                    .filter(column -> column != null)
                    .forEach(column -> column.value = null);
            children.values().forEach(XmlNode::reset);
            visited = false;
        }

        // If an element matches a child node, returns that node so that its own children are matched next.
        // Otherwise the element and everything inside it is ignored: stays on this node until endElement() returns to depth 0.
        public XmlNode startElement(String name) {
            // A named match takes precedence over the wildcard.
            if (depth == 0) {
                XmlNode childNode = children.get(name);
                if (childNode != null) return childNode;
                childNode = children.get(null);
                if (childNode != null) return childNode;
            }
            // Unmatched elements are only counted, so the matching endElement can find its way
            // back.
            depth++;
            return this;
        }

        public XmlNode endElement() {
            if (depth == 0) {
                if (contentColumn != null) {
                    // Content is moved to the column when the element closes. An element without
                    // text sets the column to null.
                    contentColumn.value = content;
                    content = null;
                }
                return parent;
            }
            depth--;
            return this;
        }

        // Own text is kept as is (so that its type can be detected); text from inside is joined with spaces.
        public void setValue(String value, boolean isSubValue) {
            if (contentColumn != null) {
                // Only the element's first own text stays a String, so its type can be detected.
                // E.g. <a>1<b>2</b></a> with b unmatched gives the text "1 2".
                if ((content == null) && (depth == 0) && !isSubValue) {
                    content = value;
                } else if (content == null) {
                    content = new StringBuilder(value);
                } else {
                    StringBuilder builder = (content instanceof StringBuilder) ? (StringBuilder) content : new StringBuilder((String) content);
                    content = builder.append(' ').append(value);
                }
            }
            // Ancestors receive the text too, always as joined sub-text.
            if (parent != null) parent.setValue(value, true);
        }
    }

    private static class Column {
        private String name;
        private Object value;

        public Object getValue(boolean typeDetect) {
            // Joined text is never type-detected.
            if (value instanceof StringBuilder) return value.toString();
            if (typeDetect && (value instanceof String)) return ValueParser.parseGeneral((String) value);
            return value;
        }
    }
}
