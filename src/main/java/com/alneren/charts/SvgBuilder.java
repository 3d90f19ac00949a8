/*
 * Builds an SVG DOM tree through a fluent wrapper around one org.w3c.dom Element. The size
 * constructor creates a fresh document whose root is an svg element, and the Element constructor
 * wraps an existing node. Shape and container methods append a new child in the SVG namespace to
 * the wrapped element and return a new builder for that child, so nesting follows the chain of
 * builders. Attribute and text setters change the wrapped element and return this for further
 * chaining. getDocument hands back the owner document that every builder in the tree shares.
 */
package com.alneren.charts;

import java.util.List;

import javax.annotation.CheckReturnValue;
import javax.annotation.meta.When;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SvgBuilder {

	/**
	 * One shared factory; each call to the size constructor takes its own DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	/**
	 * Every element made here is created in this namespace, so the children share the namespace of
	 * the svg root.
	 */
	private static final String SVG_NS = "http://www.w3.org/2000/svg";

	/**
	 * The element this builder writes to; it is never reassigned, so a builder stays bound to one
	 * node.
	 */
	private final Element root;

	/**
	 * The viewBox matches the given size, so one user unit maps to one pixel: 800 by 600 gives
	 * viewBox "0 0 800 600" with width 800 and height 600.
	 */
	public SvgBuilder(int width, int height) throws ParserConfigurationException {
		DocumentBuilder docBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
		Document document = docBuilder.newDocument();
		root = document.createElementNS(SVG_NS, "svg");
		// Makes svg the document element; every later child is appended beneath it through
		// createElement.
		document.appendChild(root);
		setAttribute("version", "1.2");
		setAttribute("viewBox", String.format("0 0 %d %d", width, height));
		setAttribute("width", width);
		setAttribute("height", height);
	}

	/**
	 * Wraps an existing element, as createElement does for each new child; createElement then uses
	 * this element's owner document.
	 */
	public SvgBuilder(Element root) {
		this.root = root;
	}

	public SvgBuilder defs() {
		return createElement("defs");
	}

	public SvgBuilder group() {
		return createElement("g");
	}

	/**
	 * The annotation lets callers drop the returned builder, because the element is already
	 * attached when the method returns.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder style(String content) {
		return createElement("style").setTextContent(content);
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder title(String content) {
		return createElement("title").setTextContent(content);
	}

	/**
	 * The returned builder is the text element itself, so styling chained on it applies to that
	 * label only.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder text(int x, int y, String content) {
		SvgBuilder text = createElement("text");
		text.setAttribute("x", x);
		text.setAttribute("y", y);
		text.setTextContent(content);
		return text;
	}

	/**
	 * Doubles go through Double.toString, so whole numbers keep a trailing .0; an x1 of 10 becomes
	 * "10.0".
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder line(double x1, double y1, double x2, double y2) {
		SvgBuilder line = createElement("line");
		line.setAttribute("x1", x1);
		line.setAttribute("x2", x2);
		line.setAttribute("y1", y1);
		line.setAttribute("y2", y2);
		return line;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder rect(int x, int y, int width, int height) {
		SvgBuilder rect = createElement("rect");
		rect.setAttribute("x", x);
		rect.setAttribute("y", y);
		rect.setAttribute("width", width);
		rect.setAttribute("height", height);
		return rect;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder circle(int cx, int cy, int r) {
		SvgBuilder circle = createElement("circle");
		circle.setAttribute("cx", cx);
		circle.setAttribute("cy", cy);
		circle.setAttribute("r", r);
		return circle;
	}

	/**
	 * Values alternate between x and y: a comma follows even indexes and a space follows odd ones,
	 * so [10, 20, 30, 40] yields "10,20 30,40 " with a trailing space.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder polyline(List<Integer> points) {
		SvgBuilder polyline = createElement("polyline");
		StringBuilder pointsString = new StringBuilder();
		for (int i = 0; i < points.size(); i++) {
			pointsString.append(points.get(i));
			pointsString.append(i % 2 == 0 ? ',' : ' ');
		}
		return polyline.setAttribute("points", pointsString.toString());
	}

	/**
	 * Uses the same pairing as polyline, taken from varargs: polygon(0, 0, 5, 5) gives "0,0 5,5 ".
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder polygon(int... points) {
		SvgBuilder polygon = createElement("polygon");
		StringBuilder pointsString = new StringBuilder();
		for (int i = 0; i < points.length; i++) {
			pointsString.append(points[i]);
			pointsString.append(i % 2 == 0 ? ',' : ' ');
		}
		return polygon.setAttribute("points", pointsString.toString());
	}

	/**
	 * The d attribute takes the path string as it stands at this call; later edits to pathData do
	 * not reach the element.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder path(SvgPathData pathData) {
		SvgBuilder path = createElement("path");
		return path.setAttribute("d", pathData.toString());
	}

	/**
	 * Returns the marker element itself, so its shape can be drawn as children of the returned
	 * builder.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder marker(String id, int width, int height, int x, int y, String units, String orient) {
		SvgBuilder marker = createElement("marker");
		marker.setAttribute("id", id);
		marker.setAttribute("markerWidth", width);
		marker.setAttribute("markerHeight", height);
		marker.setAttribute("refX", x);
		marker.setAttribute("refY", y);
		marker.setAttribute("markerUnits", units);
		marker.setAttribute("orient", orient);
		return marker;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder pattern(String id, double width, double height) {
		SvgBuilder pattern = createElement("pattern");
		pattern.setAttribute("id", id);
		pattern.setAttribute("width", width);
		pattern.setAttribute("height", height);
		return pattern;
	}

	/**
	 * x1, y1 and x2 are 0 and y2 is 1, so the gradient runs from top to bottom. The brightened
	 * color sits at offset 0% at the top and the given color at 100% at the bottom. Both stops are
	 * children of the returned gradient.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder gradient(String id, ColorRange.Color color) {
		String startColor = color.css();
		String endColor = color.brighten().css();
		SvgBuilder gradient = createElement("linearGradient");
		gradient.setAttribute("id", id);
		gradient.setAttribute("x1", 0);
		gradient.setAttribute("y1", 0);
		gradient.setAttribute("x2", 0);
		gradient.setAttribute("y2", 1);
		gradient.createElement("stop").setAttribute("offset", "0%").setAttribute("stop-color", endColor);
		gradient.createElement("stop").setAttribute("offset", "100%").setAttribute("stop-color", startColor);
		return gradient;
	}

	/**
	 * Blurs the source's alpha channel, shifts the blur by dx and dy, then merges. The first
	 * feMergeNode has no in attribute, so it takes the previous primitive's result, the shifted
	 * blur. The SourceGraphic node then paints the original on top, so node order sets the
	 * stacking.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder shadow(String id, int dx, int dy, int stdDeviation) {
		SvgBuilder filter = createElement("filter").setAttribute("id", id).setAttribute("filterUnits", "userSpaceOnUse");
		filter.createElement("feGaussianBlur").setAttribute("in", "SourceAlpha").setAttribute("stdDeviation", stdDeviation);
		filter.createElement("feOffset").setAttribute("dx", dx).setAttribute("dy", dy);
		SvgBuilder merge = filter.createElement("feMerge");
		merge.createElement("feMergeNode");
		merge.createElement("feMergeNode").setAttribute("in", "SourceGraphic");
		return filter;
	}

	/**
	 * Writes to this element rather than to a child, so the text children of a group inherit the
	 * font. Passing false for bold adds nothing and leaves any existing font-weight in place.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder font(String family, int size, boolean bold) {
		setAttribute("font-family", family);
		setAttribute("font-size", size);
		if (bold) {
			setAttribute("font-weight", "bold");
		}
		return this;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder fill(String color) {
		return setAttribute("fill", color);
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder stroke(String color) {
		return setAttribute("stroke", color);
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder strokeWidth(int width) {
		return setAttribute("stroke-width", width);
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder anchor(String position) {
		return setAttribute("text-anchor", position);
	}

	/**
	 * Overwrites any earlier transform on this element; rotate(-45, 10, 20) gives
	 * "rotate(-45,10,20)".
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder rotate(int angle, int originX, int originY) {
		String transform = String.format("rotate(%d,%d,%d)", angle, originX, originY);
		return setAttribute("transform", transform);
	}

	/**
	 * All setters write to the wrapped element and return this; setting the same name again
	 * replaces the earlier value.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder setAttribute(String name, String value) {
		root.setAttribute(name, value);
		return this;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder setAttribute(String name, int value) {
		root.setAttribute(name, Integer.toString(value));
		return this;
	}

	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder setAttribute(String name, double value) {
		root.setAttribute(name, Double.toString(value));
		return this;
	}

	/**
	 * DOM setTextContent removes all existing children, elements included, before adding the text.
	 */
	@CheckReturnValue(when = When.NEVER)
	public SvgBuilder setTextContent(String content) {
		root.setTextContent(content);
		return this;
	}

	/**
	 * Every builder in a tree shares this document, so any of them returns the whole drawing.
	 */
	public Document getDocument() {
		return root.getOwnerDocument();
	}

	/**
	 * Children are appended in call order, which is also SVG paint order: later children draw over
	 * earlier ones.
	 */
	private SvgBuilder createElement(String name) {
		Document document = root.getOwnerDocument();
		Element element = document.createElementNS(SVG_NS, name);
		root.appendChild(element);
		return new SvgBuilder(element);
	}
}
