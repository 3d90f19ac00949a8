/*
 * Renders a bar chart as an SVG DOM document. generateSvg adds, in order, a dark background, the
 * legend, an optional title, the gradient definitions, both axes, the bars and a line at the zero
 * value. The nested Dimensions class computes the plot area from the chart size, title and legend
 * height. It also supplies offset functions that map label or bar indices to pixel coordinates,
 * and all axis and bar methods share them. Bars are filled by gradient id ("gradient-N" per
 * series, "override-N" for custom colors), so the ids that addGradients defines must match those
 * used by getLegendColor and addValue.
 */
package com.alneren.charts;

import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

class BarChart extends SvgChart {

    @Override
    protected Document generateSvg(DataSource dataSource) throws Exception {

        // Create document
        SvgBuilder svg = new SvgBuilder(width, height);

        // Background
        svg.rect(0, 0, width, height).fill("#343434");

        // Add legend and calculate dimensions
        int legendHeight = addLegend(svg, dataSource.getSeriesLabels(), width, height);
        // The legend is added before the layout is computed because its returned height is an
        // input to Dimensions.
        Dimensions dim = new Dimensions(width, height, dataSource, grouping, hasTitle, legendHeight);

        // Title
        if (hasTitle) {
            int x = width / 2;
            // The title baseline sits 25 px above the plot area; with chartTop 60 it lands at y
            // 35.
            int y = dim.chartTop - 25;
            svg.text(x, y, title).font("Arial", 15, true).fill("#D9D9D9").anchor("middle");
        }

        // Add gradients
        addGradients(svg, dataSource);

        // Axes
        addVerticalAxis(svg, dataSource, dim);
        addHorizontalAxis(svg, dataSource, dim);

        // Graph elements
        addValues(svg, dataSource, dim);
        // The zero line is added after the bars, so it comes later in the document than the bars
        // it crosses.
        addZeroAxis(svg, dataSource, dim);

        return svg.getDocument();
    }

    @Override
    protected String getLegendColor(int index, int count) {
        // The count is not needed because each series index maps directly to the gradient of the
        // same index defined in addGradients.
        return String.format("url(#gradient-%d)", index);
    }

    /**
     * Defines one gradient per series, then one per provider override color, plus the "shadow"
     * filter that addValues applies to the bar group.
     */
    @SuppressWarnings("ConstantConditions")
    private void addGradients(SvgBuilder svg, DataSource dataSource) {

        SvgBuilder defs = svg.defs();

        // Add default gradients
        boolean reverseColors = palette.isMonochrome() && grouping == Grouping.STACKED;
        // For a monochrome palette with stacked bars the shade order is reversed, so series 0 gets
        // the shade computed for the last step.
        ColorRange colorRange = new ColorRange(dataSource.nseries, palette.colors, reverseColors, colorProvider);
        // Set before any color is fetched, so colors supplied by the provider (default and
        // override alike) are shifted by 3.0 in saturation and 0.95 in luminance for gradient use.
        colorProvider.setForGradient(true);
        for (int i = 0; i < dataSource.nseries; i++) {
            String id = String.format("gradient-%d", i);
            defs.gradient(id, colorRange.getColor(i));
        }

        // Add custom gradients
        List<ColorRange.Color> overrideColors = colorProvider.getOverrideColors();
        // Override list position i becomes id "override-i", the id that addValue builds from
        // getOverrideColorIndex.
        for (int i = 0; i < overrideColors.size(); i++) {
            String id = String.format("override-%d", i);
            defs.gradient(id, overrideColors.get(i));
        }

        // Add shadow
        defs.shadow("shadow", 0, 2, 2);

    }

