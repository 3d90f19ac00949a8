/*
 * Renders a pie or ring chart as an SVG document: a dark background, a legend of category labels,
 * an optional centred title, one gradient per category and one slice per positive value. Slices
 * and legend entries both fill with url(#gradient-i), so the ids written in addGradients must
 * match the ones getLegendColor returns. With more than one series, each series becomes its own
 * concentric ring, and the highest series index is outermost.
 */
package com.alneren.charts;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.w3c.dom.Document;

class PieChart extends SvgChart {

    @Override
    protected Document generateSvg(DataSource dataSource) throws Exception {
        SvgBuilder svg = new SvgBuilder(width, height);
        svg.rect(0, 0, width, height).fill("#343434");
        // The legend height is passed into Dimensions, whose chart bounds then place both the
        // title and the pie.
        int legendHeight = addLegend(svg, dataSource.getCategoryLabels(), width, height);
        Dimensions dim = new Dimensions(width, height, dataSource, hasTitle, false, false, legendHeight, 0, null);
        if (hasTitle) {
            int x = width / 2;
            // The title baseline sits 25 px above the plot area's top edge.
            int y = dim.chartTop - 25;
            svg.text(x, y, title)
                    .font("Arial", 15, true)
                    .fill("#D9D9D9")
                    .anchor("middle");
        }
        addGradients(svg, dataSource);
        addValues(svg, dataSource, dim);
        return svg.getDocument();
    }

    @Override
    protected String getLegendColor(int index, int count) {
        // The id format must stay identical to the one used in addGradients, or legend swatches
        // and slices reference gradients that do not exist.
        return String.format("url(#gradient-%d)", index);
    }

    private void addGradients(SvgBuilder svg, DataSource dataSource) {
        SvgBuilder defs = svg.defs();
        // Monochrome palettes run their shades in reverse order across the categories.
        boolean reverseColors = this.palette.isMonochrome();
        ColorRange colorRange = new ColorRange(
                dataSource.ncategories,
                this.palette.colors,
                reverseColors,
                this.colorProvider);
        // Gradient mode is switched on before the loop below asks the colour range for each
        // category's colour.
        this.colorProvider.setForGradient(true);
        for (int i = 0; i < dataSource.ncategories; i++) {
            String id = String.format("gradient-%d", i);
            defs.gradient(id, colorRange.getColor(i));
        }
        // The "shadow" filter defined here is applied to the slice group in addValues through
        // url(#shadow).
        defs.shadow("shadow", 0, 2, 2);
    }

    @SuppressFBWarnings("ICAST_IDIV_CAST_TO_DOUBLE")
    private void addValues(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        // Calculate pie size and center
        int chartHeight = dim.chartBottom - dim.chartTop;
        int chartWidth = dim.chartRight - dim.chartLeft;
        // The sum is halved in integer arithmetic before widening, which the FindBugs suppression
        // allows: chartLeft 10 and chartRight 301 give cx 155.0, not 155.5.
        double cx = (dim.chartLeft + dim.chartRight) / 2;
        double cy = (dim.chartTop + dim.chartBottom) / 2;
        double radius = Math.min(chartHeight, chartWidth) / 2.0;
        // The outer quarter of the radius is shared among the series as ring width; for example,
        // radius 100 with 2 series gives rsegment 12.5.
        double rsegment = (radius * 0.25) / dataSource.nseries;

        SvgBuilder valueGroup = svg.group()
                .setAttribute("filter", "url(#shadow)")
                .setAttribute("stroke", "#000000")
                .setAttribute("stroke-opacity", "0.15");

        for (int series = 0; series < dataSource.nseries; series++) {
            double startAngle = 0.0;
            // With radius 100 and 2 series, series 0 spans 74 to 87.5 and series 1 spans 86.5 to
            // 100. Each ring is rsegment + 1 wide, so neighbouring rings overlap by 1 px, and a
            // single series gets innerRadius 0, which makes a full pie.
            double outerRadius = radius - ((dataSource.nseries - series - 1) * rsegment);
            double innerRadius = dataSource.nseries > 1 ? outerRadius - rsegment - 1 : 0.0;
            for (int category = 0; category < dataSource.ncategories; category++) {
                // Calculate description and size of slice
                String description = dataSource.getValueDescription(category, series);
                double value = dataSource.getPercentValue(category, series);
                // Zero or negative values draw nothing and do not advance startAngle. The last
                // slice is snapped to 2π only when the last category itself is positive.
                if (value > 0.0) {
                    // Calculate end angle of slice
                    double endAngle = (category + 1) < dataSource.ncategories
                                    ? startAngle + (value * Math.PI * 2)
                                    : 2 * Math.PI; // the last slice always ends at the full circle
                    // Draw slice
                    SvgPathData pathData = calculatePieSlice(
                            cx,
                            cy,
                            startAngle - 0.01, // overlap slightly with the previous slice
                            endAngle,
                            outerRadius,
                            innerRadius);
                    valueGroup.path(pathData)
                            .fill(this.getLegendColor(category, dataSource.ncategories))
                            .title(description);
                    // Start next slice at end of this one
                    startAngle = endAngle;
                }
            }
        }
    }

    private SvgPathData calculatePieSlice(
            double cx,
            double cy,
            double startAngle,
            double endAngle,
            double outerRadius,
            double innerRadius) {
        // The SVG large-arc flag must be set when the slice spans more than half a circle;
        // otherwise the renderer would take the short way round.
        boolean largeArc = endAngle - startAngle > Math.PI;
        // Angles start at 12 o'clock and grow clockwise on screen: angle 0 maps to (cx, cy - r),
        // and π/2 maps to (cx + r, cy).
        double startX = Math.sin(startAngle);
        double startY = Math.cos(startAngle);
        double endX = Math.sin(endAngle);
        double endY = Math.cos(endAngle);
        SvgPathData pathData = new SvgPathData();
        pathData.move(cx + (startX * outerRadius),
                      cy - (startY * outerRadius));
        // Because of the -0.01 start overlap, a single 100% slice has end points that differ
        // slightly, so the arc is not dropped as a zero-length segment.
        pathData.arc(outerRadius, outerRadius,
                     0.0, largeArc, true,
                     cx + (endX * outerRadius),
                     cy - (endY * outerRadius));
        // With no inner radius the outline closes through the centre as a wedge; otherwise it
        // returns along the inner circle to form a ring segment.
        if (innerRadius == 0) {
            pathData.line(cx, cy);
        } else {
            pathData.line(cx + (endX * innerRadius),
                          cy - (endY * innerRadius));
            // The inner arc runs with sweep false, back from the end angle to the start angle, so
            // the outline does not cross itself.
            pathData.arc(innerRadius, innerRadius,
                         0.0, largeArc, false,
                         cx + (startX * innerRadius),
                         cy - (startY * innerRadius));
        }
        pathData.close();
        return pathData;
    }

}
