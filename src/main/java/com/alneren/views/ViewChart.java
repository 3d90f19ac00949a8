/*
 * Renders a table as an SVG chart. Settings come from the constructor with defaults filled in.
 * render returns a Consumer that configures an SvgChart from those settings and evaluates the
 * title against the table's variables. The Consumer collects rows and, on close, generates the SVG
 * DOM, serializes it through an XML Transformer into the supplier's stream, and then writes
 * metadata. Colors come from the table's styles through one of two ColorProviders, chosen by chart
 * style. enumValue maps lowercase option strings to enum constants.
 */
package com.alneren.views;

import com.alneren.TableConsumer;
import com.alneren.TableManager;
import com.alneren.TableStyles;
import com.alneren.charts.ColorProvider;
import com.alneren.charts.SvgChart;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.kohsuke.stapler.DataBoundConstructor;
import org.w3c.dom.Document;

/**
 * Generates a chart representation of the table.
 */
public class ViewChart extends View {

    public static final String id = "chart";

    private static final Integer DEFAULT_WIDTH = 800;
    private static final Integer DEFAULT_HEIGHT = 600;
    private static final String DEFAULT_GROUPING = "clustered";
    private static final String DEFAULT_COLOR = "green";

    /**
     * Shared by every chart; close creates a new Transformer from it for each rendered chart.
     */
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    public final String style;
    public final String  title;
    public final Integer width;
    public final Integer height;
    public final String grouping;
    public final String color;

    /**
     * Null size, grouping or color values are replaced by 800, 600, "clustered" and "green". Style
     * and title are kept exactly as given.
     */
    @DataBoundConstructor
    public ViewChart(String style, String title, Integer width, Integer height, String grouping, String color) {
        this.style = style;
        this.title = title;
        this.width = (width == null) ? DEFAULT_WIDTH : width;
        this.height = (height == null) ? DEFAULT_HEIGHT : height;
        this.grouping = (grouping == null) ? DEFAULT_GROUPING : grouping;
        this.color = (color == null) ? DEFAULT_COLOR : color;
    }

