/*
 * Defines a step that finds an HTML table through an evaluated XPath, extracts its header and data
 * rows with a browser script, and converts them to CSV bytes. The CSV is stored as an in-memory
 * file variable, and it is also written as a build artifact when the context has artifacts. Header
 * rows are merged column by column into one CSV header line.
 */
package com.alneren.web;

import com.alneren.CsvUtils;
import com.alneren.FileItemInMemory;
import com.alneren.FileVariable;
import com.alneren.TableConsumer;
import com.google.common.collect.Streams;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpGetTable extends WebOp {
    private static final long serialVersionUID = 8792842001601924706L;
    public static final String id = "gettable";

    /**
     * Expression that evaluates to both the variable name and the base of the .csv file name.
     */
    public final String name;
    public final String xpath;

    @DataBoundConstructor
    public WebOpGetTable(String name, String xpath, String label) {
        super(label);
        this.name = name;
        this.xpath = xpath;
    }

    @Override
    public String getDescription() {
        return formatDescription("Get table from %s", xpath);
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        String name = context.evaluateAsString(this.name);
        List<By> xpath = context.evaluateAsXPath(this.xpath);
        findElement(driver, xpath, e -> {
            if (!e.getTagName().equals("table")) {
                throw new IllegalStateException("Target element is not a table");
            }

            // The script result is read as a two-item list, with header rows at index 0 and data
            // rows at index 1.
            List<?> table = WebInstance.executeScript(driver, WebScripts.GET_TABLE, List.class, e);

            byte[] tableContent = convertToCsv(table);

            saveAsVariable(name, tableContent, context);
            if (context.hasArtifacts()) {
                saveAsArtifact(name, tableContent, context);
            }
        });
    }

    private void saveAsVariable(String name, byte[] content, WebContext context) {
        FileItem<?> fileItem = new FileItemInMemory(content, "text/csv", name + ".csv");
        context.setVariable(name, new FileVariable(name, fileItem));
    }

    private static void saveAsArtifact(String name, byte[] content, WebContext context) {
        try {
            try (OutputStream stream = context.createArtifact(name + ".csv")) {
                IOUtils.write(content, stream);
            }
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private byte[] convertToCsv(List<?> table) {
        List<List<String>> headerRows = (List<List<String>>)table.get(0);
        List<List<Object>> dataRows = (List<List<Object>>)table.get(1);

        // The width is the longest row of either kind, and missing header cells count as blank.
        // Empty input gives width 0 and an empty header.
        int maxWidth = Streams.concat(headerRows.stream(), dataRows.stream())
                .mapToInt(List::size)
                .max().orElse(0);

        List<Object> header = new ArrayList<>(maxWidth);
        // Each header cell joins the non-blank cells of its column from the header rows, skipping
        // full-width rows. For example, rows ["Group A", "Group B"] and ["Name", "Age"] give
        // "Group A | Name" and "Group B | Age".
        for (int i = 0; i < maxWidth; ++i) {
            final int column = i;

            // Headers spanning the full width of the table are left out of the output
            header.add(headerRows.stream().
                    filter(r -> !isFullWidthHeader(r)).
                    map(r -> column < r.size() ? r.get(column) : "").
                    filter(cell -> !StringUtils.isBlank(cell)).
                    collect(Collectors.joining(" | ")));
        }

        try {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                try (TableConsumer writer = CsvUtils.writeToCsv(stream)) {
                    writer.accept(header);
                    for (List<Object> row : dataRows) {
                        writer.accept(row);
                    }
                }

                return stream.toByteArray();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A row is full-width when every cell after the first is null, as for a single spanning cell.
     * An empty or one-cell row also matches, because allMatch over no elements is true.
     */
    private static boolean isFullWidthHeader(List<String> row) {
        return row.stream().skip(1).allMatch(Objects::isNull);
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Get table"; }
    }
}
