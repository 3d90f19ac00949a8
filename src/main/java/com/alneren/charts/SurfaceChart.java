/*
 * Renders a perspective 3-D surface as SVG: categories run along x, relative values along y, and
 * series along z (depth). Dimensions holds a fixed camera (rotation, height, distance) and fits
 * the projected unit box into the chart bounds, and every grid line, label and polygon is placed
 * through its transformAndScale. Grid lines on the floor, left wall and back wall are drawn first,
 * then the axis labels, then the surface as triangles or quads shaded by how each face normal
 * faces a fixed light. No legend is drawn, and getLegendColor returns null.
 */
package com.alneren.charts;

import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

class SurfaceChart extends SvgChart {

    @Override
    protected Document generateSvg(DataSource dataSource) throws Exception {
        SvgBuilder svg = new SvgBuilder(width, height);
        svg.rect(0, 0, width, height).fill("#343434");
        Dimensions dim = new Dimensions(width, height, dataSource, hasTitle, 0);
        if (hasTitle) {
            int x = width / 2;
            int y = dim.chartTop - 25;
            svg.text(x, y, title)
                    .font("Arial", 15, true)
                    .fill("#D9D9D9")
                    .anchor("middle");
        }
        addGridLines(svg, dataSource, dim);
        addVerticalAxis(svg, dataSource, dim);
        addHorizontalAxis(svg, dataSource, dim);
        addDepthAxis(svg, dataSource, dim);
        addValues(svg, dataSource, dim);
        return svg.getDocument();
    }

    @Override
    protected String getLegendColor(int index, int count) {
        return null;
    }

    private void addGridLines(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder lineGroup = svg.group().setAttribute("stroke", "#545454");
        // Only renderLine is called here, and it ignores the renderer's colour, so the palette
        // colour has no effect on these strokes.
        Renderer renderer = new Renderer(lineGroup, dim, this.palette.colors[0]);
        int nvalues = dataSource.getValueLabels().size();
        for (int x = 0; x < dataSource.ncategories; x++) {
            // Only every categoryInterval-th category gets grid lines, the same interval that
            // filterLabels applies to the category labels.
            if (x % dim.categoryInterval == 0) {
                double offset = ratio(x, dataSource.ncategories - 1);
                // The first line runs across the floor from front to back; the second climbs the
                // back wall (z = 1).
                renderer.renderLine(offset, 0.0, 0.0, offset, 0.0, 1.0);
                renderer.renderLine(offset, 0.0, 1.0, offset, 1.0, 1.0);
            }
        }
        // The loop starts at 1 because the y = 0 lines would repeat the x = 0 category floor line
        // and the z = 1 series floor line.
        for (int y = 1; y < nvalues; y++) {
            double offset = ratio(y, nvalues - 1);
            renderer.renderLine(0.0,    offset, 0.0, 0.0,    offset, 1.0);
            renderer.renderLine(0.0,    offset, 1.0, 1.0,    offset, 1.0);
        }
        for (int z = 0; z < dataSource.nseries; z++) {
            double offset = ratio(z, dataSource.nseries - 1);
            // Each series gets a floor line across x and a line up the left wall (x = 0) at its
            // depth.
            renderer.renderLine(0.0, 0.0, offset, 1.0, 0.0, offset);
            renderer.renderLine(0.0, 0.0, offset, 0.0, 1.0, offset);
        }
    }

