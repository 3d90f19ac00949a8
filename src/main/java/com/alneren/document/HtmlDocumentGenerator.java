/*
 * Builds the document as a DOM tree: an html element holding a head (title and reset CSS) and a
 * body, serialized by save as indented XML without a declaration. Two cursors drive construction.
 * container is the element that receives new children, and current is the element that attributes
 * and text are applied to. createContainerElement opens an element and returns a closer that moves
 * container back to the parent, points current at the closed element and restores align, so
 * applyAttributes called right after a scope closes styles that element. Attributes become CSS
 * declarations appended to each element's inline style.
 */
package com.alneren.document;

import com.alneren.RawDataCache;
import com.alneren.TableManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HtmlDocumentGenerator extends DocumentGenerator {

    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    /**
     * Shared by all instances; save creates a new Transformer on every call.
     */
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    private final Document document;

    /**
     * container receives newly created children; current is the most recently created or closed
     * element, the one that styles and text go to.
     */
    private Element container;
    private Element current;

    public HtmlDocumentGenerator(TableManager table) throws Exception {

        super(table);

        document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument();

        // The html element is attached directly to the document; createDocumentHead then moves
        // container to the body.
        container = createElement("html", document);
        createDocumentHead(table.sheetName);
    }

    @Override
    public String getFileExt() {
        return "html";
    }

    @Override
    public String getMimeType() {
        return "text/html";
    }

    @Override
    public void save(OutputStream stream) throws TransformerException {

        DOMSource documentSource = new DOMSource(document);
        Result streamResult = new StreamResult(stream);
        Transformer transformer = TRANSFORMER_FACTORY.newTransformer();

        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        transformer.transform(documentSource, streamResult);
    }

    /**
     * Page orientation has no effect in HTML output.
     */
    @Override
    public void setLandscapeOrientation(boolean flag) {
    }

    @Override
    public void createPageBreak() {
        // Only a break at body level becomes an hr; breaks nested inside other elements are
        // dropped.
        if (container.getTagName().equals("body")) {
            createElement("hr");
        }
    }

    @Override
    public void createText(String text) {
        try {
            try (AutoCloseable p = createContainerElement("p")) {
                // Plain pieces are appended as text nodes to the paragraph. Each link becomes an
                // anchor that opens in the top frame and keeps the surrounding color, and current
                // is then moved back to the paragraph so the following text lands after the link.
                splitTextWithLinks(text, (label, url) -> {
                    if (StringUtils.isBlank(url)) {
                        appendTextContent(label);
                    } else {
                        createElement("a");
                        setAttribute("href", url);
                        setAttribute("target", "_top");
                        setStyle("color", "inherit");
                        setTextContent(label);
                        current = container;
                    }
                });
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void createClippedText(String text) {
        // HTML output does no clipping, so clipped text is rendered like normal text.
        createText(text);
    }    

    @Override
    public void createImage(RawDataCache image) {
        try {
            try (InputStream imageStream = image.getStream()) {
                byte[] imageBytes = IOUtils.toByteArray(imageStream);
                String imageEncoded = Base64.getEncoder().encodeToString(imageBytes);
                String imageMimeType = image.getMimeType();
                String imageUrl = String.format("data:%s;base64,%s", imageMimeType, imageEncoded);
                try (AutoCloseable figure = createContainerElement("figure")) {
                    createElement("img");
                    setAttribute("src", imageUrl);
                    setStyle("width", "100%");
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public AutoCloseable createBlock() {
        return createContainerElement("div");
    }

    @Override
    public AutoCloseable createTable() {
        AutoCloseable table = createContainerElement("table");
        setAttribute("width", "100%");
        return table;
    }

    @Override
    public AutoCloseable createTableRow() {
        AutoCloseable tr = createContainerElement("tr");
        setStyle("vertical-align", "top");
        return tr;
    }

    @Override
    public AutoCloseable createTableCell() {
        return createContainerElement("td");
    }

    /**
     * A percentage height on an element four levels below the body, such as a paragraph in a
     * top-level group cell, is read as viewport height: "50%" becomes "50vh". With a margin set,
     * the height is then rewritten as calc minus the top and bottom margins. For example "50%"
     * with margin "4px 6px" becomes calc(50vh - (4px + 4px)) at that depth and calc(50% - (4px +
     * 4px)) elsewhere. A third margin token, when present, is used as the bottom margin.
     */
    @Override
    public void applyAttributes(JSONObject attributes) {

        super.applyAttributes(attributes);

        String height = getStyle("height");
        String margin = getStyle("margin");

        if (height != null && height.endsWith("%")) {
            Node body = current.getParentNode().getParentNode().getParentNode().getParentNode();
            if (body != null && body.getNodeName().equals("body")) {
                height = height.replace("%", "vh");
                if (margin == null) {
                    removeStyle("height");
                    setStyle("height", height);
                }
            }
        }

        if (height != null && margin != null) {
            String[] margins = margin.split(" ");
            String topMargin = margins[0];
            String bottomMargin = margins.length >= 3 ? margins[2] : topMargin;
            height = String.format("calc(%s - (%s + %s))", height, topMargin, bottomMargin);
            removeStyle("height");
            setStyle("height", height);
        }
    }

    @Override
    public void applyAttribute(String name, Object value) {
        switch (name) {
            case "width":
                // Width is set on the parent of current, which is the enclosing cell when a node
                // sits in a group, so the column itself gets the width.
                setStyle("width", fixUnits(value), getParentElement(current));
                break;
            case "height":
                setStyle("height", fixUnits(value));
                break;
            case "align":
                setStyle("text-align", value);
                // Also recorded in align so createNodeGroup can decide where padding cells go; the
                // value is restored when the enclosing container closes.
                align = String.valueOf(value);
                break;
            case "margin":
                setStyle("margin", fixUnits(value));
                break;
            case "fontweight":
                setStyle("font-weight", value);
                break;
            case "fontstyle":
                setStyle("font-style", value);
                break;
            case "fontsize":
                setStyle("font-size", value);
                break;
            case "underline":
                // The value is used as the line style in front of underline, for example "wavy"
                // becomes "wavy underline". Attribute names not listed in this switch are ignored.
                setStyle("text-decoration", String.format("%s underline", value));
                break;
            case "bg":
                setStyle("background", value);
                break;
            case "fg":
                setStyle("color", value);
                break;
            case "bordercolor":
                setStyle("border-color", value);
                break;
            case "borderstyle":
                setStyle("border-style", value);
                break;
            case "borderwidth":
                setStyle("border-width", fixUnits(value));
                break;
            case "borderleft":
                setStyle("border-left", fixUnits(value));
                break;
            case "borderbottom":
                setStyle("border-bottom", fixUnits(value));
                break;
        }
    }

    @Override
    public void applyDefaultBorderAttributes() {
        // When any border width is set, a missing color defaults to the text color and a missing
        // style defaults to solid.
        if (hasStyle(current, "border-width", "border-left", "border-bottom")) {
            if (!hasStyle(current, "border-color")) {
                setStyle("border-color", "currentColor");
            }
            if (!hasStyle(current, "border-style")) {
                setStyle("border-style", "solid");
            }
        }
    }

    private void createDocumentHead(String title) throws Exception {
        try (AutoCloseable head = createContainerElement("head")) {

            createElement("title");
            setTextContent(title);

            createElement("style");
            setTextContent("*{margin:0;padding:0;border:0;box-sizing:border-box;overflow:hidden;}"
                + "body{position:absolute;width:100%;height:100%;overflow:auto;font-family:sans-serif;}"
                + "table{table-layout:fixed;border-collapse:collapse;text-align:inherit;color:inherit;"
                + "font-size:inherit;font-style:inherit;font-weight:inherit;}");
        }
        // From here on, new content is appended to the body.
        container = createElement("body");
    }

    /**
     * The closer puts a single space into an element left empty, so the XML serializer writes it
     * with an opening and a closing tag instead of a self-closing one. It then makes the closed
     * element current, returns container to its parent and restores the align saved here, so
     * alignment set inside does not carry over to siblings.
     */
    private AutoCloseable createContainerElement(String name) {
        String saveAlign = align;
        container = createElement(name);
        return () -> {
            if (!container.hasChildNodes()) {
                container.setTextContent(" ");
            }
            current = container;
            container = getParentElement(container);
            align = saveAlign;
        };
    }

    private Element createElement(String name) {
        return createElement(name, container);
    }

    /**
     * Also makes the new element current, so the setAttribute and setStyle calls that follow apply
     * to it.
     */
    private Element createElement(String name, Node parent) {
        current = document.createElement(name);
        parent.appendChild(current);
        return current;
    }

    private void setTextContent(String content) {
        current.setTextContent(content);
    }

    private void appendTextContent(String content) {
        current.appendChild(document.createTextNode(content));
    }

    private void setAttribute(String name, Object value) {
        current.setAttribute(name, String.valueOf(value));
    }

    private void setStyle(String name, Object value) {
        setStyle(name, value, current);
    }

    /**
     * Declarations are appended, never replaced; when a name repeats, the last declaration wins in
     * CSS, which is why removeStyle runs before a height is rewritten.
     */
    private void setStyle(String name, Object value, Element target) {
        String style = target.getAttribute("style");
        style = String.format("%s%s:%s;", style, name, value);
        target.setAttribute("style", style);
    }

    private String getStyle(String name) {
        String style = current.getAttribute("style");
        // Returns the value of the first declaration with this name; the name is used as a regular
        // expression.
        Matcher matcher = Pattern.compile(name + ":([^;]*);").matcher(style);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void removeStyle(String name) {
        String style = current.getAttribute("style");
        // Removes every declaration with this name.
        style = style.replaceAll(name + ":[^;]*;", "");
        current.setAttribute("style", style);
    }

    private static boolean hasStyle(Element element, String... names) {
        String style = element.getAttribute("style");
        // A plain substring test on "name:" against the whole style string.
        return Stream.of(names).anyMatch(name -> style.contains(name + ":"));
    }

    private static Element getParentElement(Element element) {
        // Throws ClassCastException when the parent is not an element, for example the document
        // node itself.
        return Element.class.cast(element.getParentNode());
    }
}