    private void addZeroAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        int nsteps = dataSource.getValueLabels().size() - 1;
        int n = dataSource.getZeroIndex();
        int x = dim.chartLeft;
        // Uses the same vAxisOffset and step count as the gridlines, so the zero line lands
        // exactly on the tick at the zero label; with 5 labels and zero index 2 that is the middle
        // tick.
        int y = dim.vAxisOffset.apply(n, nsteps);
        svg.line(x, y - 0.5, dim.chartRight, y - 0.5).setAttribute("stroke", "#9E9E9E");
    }

    /**
     * Value labels run bottom to top: index 0 maps to chartBottom and the last index to chartTop.
     * The gridline at the zero index is skipped because addZeroAxis draws that one in a lighter
     * color.
     */
    private void addVerticalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().setAttribute("stroke", "#545454");
        SvgBuilder labelGroup = svg.group().font(FONT_FAMILY, FONT_SIZE, false).fill("#D9D9D9").anchor("end");
        List<String> labels = dataSource.getValueLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            int x = dim.chartLeft;
            int y = dim.vAxisOffset.apply(n, nsteps);
            if (n != dataSource.getZeroIndex()) {
                lineGroup.line(x, y - 0.5, dim.chartRight, y - 0.5);
            }
            // Labels are right-aligned 10 px left of the plot and shifted 4 px down from the
            // gridline y.
            labelGroup.text(x - 10, y + 4, label);
        }
    }

    private void addHorizontalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder labelGroup = svg.group().font(FONT_FAMILY, FONT_SIZE, false).fill("#D9D9D9");
        labelGroup.anchor(dim.angledCategories ? "end" : "middle");
        // Entries that filterLabels leaves null are skipped but still occupy a slot, so the
        // spacing of the shown labels matches the full category list.
        List<String> labels = filterLabels(dataSource.getCategoryLabels(), dim.categoryInterval);
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            if (label != null) {
                int x = dim.hAxisOffset.apply(n, nsteps);
                int y = dim.chartBottom + 10 + 14;
                SvgBuilder text = labelGroup.text(x, y, label);
                if (dim.angledCategories) {
                    // Angled labels turn -45 degrees about a point 4 px above the baseline; with
                    // the "end" anchor, each label's end stays at its tick.
                    text.rotate(-45, x, y - 4);
                }
            }
        }
    }

    private void addValues(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder valueGroup = svg.group().setAttribute("filter", "url(#shadow)");
        for (int series = 0; series < dataSource.nseries; series++) {
            SvgBuilder seriesGroup = valueGroup.group().fill(getLegendColor(series, dataSource.nseries));
            for (int category = 0; category < dataSource.ncategories; category++) {
                double[] value = dataSource.getRelativeValueExtent(category, series);
                int w = dim.barWidth - 1;
                int x = dim.barOffset.apply(category, series);
                // Relative extents are fractions of the plot height measured up from chartBottom.
                // With plot 100..300 and extent 0.25..0.75, startY is 250 and endY is 150, giving
                // a rect at y 149 with height 100.
                int startY = dim.chartBottom - (int)((dim.chartBottom - dim.chartTop) * value[0]);
                int endY = dim.chartBottom - (int)((dim.chartBottom - dim.chartTop) * value[1]);
                if (value[1] >= value[0]) {
                    addValue(seriesGroup.rect(x, endY - 1, w, startY - endY), dataSource, category, series);
                } else {
                    // For a falling extent such as 0.5..0.25, startY is 200 and endY is 250, so
                    // the rect starts at 200 with height 50.
                    addValue(seriesGroup.rect(x, startY, w, endY - startY), dataSource, category, series);
                }
            }
        }
    }

    /**
     * The title element carries the value description, and an override color index replaces the
     * series fill for this single bar.
     */
    private void addValue(SvgBuilder svg, DataSource dataSource, int category, int series) {
        String description = dataSource.getValueDescription(category, series);
        svg.title(description);
        Integer color = colorProvider.getOverrideColorIndex(category, series);
        if (color != null) {
            svg.fill(String.format("url(#override-%d)", color));
        }
    }

    private static class Dimensions extends SvgChart.Dimensions {

        public final int barWidth;
        public final BiFunction<Integer, Integer, Integer> hAxisOffset;
        public final BiFunction<Integer, Integer, Integer> vAxisOffset;
        public final BiFunction<Integer, Integer, Integer> barOffset;

        @SuppressWarnings("ConstantConditions")
        public Dimensions(int width, int height, DataSource dataSource, Grouping grouping, boolean hasTitle, int legendHeight) {

            // The estimator subtracts one category width from the chart width, the same span
            // hAxisWidth uses below; for example 600 px with 4 categories gives 450.
            super(width, height, dataSource, hasTitle, true, false, legendHeight, 0,

                    // Estimate the maximum width
                    (chartWidth) -> {
                        double categoryWidth = (double)chartWidth / dataSource.getCategoryLabels().size();
                        return chartWidth - (int)categoryWidth;
                    });

            // Calculate horizontal axis
            double categoryWidth = (double)(chartRight - chartLeft) / dataSource.getCategoryLabels().size();
            // Category ticks sit at category centres, starting half a category in. With chartLeft
            // 50, chartRight 450 and 4 categories, categoryWidth is 100, the start is 100 and the
            // span is 300, giving ticks at 100, 200, 300 and 400.
            int hAxisStart = chartLeft + (int)(categoryWidth / 2);
            int hAxisWidth = (chartRight - chartLeft) - (int)categoryWidth;
            int vAxisHeight = chartBottom - chartTop;
            hAxisOffset = (n, nsteps) -> hAxisStart + iratio(hAxisWidth * n, nsteps);
            vAxisOffset = (n, nsteps) -> chartBottom - iratio(vAxisHeight * n, nsteps);

            // Calculate bar dimensions
            int barGroupCount = (grouping == Grouping.CLUSTERED) ? dataSource.nseries : 1;
            // One extra bar width is left per category as spacing. For categoryWidth 100 with 3
            // clustered series, barWidth is 101/4 = 25, the group is 75 wide and is centred at
            // ceil(12.5) = 13 px in. When stacked, barWidth is 101/2 = 50, with a 25 px margin.
            barWidth = (int)(categoryWidth + 1) / (barGroupCount + 1);
            // Stacked bars get offset 0, so every series of a category shares the same x.
            int barGroupOffset = grouping == Grouping.CLUSTERED ? barWidth : 0;
            int barGroupWidth = barWidth * barGroupCount;
            int barStart = chartLeft + (int)Math.ceil((categoryWidth - barGroupWidth) / 2);
            barOffset = (category, series) -> barStart + (int)(category * categoryWidth) + series * barGroupOffset;

        }

    }

}
