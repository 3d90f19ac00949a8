/*
 * Renders a scatter plot as SVG: a background, a series legend, an optional title, horizontal
 * value grid lines with labels, a vertical grid line and label per category, a brighter zero line,
 * and a radius-4 circle for each present, non-NaN value. Drawing order sets the stacking, with
 * grid lines first, then the zero line, then the points on top. Each point takes its series colour
 * from getLegendColor, so markers match the legend, unless the colour provider gives that point an
 * override index.
 */
package com.alneren.charts;

import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

class ScatterChart extends SvgChart {

    public ScatterChart() {
        super(true);
    }

    @Override
    protected Document generateSvg(DataSource dataSource) throws Exception {
        SvgBuilder svg = new SvgBuilder(width, height);
        // The shadow filter is registered up front so the value group in addValues can reference
        // url(#shadow).
        svg.defs().shadow("shadow", 0, 2, 2);
        svg.rect(0, 0, width, height).fill("#343434");
        int legendHeight = addLegend(svg, dataSource.getSeriesLabels(), width, height);
        Dimensions dim = new Dimensions(width, height, dataSource, hasTitle, legendHeight);
        if (hasTitle) {
            int x = width / 2;
            int y = dim.chartTop - 25;
            svg.text(x, y, title)
                    .font("Arial", 15, true)
                    .fill("#D9D9D9")
                    .anchor("middle");
        }
        addVerticalAxis(svg, dataSource, dim);
        addHorizontalAxis(svg, dataSource, dim);
        addZeroAxis(svg, dataSource, dim);
        addValues(svg, dataSource, dim);
        return svg.getDocument();
    }

    @Override
    protected String getLegendColor(int index, int count) {
        // A fresh, unreversed range is built on every call, spreading `count` colours over the
        // palette, so the same index and count always yield the same colour.
        ColorRange colorRange = new ColorRange(count, this.palette.colors, false, this.colorProvider);
        return colorRange.getColor(index).css();
    }

    private void addZeroAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        // The zero line uses the same step count and offset function as addVerticalAxis, so it
        // lands exactly on the row that loop leaves without a grey grid line.
        int nsteps = dataSource.getValueLabels().size() - 1;
        int n = dataSource.getZeroIndex();
        int x =  dim.chartLeft;
        int y = dim.vAxisOffset.apply(n, nsteps);
        svg.line(x, y - 0.5, dim.chartRight, y - 0.5)
                .setAttribute("stroke", "#9E9E9E");
    }

    private void addVerticalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().setAttribute("stroke", "#545454");
        SvgBuilder labelGroup = svg.group()
                .font(FONT_FAMILY, FONT_SIZE, false)
                .fill("#D9D9D9")
                .anchor("end");
        List<String> labels = dataSource.getValueLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            int x =  dim.chartLeft;
            int y = dim.vAxisOffset.apply(n, nsteps);
            // The zero row is skipped here because addZeroAxis draws it in a lighter stroke, and
            // drawing it twice would hide that.
            if (n != dataSource.getZeroIndex()) {
                lineGroup.line(x, y - 0.5, dim.chartRight, y - 0.5);
            }
            // Labels are right-aligned 10 px left of the plot, with the baseline 4 px below the
            // grid line so the text sits roughly centred on it.
            labelGroup.text(x - 10, y + 4, label);
        }
    }

    private void addHorizontalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().setAttribute("stroke", "#545454");
        SvgBuilder labelGroup = svg.group()
                .font(FONT_FAMILY, FONT_SIZE, false)
                .fill("#D9D9D9");
        // Angled labels anchor at their end, so after the -45° rotation the text finishes at its
        // tick rather than straddling it.
        labelGroup.anchor(dim.angledCategories ? "end" : "middle");
        List<String> labels = dataSource.getCategoryLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            int x = dim.hAxisOffset.apply(n, nsteps);
            int y = dim.chartBottom + 10 + 14;
            SvgBuilder text = labelGroup.text(x, y, label);
            if (dim.angledCategories) {
                // The rotation pivot is 4 px above the baseline, the same point the end anchor
                // aligns to.
                text.rotate(-45, x, y - 4);
            }
            // Each category gets a full-height grid line at the same x as its label.
            lineGroup.line(x - 0.5, dim.chartTop, x - 0.5, dim.chartBottom);
        }
    }

    private void addValues(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder valueGroup = svg.group().setAttribute("filter", "url(#shadow)");
        List<ColorRange.Color> overrideColors = this.colorProvider.getOverrideColors();
        for (int series = 0; series < dataSource.nseries; series++) {
            SvgBuilder seriesGroup = valueGroup.group().fill(this.getLegendColor(series, dataSource.nseries));
            for (int category = 0; category < dataSource.ncategories; category++) {
                // A point is drawn only if the cell has a value and its relative value is not NaN.
                if (dataSource.hasValue(category, series)) {
                    String description = dataSource.getValueDescription(category, series);
                    double xvalue = dataSource.getRelativeCategory(category);
                    double yvalue = dataSource.getRelativeValue(category, series);
                    if (!Double.isNaN(yvalue)) {
                        // Both relative values are treated as fractions of the plot. The int cast
                        // truncates, so a 400 px plot with xvalue 0.333 puts x at chartLeft + 133,
                        // and y is measured up from chartBottom.
                        int x = dim.chartLeft + (int)((dim.chartRight - dim.chartLeft) * xvalue);
                        int y = dim.chartBottom - (int)((dim.chartBottom - dim.chartTop) * yvalue);
                        SvgBuilder point = seriesGroup.circle(x, y, 4);
                        // A non-null index selects from the override list fetched once before the
                        // loops, and replaces the series fill inherited from seriesGroup for this
                        // one circle.
                        Integer color = this.colorProvider.getOverrideColorIndex(category, series);
                        if (color != null) {
                            point.fill(overrideColors.get(color).css());
                        }
                        point.title(description);
                    }
                }
            }
        }
    }

    /**
     * Adds per-step pixel positions for both axes on top of the shared chart bounds.
     */
    private static class Dimensions extends SvgChart.Dimensions {

        public final BiFunction<Integer, Integer, Integer> hAxisOffset;
        public final BiFunction<Integer, Integer, Integer> vAxisOffset;

        public Dimensions(
                int width, int height,
                DataSource dataSource,
                boolean hasTitle,
                int legendHeight) {
            super(width, height, dataSource, hasTitle, true, false, legendHeight, 0, null);
            int hAxisWidth = this.chartRight - this.chartLeft;
            int vAxisHeight = this.chartBottom - this.chartTop;
            // Widths are captured once at construction. Each function maps step n of nsteps to a
            // pixel coordinate, across from chartLeft or upward from chartBottom.
            this.hAxisOffset = (n, nsteps) ->  this.chartLeft + iratio(hAxisWidth * n, nsteps);
            this.vAxisOffset = (n, nsteps) -> this.chartBottom - iratio(vAxisHeight * n, nsteps);
        }

    }

}
