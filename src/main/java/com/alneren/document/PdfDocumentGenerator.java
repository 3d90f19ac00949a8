/*
 * Builds an XSL-FO document tree in memory from a series of calls (text, links, images, blocks,
 * tables, attributes) and renders it to PDF with Apache FOP on save. Two cursors drive the
 * building: container is the element new children are appended to, and current is the element most
 * recently created, which the attribute setters act on. Each container-opening method returns an
 * AutoCloseable that moves container back to the parent and restores color and align, so handles
 * must be closed in nested order. save is meant to come last: it fills an empty final flow, wraps
 * height-bearing blocks in clipped block-containers, and feeds images to FOP by list index through
 * an imageref URI scheme.
 */
package com.alneren.document;

import com.alneren.PdfUtils;
import com.alneren.RawDataCache;
import com.alneren.TableManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.events.EventListener;
import org.apache.fop.fonts.substitute.FontSubstitutions;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PdfDocumentGenerator extends DocumentGenerator {

	/**
	 * Every element is created in this namespace with an "fo:" prefix; generateHeightContainers
	 * finds blocks by the prefixed name "fo:block", so the prefix and the lookup must stay in
	 * step.
	 */
	private static final String FOP_NS = "http://www.w3.org/1999/XSL/Format";

	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
	private static final EventListener ERROR_HANDLER = new PdfUtils.ErrorHandler();
	private static final FontSubstitutions FONT_SUBSTITUTIONS = new PdfUtils.CommonFontSubstitutions();

	/**
	 * Position in this list is the image's index in its imageref URI, and ImageResolver reads the
	 * same list at render time.
	 */
	private final List<RawDataCache> images = new ArrayList<>();
	private final String title;
	private final Document document;
	private final Element root;
	/**
	 * Element that new children go into; it starts at fo:root and then points at the current
	 * fo:flow or at an open block, table or cell.
	 */
	private Element container;
	/**
	 * Last created or last closed element; setAttribute, setTextContent and applyAttributes all
	 * act on it.
	 */
	private Element current;
	private String masterReference;
	/**
	 * Foreground color in effect, used as the default border color; the container handles save it
	 * when opened and restore it when closed.
	 */
	private Object color;
	/**
	 * Width slots for the cells of the most recent row, one per cell; null means no width was
	 * given.
	 */
	private List<Object> columnWidths;

	public PdfDocumentGenerator(TableManager table) throws Exception {
		super(table);
		this.title = table.sheetName;
		this.document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument();
		// Nothing is appended to the document node itself; fo:root is inserted there and becomes
		// both root and the first container.
		this.container = this.root = this.createElement("root", this.document, null);
		this.color = "#000000";
		// createLayout must come first, because it sets masterReference to "portrait", which
		// createPage then copies onto the first page-sequence.
		this.createLayout();
		this.createPage();
	}

	public String getFileExt() {
		return "pdf";
	}

	public String getMimeType() {
		return "application/pdf";
	}

	public void save(OutputStream stream) throws Exception {
		// The tree must be final before rendering: the last flow gets its placeholder block, and
		// height blocks are rewrapped before the identity transform streams the DOM into FOP.
		this.endPage();
		this.generateHeightContainers();
		URI baseUri;
		// The resolver is closed only after transform returns, so every image stream FOP opened
		// stays readable for the whole render.
		try (ImageResolver resolver = new ImageResolver(this.images)) {
			baseUri = new URI("");
			FopFactoryBuilder builder = new FopFactoryBuilder(baseUri, resolver);
			builder.setBreakIndentInheritanceOnReferenceAreaBoundary(true);
			FOUserAgent userAgent = builder.build().newFOUserAgent();
			userAgent.getEventBroadcaster().addEventListener(PdfDocumentGenerator.ERROR_HANDLER);
			userAgent.setTitle(this.title);
			userAgent.getFontManager().setFontSubstitutions(PdfDocumentGenerator.FONT_SUBSTITUTIONS);
			Fop fop = userAgent.newFop("application/pdf", stream);
			Result streamResult = new SAXResult(fop.getDefaultHandler());
			DOMSource documentSource = new DOMSource(this.document);
			Transformer transformer = PdfDocumentGenerator.TRANSFORMER_FACTORY.newTransformer();
			transformer.transform(documentSource, streamResult);
		}
	}

	public void setLandscapeOrientation(boolean landscape) {
		// This only acts at top level, not inside a block or table; the value is also kept so that
		// later pages from createPageBreak use the same orientation.
		if (this.isContainerTopLevelFlow()) {
			this.masterReference = landscape ? "landscape" : "portrait";
			Element page = getParentElement(this.container);
			page.setAttribute("master-reference", this.masterReference);
		}
	}

	public void createPageBreak() {
		// A nested call is ignored; at top level the current flow is padded if empty and a new
		// page-sequence begins.
		if (this.isContainerTopLevelFlow()) {
			this.endPage();
			this.createPage();
		}
	}

	public void createText(String text) {
		try {
			try (AutoCloseable closeable = this.createContainerElement("block")) {
				// Plain parts become text nodes in the block; a link part becomes a basic-link
				// child, and current is then reset to the block so the next plain part is not
				// appended inside the link.
				this.splitTextWithLinks(text, (label, url) -> {
					if (StringUtils.isBlank(url)) {
						this.appendTextContent(label);
					} else {
						this.createElement("basic-link");
						this.setAttribute("external-destination", url);
						this.setTextContent(label);
						this.current = this.container;
					}
				});
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public void createClippedText(String text) {
		try {
			Element innerBlock;
			try (AutoCloseable closeable = this.createContainerElement("block-container")) {
				this.setAttribute("overflow", "hidden");
				this.setAttribute("margin", "0");
				this.createText(text);
				// After createText, current is the text block; closing the outer handle would
				// point current at the block-container, so it is set back to let later attributes
				// style the text block.
				innerBlock = this.current;
			}
			this.current = innerBlock;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public void createImage(RawDataCache image) {
		try {
			try (AutoCloseable closeable = this.createContainerElement("block")) {
				this.createElement("external-graphic");
				// The index is taken before the add, so the first image gets imageref:0 and
				// matches position 0 in images.
				this.setAttribute("src", ImageResolver.createUri(this.images.size()));
				this.setAttribute("width", "100%");
				this.setAttribute("content-width", "scale-to-fit");
				this.images.add(image);
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public AutoCloseable createBlock() {
		return this.createContainerElement("block");
	}

	public AutoCloseable createTable() {
		AutoCloseable table = this.createContainerElement("table");
		this.setAttribute("table-layout", "fixed");
		this.setAttribute("width", "100%");
		AutoCloseable body = this.createContainerElement("table-body");
		// Kept so a table nested in a cell restores the outer row's widths when it closes.
		List<Object> saveColumnWidths = this.columnWidths;
		return () -> {
			// Widths come from the last row created, since each row starts a new list; if every
			// slot is null, no table-column is written. Example: slots [null, "30mm"] give column
			// 1 proportional-column-width(1) and column 2 30mm. This needs at least one row to
			// have been created.
			if (this.columnWidths.stream().anyMatch(Objects::nonNull)) {
				for (int column = 0; column < this.columnWidths.size(); column++) {
					Object width = this.columnWidths.get(column);
					if (width == null) {
						width = "proportional-column-width(1)";
					}
					// At this point container is table-body, so each column is inserted into the
					// table ahead of the body, keeping column order.
					this.createElement("table-column", getParentElement(this.container), this.container);
					this.setAttribute("column-number", column + 1);
					this.setAttribute("column-width", width);
				}
			}
			this.columnWidths = saveColumnWidths;
			body.close();
			table.close();
		};
	}

	public AutoCloseable createTableRow() {
		this.columnWidths = new ArrayList<>();
		return this.createContainerElement("table-row");
	}

	public AutoCloseable createTableCell() {
		// Adds this cell's slot first, so a later width attribute fills the last slot.
		this.columnWidths.add(null);
		AutoCloseable cell = this.createContainerElement("table-cell");
		this.setAttribute("margin", "0");
		return cell;
	}

	public void applyAttributes(JSONObject attributes) {
		super.applyAttributes(attributes);
		String height = this.current.getAttribute("height");
		String margin = this.current.getAttribute("margin");
		String border = this.current.getAttribute("border-width");
		// Height is rewritten so that margins and borders fit inside it. Example: height 20mm,
		// margin "1mm 2mm 3mm", border 0.5mm gives "20mm - (1mm + 3mm) - (0.5mm + 0.5mm)". With
		// one or two margin values, the bottom margin equals the top.
		if (!height.isEmpty() && (!margin.isEmpty() || !border.isEmpty())) {
			if (!margin.isEmpty()) {
				String[] margins = margin.split(" ");
				String topMargin = margins[0];
				String bottomMargin = margins.length >= 3 ? margins[2] : topMargin;
				height = String.format("%s - (%s + %s)", height, topMargin, bottomMargin);
			}
			if (!border.isEmpty()) {
				height = String.format("%s - (%s + %s)", height, border, border);
			}
			this.current.setAttribute("height", height);
		}
	}

	public void applyAttribute(String name, Object value) {
		switch (name) {
			case "width":
				// Width is not written to the element but recorded as the current cell's column
				// width, so it only works once a cell has been created.
				this.columnWidths.set(this.columnWidths.size() - 1, fixUnits(value));
				break;
			case "height":
				this.setAttribute("height", fixUnits(value));
				break;
			case "align":
				this.setAttribute("text-align", value);
				// Also stored in align, which the container handles restore on close.
				this.align = String.valueOf(value);
				break;
			case "margin":
				this.setAttribute("margin", fixUnits(value));
				break;
			case "fontweight":
				this.setAttribute("font-weight", value);
				break;
			case "fontstyle":
				this.setAttribute("font-style", value);
				break;
			case "fontsize":
				this.setAttribute("font-size", value);
				break;
			case "underline":
				// The value is ignored; any underline entry turns underlining on.
				this.setAttribute("text-decoration", "underline");
				break;
			case "bg":
				this.setAttribute("background-color", value);
				break;
			case "fg":
				// Kept so borders with no color of their own take the text color.
				this.color = value;
				this.setAttribute("color", value);
				break;
			case "bordercolor":
				this.setAttribute("border-color", value);
				break;
			case "borderstyle":
				this.setAttribute("border-style", value);
				break;
			case "borderwidth":
				this.setAttribute("border-width", fixUnits(value));
				break;
			case "borderleft":
				this.setAttribute("border-left-width", fixUnits(value));
				break;
			case "borderbottom":
				this.setAttribute("border-bottom-width", fixUnits(value));
		}
	}

	public void applyDefaultBorderAttributes() {
		// When any border width is present, a missing color defaults to the foreground, a missing
		// style to solid, and a missing overall width to 0, so only the sides that were given are
		// drawn. With no width, the style is removed so that a style alone draws no border.
		if (hasAttribute(this.current, "border-width", "border-left-width", "border-bottom-width")) {
			if (!hasAttribute(this.current, "border-color")) {
				this.setAttribute("border-color", this.color);
			}
			if (!hasAttribute(this.current, "border-style")) {
				this.setAttribute("border-style", "solid");
			}
			if (!hasAttribute(this.current, "border-width")) {
				this.setAttribute("border-width", 0);
			}
		} else {
			this.current.removeAttribute("border-style");
		}
	}

	private void generateHeightContainers() {
		// This list is live; a moved block still appears in it, but its attributes have gone to
		// the wrapper, so it is skipped when reached again.
		NodeList blocks = this.document.getElementsByTagName("fo:block");
		for (int i = 0; i < blocks.getLength(); i++) {
			Node blockNode = blocks.item(i);
			if (blockNode instanceof Element) {
				Element block = (Element) blockNode;
				if (!block.hasAttribute("height")) {
					continue;
				}
				Element container = this.createElement("block-container", block.getParentNode(), block);
				NamedNodeMap attrs = block.getAttributes();
				// The map is live, so item(0) is always the next attribute left to move.
				while (attrs.getLength() > 0) {
					Node attr = attrs.removeNamedItem(attrs.item(0).getNodeName());
					container.setAttributeNode((Attr) attr);
				}
				container.appendChild(block);
				container.setAttribute("overflow", "hidden");
				String height = container.getAttribute("height");
				String[] parts = height.split(" ", 2);
				// A percentage is turned into millimetres only when the fifth ancestor of the
				// wrapper is the flow, e.g. a block inside a cell of a top-level table. Example:
				// portrait "50% - (1mm + 1mm)" gives 50*297/100 = 148 (integer division), so
				// "148mm - (1mm + 1mm)". Otherwise the percentage is left as it was.
				if (parts[0].endsWith("%")) {
					Node flow = container.getParentNode()
							.getParentNode()
							.getParentNode()
							.getParentNode()
							.getParentNode();
					if (flow != null && flow.getNodeName().equals("fo:flow")) {
						String masterReference = PdfDocumentGenerator.getParentElement((Element) flow).getAttribute("master-reference");
						int pageHeight = masterReference.equals("landscape") ? 210 : 297;
						int percentHeight = Integer.parseInt(parts[0].substring(0, parts[0].length() - 1));
						height = String.format("%dmm", percentHeight * pageHeight / 100);
						if (parts.length > 1) {
							height = height + " " + parts[1];
						}
						container.setAttribute("height", height);
					}
				}
			}
		}
	}

	private void createLayout() throws Exception {
		this.masterReference = "portrait";
		// container is fo:root here; the two page masters are named to match the master-reference
		// values used by the page-sequences.
		try (AutoCloseable layout = this.createContainerElement("layout-master-set")) {
			try (AutoCloseable master = this.createContainerElement("simple-page-master")) {
				this.setAttribute("master-name", "portrait");
				this.setAttribute("page-width", "210mm");
				this.setAttribute("page-height", "297mm");
				this.createElement("region-body");
			}
			try (AutoCloseable master = this.createContainerElement("simple-page-master")) {
				this.setAttribute("master-name", "landscape");
				this.setAttribute("page-width", "297mm");
				this.setAttribute("page-height", "210mm");
				this.createElement("region-body");
			}
		}
	}

	private void createPage() {
		// Each page-sequence is appended to fo:root whatever the current container is; its flow
		// then becomes the container.
		this.container = this.createElement("page-sequence", this.root, null);
		this.setAttribute("master-reference", this.masterReference);
		this.container = this.createElement("flow");
		this.setAttribute("flow-name", "xsl-region-body");
	}

	private void endPage() {
		// An empty flow gets an empty block, since XSL-FO requires a flow to hold at least one
		// block.
		if (this.isContainerTopLevelFlow() && !this.container.hasChildNodes()) {
			this.createElement("block");
		}
	}

	private boolean isContainerTopLevelFlow() {
		return this.container.getTagName().equals("fo:flow");
	}

	private AutoCloseable createContainerElement(String name) {
		String saveAlign = this.align;
		Object saveColor = this.color;
		this.container = this.createElement(name);
		return () -> {
			// On close, current is the closed element, so attributes can still be applied to it
			// after its content is written.
			this.current = this.container;
			this.container = PdfDocumentGenerator.getParentElement(this.container);
			this.color = saveColor;
			this.align = saveAlign;
		};
	}

	private Element createElement(String name) {
		return this.createElement(name, this.container, null);
	}

	private Element createElement(String name, Node parent, Node before) {
		this.current = this.document.createElementNS(FOP_NS, "fo:" + name);
		// A null before appends at the end; either way, the new element becomes current.
		parent.insertBefore(this.current, before);
		return this.current;
	}

	private void setTextContent(String content) {
		this.current.setTextContent(content);
	}

	private void appendTextContent(String content) {
		this.current.appendChild(this.document.createTextNode(content));
	}

	private void setAttribute(String name, Object value) {
		// Values go through String.valueOf, so numbers such as a column number are accepted as
		// they are.
		this.current.setAttribute(name, String.valueOf(value));
	}

	private static boolean hasAttribute(Element element, String... names) {
		return Stream.of(names).anyMatch(element::hasAttribute);
	}

	private static Element getParentElement(Element element) {
		return Element.class.cast(element.getParentNode());
	}

	private static class ImageResolver implements ResourceResolver, Closeable {
		private static final String SCHEME = "imageref";

		/**
		 * Produces e.g. "imageref:0"; a URI syntax error yields null.
		 */
		public static String createUri(int index) {
			try {
				return new URI(SCHEME, String.valueOf(index), null).toString();
			} catch (URISyntaxException exception) {
				return null;
			}
		}

		private final List<RawDataCache> images;
		private final List<Closeable> imageStreams;

		public ImageResolver(List<RawDataCache> images) {
			this.images = images;
			this.imageStreams = new ArrayList<>();
		}

		@Override
		public void close() throws IOException {
			IOException errors = null;
			for (Closeable stream : this.imageStreams) {
				try {
					stream.close();
				} catch (IOException exception) {
					if (errors == null) {
						errors = exception;
					} else {
						errors.addSuppressed(exception);
					}
				}
			}
			if (errors != null) {
				throw errors;
			}
		}

		/**
		 * A non-imageref scheme or an out-of-range index returns null; each opened stream is
		 * recorded so close can release it.
		 */
		public Resource getResource(URI uri) throws IOException {
			if (uri.getScheme().equalsIgnoreCase(SCHEME)) {
				int index = Integer.parseInt(uri.getSchemeSpecificPart());
				if (index >= 0 && index < this.images.size()) {
					RawDataCache image = this.images.get(index);
					String imageType = image.getMimeType();
					InputStream imageStream = image.getStream();
					this.imageStreams.add(imageStream);
					return new Resource(imageType, imageStream);
				}
			}
			return null;
		}

		/**
		 * Only reading is supported; FOP is never given a place to write.
		 */
		public OutputStream getOutputStream(URI uri) throws IOException {
			throw new UnsupportedOperationException();
		}
	}
}
