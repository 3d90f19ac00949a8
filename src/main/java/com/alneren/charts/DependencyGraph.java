/*
 * Renders a dependency graph as an SVG document and can stream it to a servlet response. create
 * links one node per table, and the constructor sets a single box width for every node from the
 * measured names before splitting the nodes into clusters. toSvg sizes the canvas from the cluster
 * extents and writes the CSS. It then lays the clusters out left to right, drawing boxes and
 * arrows into the groups held by a GroupManager. Arrow markers are added last, because only then
 * is it known whether any double-headed arrow was drawn.
 */
package com.alneren.charts;

import com.alneren.TableManager;

import jakarta.servlet.ServletResponse;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DependencyGraph {
    private static final String ACCENT_COLOR = "#0063b1";
    private static final String LEFT_ICON_COLOR = "#888888";
    private static final String RIGHT_ICON_COLOR = ACCENT_COLOR;

    private static final String FONT_NAME = "Arial";
    private static final String ICON_FONT_NAME = "MDL";
    private static final int FONT_SIZE = 14;
    private static final int ICON_FONT_SIZE = 18;

    private static final int NODE_WIDTH = 120;
    private static final int NODE_HEIGHT = 35;
    private static final int NODE_PADDING = 10;
    /**
     * Icons are squares as tall as the box, so an icon covers the full height at one end.
     */
    private static final int ICON_SIZE = NODE_HEIGHT;

    private static final int CLUSTER_MARGIN = 30;

    /**
     * Created once and shared; each response still builds its own Transformer from it.
     */
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    /**
     * When true, notes are drawn under each box with their own CSS, and upward vertical arrows
     * stop further from their target.
     */
    private final boolean withNotes;
    /**
     * May be null; when set, it runs after all drawing with the defs builder and the shared node
     * width.
     */
    private final BiConsumer<SvgBuilder, Integer> postProcessor;
    /**
     * One width shared by every box, so the arrow clipping in ArrowBuilder can use a single size.
     */
    private final int nodeWidth;
    private final int nodeHeight;
    private final List<DependencyCluster> clusters;

    /**
     * The nodes array is indexed by sheetIndex, so the indexes must be unique and lie in 0 to size
     * minus 1. Every edge gets the AUTOMATIC type through the one-argument addDependency.
     */
    public static DependencyGraph create(List<TableManager> tables) {
        DependencyNode[] nodes = new DependencyNode[tables.size()];

        tables.forEach(table -> nodes[table.sheetIndex] = new DependencyNode(table.sheetName));
        // A second pass is needed so a dependency can point at any table, whatever its place in
        // the list.
        tables.forEach(table -> {
            DependencyNode node = nodes[table.sheetIndex];
            table.getResolvedDependencies().forEach(dependency -> node.addDependency(nodes[dependency.sheetIndex]));
        });
        return new DependencyGraph(nodes, false, null);
    }

    public DependencyGraph(DependencyNode[] nodes, boolean withNotes, BiConsumer<SvgBuilder, Integer> postProcessor) {
        this.withNotes = withNotes;
        this.postProcessor = postProcessor;
        // The width must be known before the clusters are built, because createFromNodes receives
        // it.
        this.nodeWidth = calculateNodeWidth(nodes);
        this.nodeHeight = NODE_HEIGHT;
        this.clusters =  DependencyCluster.createFromNodes(nodes, nodeWidth, nodeHeight);
    }

    public boolean isEmpty() {
        return clusters.isEmpty();
    }

    public void generateResponse(ServletResponse rsp) throws Exception {
        DOMSource domSource = new DOMSource(toSvg());
        // The content type is set before the output stream is fetched, and the stream is closed by
        // try-with-resources after the transform.
        rsp.setContentType("image/svg+xml");
        try (OutputStream stream = rsp.getOutputStream()) {
            StreamResult result = new StreamResult(stream);
            Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
            // Only the svg element is written, with no XML declaration in front of it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(domSource, result);
        }
    }

    public Document toSvg() throws Exception {
        // 1. Calculate total dimensions considering layout of clusters
        int combinedWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < clusters.size(); i++) {
            DependencyCluster cluster = clusters.get(i);
            combinedWidth += cluster.getWidth();
            maxHeight = Math.max(maxHeight, cluster.getHeight());
        }
        // One margin sits before each cluster and one after the last. For example, clusters 200
        // and 300 wide and 100 and 150 high give 500 + 30 * 3 = 590 by 150 + 60 = 210.
        int fullWidth = combinedWidth + CLUSTER_MARGIN * (clusters.size() + 1);
        int fullHeight = maxHeight + CLUSTER_MARGIN * 2;

        // 2. Prepare basic document and default styles
        int cx = CLUSTER_MARGIN, cy = CLUSTER_MARGIN;
        SvgBuilder svg = new SvgBuilder(fullWidth, fullHeight);
        // The defs builder is taken now but filled only at the end, once needDoubleArrow is known.
        SvgBuilder defs = svg.defs();
        addStylesToSvg(svg);

        // 3. Add white background where all elements then drawn
        svg.rect(0, 0, fullWidth, fullHeight)
                .fill("white");

        // 4. Initialize group manager which will contain all svg groups and switch between them as required
        GroupManager groups = new GroupManager(svg);

        // 5. Generate svg for all clusters
        for (int i = 0; i < clusters.size(); i++) {
            // Checked exceptions from addClusterToSvg are rethrown wrapped in RuntimeException.
            try {
                DependencyCluster cluster = clusters.get(i);
                addClusterToSvg(cluster, cx, cy, groups);
                // The next cluster starts after this one's width plus one margin; all clusters
                // share the same top edge.
                cx += cluster.getWidth() + CLUSTER_MARGIN;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // 6. Add markers at the end
        createArrowMarkers(defs, groups.needDoubleArrow);

        // Called only after the markers exist, so the post-processor can add further definitions
        // next to them.
        if (postProcessor != null) {
            postProcessor.accept(defs, nodeWidth);
        }

        return svg.getDocument();
    }

    private void addStylesToSvg(SvgBuilder svg) {
        CssBuilder css = new CssBuilder();
        css.add("g rect")
                .fill("white")
                .stroke("black");
        css.add("g text")
                .font(FONT_NAME, FONT_SIZE)
                .property("text-anchor", "middle");
        // Icon squares are painted in their side's colour, while their glyphs use the icon font in
        // white.
        css.add("g.l > rect")
                .fill(LEFT_ICON_COLOR)
                .stroke(LEFT_ICON_COLOR);
        css.add("g.r > rect")
                .fill(RIGHT_ICON_COLOR)
                .stroke(RIGHT_ICON_COLOR);
        css.add("g.l > text, g.r > text")
                .font(ICON_FONT_NAME, ICON_FONT_SIZE)
                .fill("white");
        // By default every arrow line ends in the single arrow marker; the repeat group sets its
        // own marker-end attribute to switch to arrow2.
        css.add("g.arrows")
                .stroke("black")
                .property("marker-end", "url(#arrow)");
        // With pointer-events set to none, text and icons let pointer events through to the box
        // rectangle underneath.
        css.add("g text, g.l, g.r")
                .property("pointer-events", "none");

        // A wide white stroke painted below the fill gives notes a halo, so they stay readable
        // where arrows cross them.
        if (withNotes) {
            css.add("text.l, text.r")
                    .font(FONT_NAME, 11)
                    .property("stroke-width", "6px")
                    .stroke("white")
                    .property("paint-order", "stroke");
            css.add("text.l")
                    .property("text-anchor", "start");
            css.add("text.r")
                    .property("text-anchor", "end");
        }
        svg.style(css.toString());
    }

    private void addClusterToSvg(DependencyCluster cluster, int cx, int cy, GroupManager g) throws ParserConfigurationException {
        // Layout must come first, because the drawing below reads the node positions and treats
        // them as box centres.
        cluster.layout(cx, cy);

        // Draw boxes
        cluster.forEachNode(node -> {
            int x = node.getX();
            int y = node.getY();
            int bx = x - nodeWidth / 2;
            int by = y - nodeHeight / 2;
            // Example with nodeWidth 120 and a node at (100, 50): bx = 40, by = 33, iconx = 57 and
            // icony = 33 + 17 + 10 = 60. The label baseline is 5 below the centre.
            int iconx = bx + ICON_SIZE / 2;
            int icony = by + ICON_SIZE / 2 + NODE_PADDING;
            int txtx = x;
            int txty = y + 5;
            // An icon value of 0 means no icon. The label centre moves half an icon away from each
            // icon present, so it stays centred in the remaining space.
            if (node.getLeftIcon() != 0) {
                txtx += ICON_SIZE / 2;
            }
            if (node.getRightIcon() != 0) {
                txtx -= ICON_SIZE / 2;
            }

            SvgBuilder box = g.getBoxGroup().group();
            node.getAttributes().forEach(box::setAttribute);
            if (withNotes) {
                // Notes sit 46 below the box top, which is 11 below its bottom edge, inset 4 from
                // each side; the l and r classes anchor them at start and end.
                int xoff = 4;
                int yoff = 46;
                box.text(bx + xoff, by + yoff, node.getLeftNote()).setAttribute("class", "l");
                box.text(bx + nodeWidth - xoff, by + yoff, node.getRightNote()).setAttribute("class", "r");
            }
            box.rect(bx, by, nodeWidth, nodeHeight);
            box.text(txtx, txty, node.getName());

            // Icon groups are added after the rectangle and label, so they paint over the box
            // ends.
            if (node.getLeftIcon() != 0) {
                SvgBuilder gl = box.group().setAttribute("class", "l");
                gl.rect(bx, by, ICON_SIZE, ICON_SIZE);
                gl.text(iconx, icony, String.valueOf(node.getLeftIcon()));
            }
            if (node.getRightIcon() != 0) {
                // For a width of 120, roff is 85, which puts the right icon flush with the right
                // edge.
                int roff = nodeWidth - ICON_SIZE;
                SvgBuilder gr = box.group().setAttribute("class", "r");
                gr.rect(bx + roff, by, ICON_SIZE, ICON_SIZE);
                gr.text(iconx + roff, icony, String.valueOf(node.getRightIcon()));
            }
        });

        // Draw arrows
        cluster.forEachNode(targetNode -> targetNode.forEachDependency((sourceNode, dependencyType) -> {
            // Each arrow runs from the dependency to the node that depends on it, in the group
            // that matches its type.
            ArrowBuilder a = new ArrowBuilder(sourceNode, targetNode);
            g.getArrowGroup(dependencyType)
                    .line(a.x1, a.y1, a.x2, a.y2);
        }));
    }

    /**
     * Trims a centre-to-centre segment so it starts just outside the source box and stops short of
     * the target box, leaving room for the arrowhead.
     */
    private class ArrowBuilder {
        public double x1, y1, x2, y2;
        private double ox, oy;

        public ArrowBuilder(DependencyNode source, DependencyNode target) {
            x1 = source.getX();
            y1 = source.getY();
            x2 = target.getX();
            y2 = target.getY();

            double dx = x2 - x1, dy = y2 - y1;
            // Clips against the box padded by 8. With 120 by 35 boxes, dx 200 and dy 100, the
            // ratio 2 is at most 128 / 43, so the offsets are oy = 21.5 and ox = 43.
            boolean vertical = initOffset(nodeWidth + 8, nodeHeight + 8, dx, dy);
            x1 += ox * Math.signum(dx);
            y1 += oy * Math.signum(dy);

            // An upward vertical arrow ends under its target, where the notes are drawn, so the
            // end offset is recomputed with 30 extra height. This overwrites ox and oy after the
            // start point has already been moved.
            if (withNotes && vertical && y1 > y2) {
                // if dependency is reversed, then increase height to avoid collision
                // example:
                // +---+    +---+
                // | 1 |    | 2 |
                // +---+    +---+
                //    \      / ^
                //     \    /  |
                //      +--+   |
                //      | 3 |--+
                //      +---+
                initOffset(nodeWidth, nodeHeight + 30, dx, dy);
            }

            // Adds 4 along the line's direction for the marker. In the example above this adds
            // about 3.58 to ox and 1.79 to oy.
            double a = Math.atan2(dy, dx);
            ox += Math.abs(4 * Math.cos(a));
            oy += Math.abs(4 * Math.sin(a));

            x2 -= ox * Math.signum(dx);
            y2 -= oy * Math.signum(dy);
        }

        /**
         * Sets ox and oy to the offset at which a line through the box centre meets the border. It
         * returns true when the line leaves through the top or bottom; when dy is 0 the ratio is
         * infinite, so the horizontal case applies with oy 0.
         */
        private boolean initOffset(int w, int h, double dx, double dy) {
            boolean vertical = Math.abs(dx / dy) <= 1.0 * w / h;
            if (vertical) {
                oy = h * 0.5;
                ox = oy * Math.abs(dx / dy);
            } else {
                ox = w * 0.5;
                oy = ox * Math.abs(dy / dx);
            }
            return vertical;
        }
    }

    /**
     * The double-headed marker is defined only when some DIRECT_REPEAT arrow was drawn. It is two
     * triangles side by side, 18 wide.
     */
    private static void createArrowMarkers(SvgBuilder defs, boolean needDoubleArrow) {
        SvgBuilder arrow = defs.marker("arrow", 10, 10, 4, 5, "userSpaceOnUse", "auto");
        arrow.polygon(0, 0, 10, 5, 0, 10).setAttribute("stroke-width", 0);
        if (needDoubleArrow) {
            SvgBuilder arrow2 = defs.marker("arrow2", 18, 10, 12, 5, "userSpaceOnUse", "auto");
            arrow2.polygon(0, 0, 10, 5, 0, 10).setAttribute("stroke-width", 0);
            arrow2.polygon(8, 0, 18, 5, 8, 10).setAttribute("stroke-width", 0);
        }
    }

    private static int calculateNodeWidth(DependencyNode[] nodes) {
        // The 1 by 1 image exists only to supply a Graphics2D for font metrics.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setFont(new Font(FONT_NAME, Font.PLAIN, FONT_SIZE));
            FontMetrics metrics = g.getFontMetrics();

            int maxWidth = NODE_WIDTH;

            for (DependencyNode node : nodes) {
                int width = metrics.stringWidth(node.getName());
                if (node.getLeftIcon() != 0) width += ICON_SIZE;
                if (node.getRightIcon() != 0) width += ICON_SIZE;
                // The width is the text plus any icons plus padding on both sides, and never less
                // than NODE_WIDTH. For example, a 130-wide name with one icon gives 130 + 35 + 20
                // = 185.
                maxWidth = Math.max(maxWidth, width + NODE_PADDING * 2);
            }

            return maxWidth;

        } finally {
            g.dispose();
        }
    }

    /** Groups used to switch between them when dependencies drawing to svg layer at the end */
    private static class GroupManager {
        /**
         * The arrow group is created before the box group, so all arrows paint beneath all boxes.
         */
        private final SvgBuilder arrowGroup;
        private final SvgBuilder boxGroup;
        /**
         * The per-type subgroups are created on first use, so types that never occur add no
         * element.
         */
        private SvgBuilder passiveGroup;
        private SvgBuilder directGroup;
        private SvgBuilder repeatGroup;
        /**
         * Read by toSvg after all clusters are drawn, to decide whether the arrow2 marker is
         * defined.
         */
        private boolean needDoubleArrow;

        public GroupManager(SvgBuilder svg) {
            arrowGroup = svg.group().setAttribute("class", "arrows");
            boxGroup = svg.group().setAttribute("class", "boxes");
        }

        public SvgBuilder getBoxGroup() {
            return boxGroup;
        }

        public SvgBuilder getArrowGroup(DependencyType type) {
            switch (type) {
                case PASSIVE:
                    if (passiveGroup == null) {
                        passiveGroup = arrowGroup.group()
                                .setAttribute("stroke-dasharray", "4,4");
                    }
                    return passiveGroup;
                case DIRECT:
                    if (directGroup == null) {
                        directGroup = arrowGroup.group()
                                .strokeWidth(4);
                    }
                    return directGroup;
                case DIRECT_REPEAT:
                    needDoubleArrow = true;
                    if (repeatGroup == null) {
                        repeatGroup = arrowGroup.group()
                                .strokeWidth(4)
                                .setAttribute("marker-end", "url(#arrow2)");
                    }
                    return repeatGroup;
                // AUTOMATIC arrows, and any other type, go straight into the plain arrow group.
                default:
                    return arrowGroup;
            }
        }
    }
}