    @Override
    public String getFileExt() {
        return "svg";
    }

    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }

    @Override
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier) throws IOException {
        return new Consumer(table, outputSupplier);
    }

    /**
     * An inner class, so it reads the outer view's settings. An unsupported style name makes
     * render throw IllegalArgumentException when the field initializers run.
     */
    private class Consumer implements TableConsumer {

        private final TableManager table;
        private final OutputSupplier outputSupplier;
        /**
         * Field initializers run before the constructor body, so chartStyle and chart already
         * exist when the constructor configures the chart.
         */
        private final SvgChart.Style chartStyle = enumValue(SvgChart.Style.class, style);
        private final SvgChart chart = SvgChart.create(chartStyle);

        public Consumer(TableManager table, OutputSupplier outputSupplier) {
            this.table = table;
            this.outputSupplier = outputSupplier;
            // The title is treated as an expression over the table's variables, and the result is
            // coerced to display text.
            chart.setTitle(ValueCoercion.asOutputString(
                    ValueExpression.evaluate(title, table.getVariables())));
            chart.setWidth(width);
            chart.setHeight(height);
            chart.setGrouping(enumValue(SvgChart.Grouping.class, grouping));
            chart.setPalette(enumValue(SvgChart.Palette.class, color));
            chart.setFormatters(table.formatters());
            // Pie slices are colored per row. Surface charts get no color provider. Every other
            // style colors by column, with per-cell overrides.
            if (chartStyle == SvgChart.Style.PIE) {
                chart.setColorProvider(new RowColorProvider(table));
            } else if (chartStyle != SvgChart.Style.SURFACE) {
                chart.setColorProvider(new FullColorProvider(table));
            }
        }

        @Override
        public void accept(List<Object> row) throws IOException {
            // Rows are only buffered in the chart; nothing is written until close.
            chart.addRow(row);
        }

        @Override
        public void close() throws IOException {
            // Any failure, including transformer configuration or DOM errors, is rethrown wrapped
            // in an IOException.
            try {
                Document document = chart.generateSvg();
                DOMSource documentSource = new DOMSource(document);

                // Resources close in reverse order, so the buffered stream flushes into the
                // supplier's stream before that stream closes.
                try (OutputStream fileStream = outputSupplier.get(ViewChart.this.getFileExt(),
                        ViewChart.this.getMimeType(), ViewChart.this.getCharset());
                     OutputStream fileBufferedStream = new BufferedOutputStream(fileStream)) {
                    Result fileResult = new StreamResult(fileBufferedStream);
                    Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
                    transformer.transform(documentSource, fileResult);
                }

                // Runs after the SVG stream is closed. The null extension limits metadata to
                // preview tables.
                ViewChart.this.renderMetadata(table, outputSupplier, null);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Resolves background colors from table styles lazily. Row 0 gives each series its default
     * color, and later rows give per-cell overrides.
     */
    private static class FullColorProvider extends ColorProvider {

        private final TableManager table;
        /**
         * Colors in the order the lookup function first produced them. Lookup results are indexes
         * into this list.
         */
        private List<byte[]> colors;
        private TableStyles.Lookup<Integer> colorLookup;
        private int columnCount;
        /**
         * When there are two or more columns, the first one is treated as the category column, so
         * series s maps to column s+valueOffset. For example, with 3 columns, series 0 and 1 read
         * columns 1 and 2.
         */
        private int valueOffset;
        private List<Integer> defaults;
        private List<byte[]> overrideColors;
        private Map<Integer, Integer[]> overrideMap;

        public FullColorProvider(TableManager table) {
            this.table = table;
        }

        @Override
        public byte[] getDefaultRgbColor(int series) {
            if (defaults == null) {
                initDefaults();
            }

            // A null index means the style gave no color for that series, so the chart's own color
            // is used.
            Integer colorNum = defaults.get(series);
            return (colorNum != null) ? colors.get(colorNum) : null;
        }

        @Override
        public List<byte[]> getOverrideRgbColors() {
            if (overrideColors == null) {
                initOverrides();
            }

            return overrideColors;
        }

        @Override
        public Integer getOverrideColorIndex(int category, int series) {
            if (overrideMap == null) {
                initOverrides();
            }

            // Categories whose cells all use default colors have no entry, so they yield null.
            Integer[] row = overrideMap.get(category);
            return (row != null) ? row[series] : null;
        }

        private void initDefaults() {
            colors = new ArrayList<>();
            columnCount = (int) table.columns()
                    .count();
            valueOffset = (columnCount < 2) ? 0 : 1;
            colorLookup = table.styles()
                    .createLookup(inst -> {
                        int colorIndex = colors.size();
                        colors.add(inst.getCssColor("background"));
                        return colorIndex;
                    }, false);
            colorLookup.setMaxColumns(columnCount);
            // Styles for table row 0 set the series defaults; categories are taken from rows 1
            // onward.
            colorLookup.prepareRow(0);
            defaults = IntStream.range(valueOffset, columnCount)
                    .mapToObj(col -> colorLookup.valueForColumn(col, null))
                    .collect(Collectors.toList());
        }

        /**
         * Colors not used by any default are renumbered into a compact override list. Each later
         * row's cell colors are then mapped through it, and default colors become null. Example:
         * colors [red, blue, yellow] with defaults [0, 1] give overrideColors [yellow] and a map
         * {2→0}. A row resolving to [0, 2] yields [null, 0], stored at category row-1.
         */
        private void initOverrides() {
            if (defaults == null) {
                initDefaults();
            }

            overrideColors = new ArrayList<>();
            Map<Integer, Integer> overrideColorMap = new HashMap<>();

            for (int i = 0; i < colors.size(); ++i) {
                if (!defaults.contains(i)) {
                    overrideColorMap.put(i, overrideColors.size());
                    overrideColors.add(colors.get(i));
                }
            }

            overrideMap = new HashMap<>();
            // If every color is a default, no row can produce an override, so the row scan is
            // skipped.
            if (!overrideColors.isEmpty()) {
                for (int row = 1; row < table.size(); ++row) {
                    colorLookup.prepareRow(row);
                    Integer[] overrides = IntStream.range(valueOffset, columnCount)
                            .mapToObj(column -> colorLookup.valueForColumn(column, null))
                            .map(color -> overrideColorMap.get(color))
                            .toArray(Integer[]::new);
                    // Rows with only null entries are omitted, which keeps the map sparse.
                    boolean hasOverrides = Arrays.stream(overrides).anyMatch(c -> c != null);
                    if (hasOverrides) {
                        overrideMap.put(row - 1, overrides);
                    }
                }
            }
        }
    }

    /**
     * Colors pie slices: slice index i reads the background color of column 0 in table row i+1.
     * The one-column lookup is built on the first call and reused.
     */
    private static class RowColorProvider extends ColorProvider {

        private final TableManager table;
        private TableStyles.Lookup<Object> colorLookup;

        public RowColorProvider(TableManager table) {
            this.table = table;
        }

        @Override
        public byte[] getDefaultRgbColor(int index) {
            if (colorLookup == null) {
                colorLookup = table.styles()
                        .createLookup(inst -> inst.getCssColor("background"), false);
                colorLookup.setMaxColumns(1);
            }

            colorLookup.prepareRow(index + 1);
            return (byte[]) colorLookup.valueForColumn(0, null);
        }
    }

    /**
     * Upper-cases with Locale.ROOT, so "pie" becomes PIE whatever the default locale is. An
     * unknown name is rethrown with a message naming the enum and the value, for example
     * "Unsupported Style: donut".
     */
    public static <T extends Enum<T>> T enumValue(Class<T> enumType, String name) {
        try {
            return Enum.valueOf(enumType, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            String error = String.format("Unsupported %s: %s", enumType.getSimpleName(), name);
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Registers the chart view with Jenkins. By Stapler convention, each doFillXItems method
     * supplies the dropdown options for the field named x.
     */
    @Extension
    public static class ViewDescriptor extends Descriptor<View> {

        @Override
        public String getDisplayName() {
            return "Chart";
        }

        public ListBoxModel doFillStyleItems() {
            ListBoxModel items = new ListBoxModel();
            // Option values are plain strings that must match SvgChart.Style constants once
            // enumValue upper-cases them.
            items.add("Bar Chart", "bar");
            items.add("Line Chart", "line");
            items.add("Pie Chart", "pie");
            items.add("Scatter Chart", "scatter");
            items.add("Surface Chart", "surface");
            return items;
        }

        public ListBoxModel doFillGroupingItems() {
            ListBoxModel items = new ListBoxModel();
            // Values are lowercase enum names, which enumValue upper-cases back when the chart is
            // built.
            items.add("Clustered", SvgChart.Grouping.CLUSTERED.name().toLowerCase());
            items.add("Stacked", SvgChart.Grouping.STACKED.name().toLowerCase());
            return items;
        }

        public ListBoxModel doFillColorItems() {
            ListBoxModel items = new ListBoxModel();
            items.add("Monochrome Blue", SvgChart.Palette.BLUE.name().toLowerCase());
            items.add("Monochrome Green", SvgChart.Palette.GREEN.name().toLowerCase());
            items.add("Monochrome Orange", SvgChart.Palette.ORANGE.name().toLowerCase());
            items.add("Monochrome Grey", SvgChart.Palette.GRAY.name().toLowerCase());
            items.add("Colourful Palette 1", SvgChart.Palette.SET1.name().toLowerCase());
            items.add("Colourful Palette 2", SvgChart.Palette.SET2.name().toLowerCase());
            items.add("Colourful Palette 3", SvgChart.Palette.SET3.name().toLowerCase());
            items.add("Colourful Palette 4", SvgChart.Palette.SET4.name().toLowerCase());
            return items;
        }
    }
}