    private void addVerticalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder labelGroup = svg.group()
                .font(FONT_FAMILY, FONT_SIZE, false)
                .fill("#D9D9D9")
                .anchor("end");
        List<String> labels = dataSource.getValueLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            // Value labels run up the front-left vertical edge, right-aligned 10 px to its left.
            int pos[] = dim.transformAndScale(0, ratio(n,nsteps), 0);
            labelGroup.text(pos[0] - 10, pos[1] + 4, label);
        }
    }

    private void addHorizontalAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder labelGroup = svg.group()
                .font(FONT_FAMILY, FONT_SIZE, false)
                .fill("#D9D9D9");
        labelGroup.anchor(dim.angledCategories ? "end" : "middle");
        List<String> labels = filterLabels(dataSource.getCategoryLabels(), dim.categoryInterval);
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            // Labels the interval filter blanked out are skipped, so only interval categories are
            // labelled.
            if (label != null) {
                int pos[] = dim.transformAndScale(ratio(n,nsteps), 0, 0);
                // Category labels sit 24 px below the projected front floor edge.
                pos[1] += 24;
                SvgBuilder text = labelGroup.text(pos[0], pos[1], label);
                if (dim.angledCategories) {
                    text.rotate(-45, pos[0], pos[1] - 4);
                }
            }
        }
    }

    private void addDepthAxis(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder labelGroup = svg.group()
                .font(FONT_FAMILY, FONT_SIZE, false)
                .fill("#D9D9D9");
        List<String> labels = dataSource.getSeriesLabels();
        int nsteps = labels.size() - 1;
        for (int n = 0; n <= nsteps; n++) {
            String label = labels.get(n);
            // Series labels follow the right floor edge (x = 1) from front to back, 10 px to its
            // right.
            int pos[] = dim.transformAndScale(1, 0, ratio(n,nsteps));
            labelGroup.text(pos[0] + 10, pos[1] + 4, label);
        }
    }

    private void addValues(SvgBuilder svg, DataSource dataSource, Dimensions dim) {
        SvgBuilder valueGroup = svg.group();
        Renderer renderer = new Renderer(valueGroup, dim, this.palette.colors[0]);
        BiFunction<Integer, Integer, Vector3> getpoint = (category, series) -> {
            double x = category * 1.0 / (dataSource.ncategories - 1);
            double z = series * 1.0 / (dataSource.nseries - 1);
            double y = dataSource.getRelativeValue(category, series);
            // A null point marks a missing value, and the quad logic below routes around it.
            return Double.isNaN(y)
                    ? null
                    : new Vector3(x, y, z);
        };
        // Render as a series of quads, since some may be missing points
        for (int category = 0; category < dataSource.ncategories - 1; category ++) {
            // The series index runs from nseries - 2 down to 0, so with 3 series it visits 1 then
            // 0. Quads at larger z are therefore emitted first, and nearer ones are painted over
            // them.
            for (int series = dataSource.nseries - 1; series-- > 0; ) {
                Vector3 p1 = getpoint.apply(category, series);
                Vector3 p2 = getpoint.apply(category + 1, series);
                Vector3 p3 = getpoint.apply(category, series + 1);
                Vector3 p4 = getpoint.apply(category + 1, series + 1);
                // When one corner is missing, the other three form a triangle. When two or more
                // are missing, the call passes a null and renderTri draws nothing.
                if (p1 == null) {
                    renderer.renderTri(p2, p3, p4);
                } else if (p2 == null) {
                    renderer.renderTri(p1, p3, p4);
                } else if (p3 == null) {
                    // Each point order gives a flat patch an upward (+y) normal in renderPolygon.
                    // Swapping two points would flip the normal, and the face would be clamped to
                    // black.
                    renderer.renderTri(p1, p4, p2);
                } else if (p4 == null) {
                    renderer.renderTri(p1, p3, p2);
                } else {
                    renderer.renderQuad(p1, p2, p3, p4);
                }
            }
        }
    }

    /**
     * A plain 3-component vector whose operations return a new instance and leave both operands
     * unchanged.
     */
    private static class Vector3 {

        double x;
        double y;
        double z;

        Vector3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        double magnitude() {
            return Math.sqrt((x * x) + (y * y) + (z * z));
        }

        Vector3 normalized() {
            double m = magnitude();
            // A zero-length vector divides by zero here and yields NaN components.
            return new Vector3(x / m, y / m, z / m);
        }

        Vector3 minus(Vector3 rhs) {
            return new Vector3(x - rhs.x, y - rhs.y, z - rhs.z);
        }

        /**
         * Multiplies component by component; this is not a dot product.
         */
        Vector3 scale(Vector3 rhs) {
            return new Vector3(x * rhs.x, y * rhs.y, z * rhs.z);
        }

        Vector3 cross(Vector3 rhs) {
            double cx = y * rhs.z - z * rhs.y;
            double cy = z * rhs.x - x * rhs.z;
            double cz = x * rhs.y - y * rhs.x;
            return new Vector3(cx, cy, cz);
        }

        double dot(Vector3 rhs) {
            return x * rhs.x + y * rhs.y + z * rhs.z;
        }

    }

    private static class Renderer {

        /**
         * Normalising (0.6, 1, 0) gives about (0.514, 0.857, 0): light from above and slightly
         * toward +x.
         */
        private static final Vector3 LIGHT_SOURCE = new Vector3(0.6, 1, 0).normalized();

        private final SvgBuilder svg;
        private final Dimensions dim;
        private final ColorRange.Color color;

        Renderer(SvgBuilder svg, Dimensions dim, ColorRange.Color color) {
            this.svg = svg;
            this.dim = dim;
            // renderPolygon rewrites lum on this stored colour before every fill.
            this.color = color.clone();
        }

        void renderLine(double x1, double y1, double z1, double x2, double y2, double z2) {
            int[] pos1 = this.dim.transformAndScale(x1, y1, z1);
            int[] pos2 = this.dim.transformAndScale(x2, y2, z2);
            this.svg.line(pos1[0], pos1[1], pos2[0], pos2[1]);
        }

        void renderTri(Vector3 p1, Vector3 p2, Vector3 p3) {
            if (p1 != null && p2 != null && p3 != null) {
                renderPolygon(p1, p2, p3);
            }
        }

        void renderQuad(Vector3 p1, Vector3 p2, Vector3 p3, Vector3 p4) {
            // Split into two triangles along the diagonal with the higher midpoint
            double mid1 = (p1.y + p4.y) / 2;
            double mid2 = (p2.y + p3.y) / 2;
            if (mid1 > mid2) {
                renderPolygon(p1, p3, p4);
                renderPolygon(p1, p4, p2);
            } else if (mid2 > mid1) {
                renderPolygon(p2, p3, p4);
                renderPolygon(p1, p3, p2);
            } else {
                // With equal midpoints the quad is drawn whole, its corners in perimeter order p1,
                // p3, p4, p2.
                renderPolygon(p1, p3, p4, p2);
            }
        }

        void renderPolygon(Vector3... points) {
            // Set color lum using dot product of polygon's assumed face normal and light source
            Vector3 v1 = points[1].minus(points[0]).scale(this.dim.inputScale);
            Vector3 v2 = points[2].minus(points[0]).scale(this.dim.inputScale);
            Vector3 normal = v1.cross(v2).normalized();
            double brightness = normal.dot(LIGHT_SOURCE);
            // A flat face has normal (0, 1, 0), giving brightness 0.857 and lum about 0.79. A face
            // turned away from the light (brightness below -0.125) is clamped to 0.
            this.color.lum = Math.max(brightness * 0.8 + 0.1, 0);
            // Apply positional transformations
            int[] coordinates = new int[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                int[] pos = this.dim.transformAndScale(points[i]);
                coordinates[i * 2]     = pos[0];
                coordinates[i * 2 + 1] = pos[1];
            }
            // css() is read right after lum is set, so each polygon gets its own fill string even
            // though the colour object is shared.
            this.svg.polygon(coordinates).setAttribute("fill", this.color.css());
        }

    }

    private static class Dimensions extends SvgChart.Dimensions {

        // Configuration values for surface chart.
        private static final Vector3 ROTATION_ANGLES = new Vector3(-5, -20, 0);
        private static final double CAMERA_HEIGHT    =  0.75;
        private static final double CAMERA_DISTANCE  =  2.5;
        private static final double CAMERA_PLANE     =  0.5;

        /**
         * Java runs these initialisers after super() returns but before the rest of the
         * constructor body, so the transform calls below can use them.
         */
        private final double cosx = Math.cos(Math.toRadians(ROTATION_ANGLES.x));
        private final double sinx = Math.sin(Math.toRadians(ROTATION_ANGLES.x));
        private final double cosy = Math.cos(Math.toRadians(ROTATION_ANGLES.y));
        private final double siny = Math.sin(Math.toRadians(ROTATION_ANGLES.y));
        private final double cosz = Math.cos(Math.toRadians(ROTATION_ANGLES.z));
        private final double sinz = Math.sin(Math.toRadians(ROTATION_ANGLES.z));

        private final Vector3 inputScale;
        private final double outputScale;
        private final double xOffset;
        private final double yOffset;

        public Dimensions(
                int width, int height,
                DataSource dataSource,
                boolean hasTitle,
                int legendHeight) {
            super(width, height, dataSource, hasTitle, true, true, legendHeight, 0,
                    chartWidth -> (int)(chartWidth * 0.70));
            // Calculate relative z size of grid
            double relativeDepth = ratio(dataSource.nseries - 1, dataSource.ncategories - 1) * this.categoryInterval;
            // Transform relative points
            double[] left  = transform(0, 0, 0);
            double[] right = transform(1, 0, relativeDepth);
            double[] front = transform(1, 0, 0);
            double[] back  = transform(0, 0, relativeDepth);
            double[] top   = transform(0, 1, relativeDepth);
            // Set scale from x distance
            this.outputScale = (this.chartRight - this.chartLeft) / (right[0] - left[0]);
            // Adjust so left and front are flush to chart left and bottom edges
            this.xOffset = this.chartLeft - (left[0] * this.outputScale);
            this.yOffset = this.chartBottom - (front[1] * this.outputScale);
            // Scale y so top and back are flush to top of chart
            double pixelheight = (back[1] * this.outputScale) + yOffset - this.chartTop;
            double relativeHeight = pixelheight / ((back[1] - top[1]) * this.outputScale);
            this.inputScale = new Vector3(1, relativeHeight, relativeDepth);
        }

        int[] transformAndScale(double x, double y, double z) {
            return transformAndScale(new Vector3(x, y, z));
        }

        int[] transformAndScale(Vector3 v) {
            // The point is scaled into box space, projected, converted to pixels, and rounded to
            // the nearest integer.
            double[] pos = transform(v.scale(this.inputScale));
            int x = (int)Math.round((pos[0] * this.outputScale) + this.xOffset);
            int y = (int)Math.round((pos[1] * this.outputScale) + this.yOffset);
            return new int[] { x, y };
        }

        double[] transform(Vector3 v) {
            return transform(v.x, v.y, v.z);
        }

        double[] transform(double x, double y, double z) {
            // Move origin to center, and flip y axis
            x -= 0.5;
            y = CAMERA_HEIGHT - y;
            // Rotate around the z, y and x axes in turn
            double a;
            a = (y * sinz) + (x * cosz);
            y = (y * cosz) - (x * sinz);
            x = a;
            a = (z * cosy) + (x * siny);
            x = (x * cosy) - (z * siny);
            z = a;
            a = (z * sinx) + (y * cosx);
            z = (z * cosx) - (y * sinx);
            y = a;
            // Project using camera pinhole model
            double scale = CAMERA_PLANE / (z + CAMERA_DISTANCE);
            x *= scale;
            y *= scale;
            return new double[] { x, y };
        }

    }

}
