/*
 * Draws a dark line chart as SVG from a DataSource: legend, optional title, value grid and labels,
 * category ticks, a highlighted zero line, then one shadowed line per series. The legend is drawn
 * first because its height is needed to build Dimensions, which maps step indexes to pixels.
 * Values arrive as fractions of the chart height, and NaN values split a series into separate
 * runs.
 */
package com.alneren.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

class LineChart extends SvgChart {

    @Override
    protected Document generateSvg(DataSource dataSource) throws Exception {
        SvgBuilder svg = new SvgBuilder(width, height);
        // The shadow filter is defined here and referenced as url(#shadow) by the series group.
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
        // Grid and axes are drawn before the values so the series lines paint over them.
        addVerticalAxis(svg, dataSource, dim);
        addHorizontalAxis(svg, dataSource, dim);
        addZeroAxis(svg, dataSource, dim);
        addValues(svg, dataSource, dim);

        return svg.getDocument();
    }

    @Override
    protected String getLegendColor(int index, int count) {
        // The range is built for count colours, so the legend and series with the same index get
        // the same colour.
        ColorRange colorRange = new ColorRange(count, palette.colors, false, colorProvider);
        return colorRange.getColor(index).css();
    }

    private void addZeroAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        int nsteps = dataSource.getValueLabels().size() - 1;
        int n = dataSource.getZeroIndex();
        int x = dim.chartLeft;
        int y = dim.vAxisOffset.apply(n, nsteps);
        // The zero line is drawn in lighter grey; the grid loop skips this index so the line is
        // not drawn twice. The half-pixel shift centres a one-pixel stroke on a pixel row.
        svg.line(x, y - 0.5, dim.chartRight, y - 0.5)
                .setAttribute("stroke", "#9E9E9E");
    }

    private void addVerticalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().setAttribute("stroke", "#545454");
        SvgBuilder labelGroup = svg.group().font(FONT_FAMILY, FONT_SIZE, false).fill("#D9D9D9").anchor("end");
        List<String> labels = dataSource.getValueLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            int x = dim.chartLeft;
            // Index 0 maps to chartBottom, so labels run from the bottom upward.
            int y = dim.vAxisOffset.apply(n, nsteps);
            if (n != dataSource.getZeroIndex()) {
                lineGroup.line(x, y - 0.5, dim.chartRight, y - 0.5);
            }
            // Labels are right-aligned 10 to the left of the chart, with the baseline 4 lower to
            // roughly centre them on the grid line.
            labelGroup.text(x - 10, y + 4, label);
        }
    }

    private void addHorizontalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder tickGroup = svg.group().setAttribute("stroke", "#545454");
        SvgBuilder labelGroup = svg.group().font(FONT_FAMILY, FONT_SIZE, false).fill("#D9D9D9");
        labelGroup.anchor(dim.angledCategories ? "end" : "middle");
        // Null entries keep their slot, so positions stay evenly spaced, but no label or tick is
        // drawn for them.
        List<String> labels = filterLabels(dataSource.getCategoryLabels(), dim.categoryInterval);
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            if (label == null) continue;
            int x = dim.hAxisOffset.apply(n, nsteps);
            int y = dim.chartBottom + 10 + 14;
            SvgBuilder text = labelGroup.text(x, y, label);
            if (dim.angledCategories) {
                // Angled labels are end-anchored and turned by -45 degrees around a point just
                // above the baseline, so each label ends at its tick.
                text.rotate(-45, x, y - 4);
            }
            tickGroup.line(x - 0.5, dim.chartBottom, x - 0.5, dim.chartBottom + 5);
        }
    }

    private void addValues(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().fill("none");
        lineGroup.setAttribute("stroke-width", "4");
        lineGroup.setAttribute("stroke-linejoin", "round");
        lineGroup.setAttribute("stroke-linecap", "round");
        lineGroup.setAttribute("filter", "url(#shadow)");
        for (int series = 0; series < dataSource.nseries; series++) {
            String color = getLegendColor(series, dataSource.nseries);
            // Flat list of x,y pairs for the current unbroken run.
            List<Integer> points = new ArrayList<>();
            Runnable drawLineSegmentOrPoint = () -> {
                // A run with a single pair is drawn as a dot of radius 3; longer runs become a
                // polyline.
                if (points.size() == 2) {
                    lineGroup.circle(points.get(0), points.get(1), 3).setAttribute("fill", color);
                }
                else if (points.size() > 2) {
                    lineGroup.polyline(points).setAttribute("stroke", color);
                }
            };
            for (int category = 0; category < dataSource.ncategories; category++) {
                double value = dataSource.getRelativeValue(category, series);
                // A NaN value ends the current run: it is drawn and the buffer is cleared, leaving
                // a gap.
                if (Double.isNaN(value)) {
                    drawLineSegmentOrPoint.run();
                    points.clear();
                } else {
                    int x = dim.hAxisOffset.apply(category, dataSource.ncategories - 1);
                    // Value 0 lands on chartBottom and 1 on chartTop; with top 50 and bottom 250,
                    // the value 0.5 gives y = 150.
                    int y = dim.chartBottom - (int)((dim.chartBottom - dim.chartTop) * value);
                    points.add(x);
                    points.add(y);
                }
            }
            // Draws the run still buffered after the last category.
            drawLineSegmentOrPoint.run();
        }
    }

    /**
     * The horizontal axis is inset by INDENT at each side, so the first and last categories sit
     * off the chart edges. With chartLeft 60 and chartRight 460, steps start at 70 across a width
     * of 380.
     */
    private static class Dimensions extends SvgChart.Dimensions {
        private static final int INDENT = 10;
        public final BiFunction<Integer, Integer, Integer> hAxisOffset;
        public final BiFunction<Integer, Integer, Integer> vAxisOffset;
        public Dimensions(int width, int height, DataSource dataSource, boolean hasTitle, int legendHeight) {
            super(width, height, dataSource, hasTitle, true, false, legendHeight, INDENT, chartWidth -> chartWidth - INDENT * 2);
            int hAxisStart = chartLeft + INDENT;
            int hAxisWidth = chartRight - chartLeft - INDENT * 2;
            int vAxisHeight = chartBottom - chartTop;
            hAxisOffset = (n, nsteps) -> hAxisStart + iratio(hAxisWidth * n, nsteps);
            vAxisOffset = (n, nsteps) -> chartBottom - iratio(vAxisHeight * n, nsteps);
        }
    }
}
