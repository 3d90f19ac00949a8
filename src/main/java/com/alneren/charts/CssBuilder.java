/*
 * Builds stylesheet text from selector blocks that are kept in insertion order. Each Selector
 * appends " name: value;" pairs in call order and closes its brace only when converted to a
 * string, so properties added after add still appear in the output. A typical block is text {
 * font-family: "Arial"; font-size: 12px; } followed by a newline.
 */
package com.alneren.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent interface for writing CSS.
 */
public class CssBuilder {

    /**
     * The selectors in the order they were added
     */
    private List<Selector> selectors = new ArrayList<>();

    /**
     * Adds a CSS selector (simple, compound, complex, etc.)
     */
    public Selector add(String selector) {
        Selector s = new Selector(selector);
        selectors.add(s);
        return s;
    }

    /**
     * Returns the generated CSS string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each block ends in its own newline, so joining them needs no separator.
        selectors.forEach(sb::append);
        return sb.toString();
    }

    public static class Selector {

        private StringBuilder content = new StringBuilder();

        public Selector(String selector) {
            content.append(selector);
            content.append(" {");
        }

        public Selector font(String family, int size) {
            // The family is wrapped in double quotes and the size gets a px suffix; other values
            // are written exactly as given.
            property("font-family", String.format("\"%s\"", family));
            property("font-size", String.format("%dpx", size));
            return this;
        }

        public Selector fill(String color) {
            return property("fill", color);
        }

        public Selector stroke(String color) {
            return property("stroke", color);
        }

        public Selector property(String name, String value) {
            content.append(' ');
            content.append(name);
            content.append(": ");
            content.append(value);
            content.append(';');
            return this;
        }

        @Override
        public String toString() {
            return content.toString() + " }\n";
        }

    }
}
