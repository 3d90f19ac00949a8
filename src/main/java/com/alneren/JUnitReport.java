package com.alneren;

import hudson.model.Run;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A report of the steps of a build in the JUnit XML format that Jenkins' JUnit plugin and other tools read:
 * a {@code testsuites} root for the build, holding {@code testsuite} elements (e.g. "Archives", "Outputs"),
 * each holding a {@code testcase} per step with its time, properties, and any error, failure or skip.
 */
public class JUnitReport {

    private final String name;
    private final String type;
    private final List<JUnitReport> children = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<Exception> errors = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private long elapsedNanos = 0;
    private boolean skipped = false;

    private JUnitReport(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /** Returns the root report of a build, named after the build. */
    public static JUnitReport create(Run<?, ?> run) {
        return new JUnitReport(run.getFullDisplayName(), "testsuites");
    }

    /** Adds and returns a child report; type is the JUnit element: "testsuite" or "testcase". */
    public JUnitReport createChild(String name, String type) {
        JUnitReport child = new JUnitReport(name, type);
        children.add(child);
        return child;
    }

    /** Starts timing; the time until the returned object is closed is added to the time of this report. */
    public Closeable measureTimeElapsed() {
        long start = System.nanoTime();
        return () -> elapsedNanos += System.nanoTime() - start;
    }

    public void reportError(Exception e) {
        errors.add(e);
    }

    public void reportFailure(String message) {
        failures.add(message);
    }

    public void setSkipped() {
        skipped = true;
    }

    public void setProperty(String name, String value) {
        properties.put(name, StringUtils.defaultString(value));
    }

    /** Tells whether nothing was reported below the root. */
    public boolean isEmpty() {
        return children.isEmpty();
    }

    public void save(OutputStream stream) throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(toElement(document, name));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(stream));
    }

    private Element toElement(Document document, String parentName) {
        Element element = document.createElement(type);
        element.setAttribute("name", name);
        if (type.equals("testcase")) {
            element.setAttribute("classname", parentName);
        } else {
            element.setAttribute("tests", Integer.toString(countTestCases(r -> true)));
            element.setAttribute("failures", Integer.toString(countTestCases(r -> !r.failures.isEmpty())));
            element.setAttribute("errors", Integer.toString(countTestCases(r -> !r.errors.isEmpty())));
            element.setAttribute("skipped", Integer.toString(countTestCases(r -> r.skipped)));
        }
        element.setAttribute("time", String.format(Locale.ROOT, "%.3f", elapsedNanos() / 1e9));

        if (!properties.isEmpty()) {
            Element propertiesElement = appendChild(element, "properties");
            properties.forEach((key, value) -> {
                Element property = appendChild(propertiesElement, "property");
                property.setAttribute("name", key);
                property.setAttribute("value", value);
            });
        }
        if (skipped) {
            appendChild(element, "skipped");
        }
        for (Exception e : errors) {
            Element error = appendChild(element, "error");
            error.setAttribute("message", StringUtils.defaultString(e.getMessage(), e.toString()));
            error.setAttribute("type", e.getClass().getName());
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            error.setTextContent(stackTrace.toString());
        }
        for (String message : failures) {
            appendChild(element, "failure").setAttribute("message", message);
        }
        for (JUnitReport child : children) {
            element.appendChild(child.toElement(document, name));
        }
        return element;
    }

    // The time measured for this report, or else the sum of its children's.
    private long elapsedNanos() {
        return elapsedNanos > 0 ? elapsedNanos : children.stream().mapToLong(JUnitReport::elapsedNanos).sum();
    }

    private int countTestCases(Predicate<JUnitReport> predicate) {
        if (type.equals("testcase")) {
            return predicate.test(this) ? 1 : 0;
        }
        return children.stream().mapToInt(child -> child.countTestCases(predicate)).sum();
    }

    private static Element appendChild(Element parent, String name) {
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }
}
