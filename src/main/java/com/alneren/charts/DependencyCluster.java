/*
 * Splits dependency nodes into connected groups and gives each group a layout that reports its own
 * width and height and then places its nodes by centre point. createFromNodes asks each node for
 * its group, gathers single-node groups into one stacked column, and sends larger groups to either
 * a vertical chain layout or an ellipse layout, depending on DependencyBranches. The chain and
 * ellipse layouts compute node orders in their constructors, so getWidth, getHeight and layout
 * only read values fixed at construction. The chain layout treats orders as row numbers. The
 * ellipse layout treats primary-node orders as positions around the ring and stores pixel offsets
 * from the ring centre as the orders of side branches.
 */
package com.alneren.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * A group of interconnected nodes, which act as a single unit when laying out the overall diagram.
 */
public abstract class DependencyCluster {

    /** Creates a cluster collection from the given nodes, with a particular size. */
    public static List<DependencyCluster> createFromNodes(DependencyNode[] nodes, int nodeWidth, int nodeHeight) {
        // Clusters are returned in the order the loop meets them, with the combined isolated
        // cluster, if any, last.
        var clusters = new ArrayList<DependencyCluster>();
        var isolatedNodes = new ArrayList<DependencyNode>();
        for (var node : nodes) {
            var clusterNodes = new ArrayList<DependencyNode>();
            // getNodeCluster fills clusterNodes, and its result decides whether anything is built;
            // a false result adds nothing for this node.
            if (node.getNodeCluster(clusterNodes)) {
                // A group of one node gets no DependencyBranches; it joins the shared isolated
                // list instead of getting a cluster of its own.
                if (clusterNodes.size() == 1) {
                    isolatedNodes.add(clusterNodes.get(0));
                } else {
                    var branches = DependencyBranches.create(clusterNodes);
                    // Groups that DependencyBranches calls primarily linear become a vertical
                    // chain with side branches; all others are arranged on an ellipse.
                    if (branches.isPrimarilyLinear()) {
                        clusters.add(new LinearCluster(clusterNodes, nodeWidth, nodeHeight, branches));
                    } else {
                        clusters.add(new CircularCluster(clusterNodes, nodeWidth, nodeHeight, branches));
                    }
                }
            }
        }
        // All single nodes share one column cluster, added only when at least one exists, so no
        // empty cluster is returned.
        if (!isolatedNodes.isEmpty()) {
            clusters.add(new IsolatedCluster(isolatedNodes, nodeWidth, nodeHeight));
        }
        return clusters;
    }

    /**
     * branches is null for the isolated column, whose methods never read it.
     */
    protected final List<DependencyNode> nodes;
    protected final int nodeWidth;
    protected final int nodeHeight;
    protected final DependencyBranches branches;

    protected DependencyCluster(List<DependencyNode> nodes, int nodeWidth, int nodeHeight, DependencyBranches branches) {
        this.nodes = nodes;
        this.nodeWidth = nodeWidth;
        this.nodeHeight = nodeHeight;
        this.branches = branches;
    }

    public void forEachNode(Consumer<DependencyNode> consumer) {
        for (var node : nodes) {
            consumer.accept(node);
        }
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Places nodes through setPosition using centre points, treating (x, y) as the top-left corner
     * of a box sized getWidth by getHeight.
     */
    public abstract void layout(int x, int y);

    /** A group of nodes with no interdependencies. */
    private static class IsolatedCluster extends DependencyCluster {

        /**
         * The same gap is used in getHeight and in layout, so the reported height matches the
         * placed nodes.
         */
        private static final int VGAP = 40;

        public IsolatedCluster(List<DependencyNode> nodes, int nodeWidth, int nodeHeight) {
            super(nodes, nodeWidth, nodeHeight, null);
        }

        @Override
        public int getWidth() {
            return nodeWidth;
        }

        @Override
        public int getHeight() {
            // Node heights plus one gap between each pair: 3 nodes of height 20 give 3 * 60 - 40 =
            // 140.
            return nodes.size() * (nodeHeight + VGAP) - VGAP;
        }

        @Override
        public void layout(int x, int y) {
            // setPosition takes a centre, so half a node is added to the box corner; node i sits i
            // rows of nodeHeight + VGAP below the first.
            int cx = x + nodeWidth / 2;
            int cy = y + nodeHeight / 2;
            for (var i = 0; i < nodes.size(); i++) {
                var node = nodes.get(i);
                var yoff = i * (nodeHeight + VGAP);
                node.setPosition(cx, cy + yoff);
            }
        }
    }

    /** A linear cluster consisting primarily of a linear chain of nodes. */
    private static class LinearCluster extends DependencyCluster {

        private static final int VGAP = 40;
        private static final int HGAP = 40;

        /**
         * Columns taken by incoming branches left of the main chain and outgoing branches right of
         * it, set by calculateOrder.
         */
        private int leftCount;
        private int rightCount;

        public LinearCluster(List<DependencyNode> nodes, int nodeWidth, int nodeHeight, DependencyBranches branches) {
            super(nodes, nodeWidth, nodeHeight, branches);
            // Orders and column counts are fixed here, before getWidth, getHeight or layout can
            // read them.
            calculateOrder();
        }

        @Override
        public int getWidth() {
            var widthCount = leftCount + rightCount + 1;
            // Columns plus the gaps between them: with nodeWidth 100, leftCount 2 and rightCount
            // 1, 4 * 140 - 40 = 520.
            return widthCount * (nodeWidth + HGAP) - HGAP;
        }

        @Override
        public int getHeight() {
            // Orders can be fractional once branch sets are centred on their joint, so the span is
            // taken in doubles: orders 1.5 to 6.5 give 6 rows, 6 * 60 - 40 = 320 with nodeHeight
            // 20.
            double heightCount = branches.lastOrder() - branches.firstOrder() + 1.0;
            return (int) (heightCount * (nodeHeight + VGAP) - VGAP);
        }

        @Override
        public void layout(int x, int y) {
            // The main chain column sits after leftCount columns of incoming branches.
            int cx = x + nodeWidth / 2 + leftCount * (nodeWidth + HGAP);
            int cy = y + nodeHeight / 2;
            branches.forEachPrimaryNode(node -> {
                // Subtracting firstOrder moves the smallest order to the top row of the box.
                var offset = node.getOrder() - branches.firstOrder();
                var yoff = (int) (offset * (nodeHeight + VGAP));
                node.setPosition(cx, cy + yoff);
            });
            branches.forEachIncomingBranch(branch -> {
                var len = branch.size();
                var offset = branch.getOrder() - branches.firstOrder();
                var yoffset = (int) (offset * (nodeHeight + VGAP));
                branch.forEachNode((node, index) -> {
                    // index - len is negative, so index 0 lands len columns left of the chain and
                    // index len - 1 lands in the adjacent column.
                    var xoffset = (index - len) * (nodeWidth + HGAP);
                    node.setPosition(cx + xoffset, cy + yoffset);
                });
            });
            branches.forEachOutgoingBranch(branch -> {
                var len = branch.size();
                var offset = branch.getOrder() - branches.firstOrder();
                var yoffset = (int) (offset * (nodeHeight + VGAP));
                branch.forEachNode((node, index) -> {
                    // Mirror of the incoming case: index 0 lands len columns right and index len -
                    // 1 in the column next to the chain.
                    var xoffset = (len - index) * (nodeWidth + HGAP);
                    node.setPosition(cx + xoffset, cy + yoffset);
                });
            });
        }

        private void calculateOrder() {
            var primaryLen = branches.primarySize();
            var primaryTerminator = branches.terminatingNode();
            // The terminating node takes the last order and each dependency reached from it one
            // less, so a plain chain of 5 nodes gets 4 down to 0.
            assignPrimaryOrder(primaryTerminator, primaryLen - 1);
            var incomingSets = branches.getIncomingBranchSets();
            var outgoingSets = branches.getOutgoingBranchSets();
            // The longest incoming branch of the first chain node is moved onto the front of the
            // chain and drawn in the main column; it is removed before assignBranchOrder, so it
            // does not count toward leftCount.
            var prefix = incomingSets[0].removeLongestBranch(false);
            if (prefix != null) {
                branches.addToFront(prefix);
            }
            // Likewise, the longest outgoing branch of the last chain node extends the chain at
            // its end instead of becoming a side branch.
            var suffix = outgoingSets[primaryLen - 1].removeLongestBranch(true);
            if (suffix != null) {
                branches.addToEnd(suffix);
            }
            // Each side returns its longest branch length, which getWidth and layout use as that
            // side's column count.
            leftCount = assignBranchOrder(incomingSets);
            rightCount = assignBranchOrder(outgoingSets);
        }

        /**
         * Recurses through dependencies, giving every node reached one order less than the node
         * that reached it.
         */
        private void assignPrimaryOrder(DependencyNode node, int order) {
            node.setOrder(order);
            node.forEachDependency(d -> assignPrimaryOrder(d, order - 1));
        }

        private int assignBranchOrder(DependencyBranches.BranchSet[] branchSets) {
            int maxLength = 0; // length of the longest branch in any of the sets
            double maxOrder = -99.0; // first order value not yet used by a previous set
            for (var branchSet : branchSets) {
                if (branchSet.size() > 0) {
                    // Centres the set's rows on its joint: a set of 4 on a joint at order 3 starts
                    // at 1.5 and covers 1.5 to 4.5.
                    double firstOrder = branchSet.getJointOrder() - (branchSet.size() - 1) / 2.0;
                    // Pushes the set below rows used by earlier sets; the initial -99 lets the
                    // first set keep its centred start.
                    firstOrder = Math.max(firstOrder, maxOrder);
                    maxOrder = branches.assignSetOrder(branchSet, firstOrder, 1) + 1;
                    maxLength = Math.max(maxLength, branchSet.maxLength());
                }
            }
            return maxLength;
        }
    }

    /** A cluster with a mixture of highly interdependent nodes. */
    private static class CircularCluster extends DependencyCluster {

        private static final int VGAP = 40;
        private static final int HGAP = 40;

        private final int horizontalRadius;
        private final int verticalRadius;
        private final int circleWidth;
        private final int circleHeight;
        private DependencyBranches.Branch prefixBranch;
        private DependencyBranches.Branch suffixBranch;
        private int prefixHeight;
        private int suffixHeight;

        private List<DependencyBranches.Branch> leftBranches = new ArrayList<>();
        private List<DependencyBranches.Branch> rightBranches = new ArrayList<>();
        private int[] leftDimensions = new int[] { 0, -9999 };
        private int[] rightDimensions = new int[] { 0, -9999 };

        public CircularCluster(List<DependencyNode> nodes, int nodeWidth, int nodeHeight, DependencyBranches branches) {
            super(nodes, nodeWidth, nodeHeight, branches);
            // 2 * sin(PI / n) is the distance between neighbours of n points spaced evenly on a
            // unit circle, so dividing the wanted spacing by it gives the radius: for n = 6 it is
            // 1.0, and nodeWidth 100 gives horizontalRadius 140.
            var arcAngle = Math.PI / branches.primarySize();
            var arcLength = Math.sin(arcAngle) * 2.0;
            horizontalRadius = (nodes.size() > 1 ? (int)((nodeWidth + HGAP) / arcLength) : 0);
            // Vertically, neighbours are spaced 3.5 node heights per unit of chord: nodeHeight 20
            // with n = 6 gives 70.
            verticalRadius = (nodes.size() > 1 ? (int)(1.75 * nodeHeight * 2 / arcLength) : 0);
            circleWidth = horizontalRadius * 2 + nodeWidth;
            circleHeight = verticalRadius * 2 + nodeHeight;
            calculateOrder();
        }

        @Override
        public int getWidth() {
            // Left and right branch widths are added on either side of the ellipse's bounding box.
            return circleWidth + leftDimensions[0] + rightDimensions[0];
        }

        @Override
        public int getHeight() {
            return circleHeight + prefixHeight + suffixHeight;
        }

        @Override
        public void layout(int x, int y) {
            // Centre of the ellipse, shifted right by the left branches' width and down by the
            // room reserved above it.
            int cx = x + circleWidth / 2 + leftDimensions[0];
            int cy = y + circleHeight / 2 + prefixHeight;
            branches.forEachPrimaryNode(node -> {
                // Order 0 maps to angle PI, where cos is -1, the top; rising orders move clockwise
                // on screen.
                var angle = nodeAngle(node);
                var nx = (int)(Math.sin(angle) * horizontalRadius + cx);
                var ny = (int)(Math.cos(angle) * verticalRadius + cy);
                node.setPosition(nx, ny);
            });
            if (prefixBranch != null) {
                // Centre row of the top of the ellipse; the prefix chain stacks above it in the
                // same column.
                var ybase = cy - circleHeight / 2 + nodeHeight / 2;
                prefixBranch.forEachNode((node, index) -> {
                    // Prefix nodes carry their position as order, so position 0 lands size rows
                    // above the top and the last node one row above it.
                    var offset = node.getOrder() - prefixBranch.size();
                    var yoff = (int)(offset * (nodeHeight + VGAP));
                    node.setPosition(cx, ybase + yoff);
                });
            }
            if (suffixBranch != null) {
                var ybase = cy + circleHeight / 2 - nodeHeight / 2;
                suffixBranch.forEachNode((node, index) -> {
                    // Suffix orders run from size down to 1, so the first suffix node is farthest
                    // below the bottom of the ellipse and the last is one row below it.
                    var offset = node.getOrder();
                    var yoff = (int)(offset * (nodeHeight + VGAP));
                    node.setPosition(cx, ybase + yoff);
                });
            }
            leftBranches.forEach(branch -> {
                var len = branch.size();
                // Branch orders hold pixel offsets from the ellipse centre, set by
                // assignBranchOrder. Index 0 starts len columns left of the ellipse box, and index
                // len - 1 ends one column left of the ellipse's leftmost point.
                var xbase = cx - circleWidth / 2 - len * (nodeWidth + HGAP);
                var rowY = cy + (int)branch.getOrder();
                branch.forEachNode((node, index) -> {
                    var xoff = index * (nodeWidth + HGAP) + nodeWidth / 2;
                    node.setPosition(xbase + xoff, rowY);
                });
            });
            rightBranches.forEach(branch -> {
                var len = branch.size();
                // Mirror of the left side: index 0 is farthest right, and index len - 1 is one
                // column right of the ellipse's rightmost point.
                var xbase = cx + circleWidth / 2 + len * (nodeWidth + HGAP);
                var rowY = cy + (int)branch.getOrder();
                branch.forEachNode((node, index) -> {
                    var xoff = index * (nodeWidth + HGAP) + nodeWidth / 2;
                    node.setPosition(xbase - xoff, rowY);
                });
            });
        }

        private void calculateOrder() {
            var orderCalculator = new OrderCalculator(branches);
            // The search sets the primary orders that nodeAngle and the per-position branch sets
            // below rely on.
            orderCalculator.tryAllPermutations();
            var incomingSets = branches.getIncomingBranchSets();
            var outgoingSets = branches.getOutgoingBranchSets();
            prefixBranch = incomingSets[0].removeLongestBranch(false);
            if (prefixBranch != null) {
                prefixBranch.forEachNode((node, position) -> node.setOrder(position));
                // One row per prefix node is reserved above the ellipse.
                prefixHeight = prefixBranch.size() * (nodeHeight + VGAP);
            }
            // n / 2 is the order at angle 0, the exact bottom, when n is even; for n = 5 it is 2,
            // just right of the bottom.
            var bottomIndex = branches.primarySize() / 2;
            suffixBranch = outgoingSets[bottomIndex].removeLongestBranch(true);   // take the suffix from the node at the bottom of the circle
            if (suffixBranch == null && branches.primarySize() % 2 != 0) {  // on an odd cycle the bottom lies between two nodes, so try the other one
                suffixBranch = outgoingSets[bottomIndex + 1].removeLongestBranch(true);  // remove the chain on the next node to the right
            }
            if (suffixBranch != null) {
                suffixBranch.forEachNode((node, position) -> node.setOrder(suffixBranch.size() - position));
                suffixHeight = suffixBranch.size() * (nodeHeight + VGAP);
            }
            // zip up the incoming and outgoing branch sets of nodes on the same side of the circle
            for (var i = 0; i <= bottomIndex; i++) {
                var incoming = incomingSets[i];
                var outgoing = outgoingSets[i];
                // Position 0 and an exact bottom split their sets, sending incoming to the left
                // and outgoing to the right. Other positions on the right send both sets right,
                // and their mirror n - i sends both left. For n = 6, 0 and 3 split, 1 and 2 go
                // right, and 5 and 4 go left. Running from top to bottom lets later sets on a side
                // be pushed below earlier ones.
                if (i == 0 || i == bottomIndex && branches.primarySize() % 2 == 0) {
                    assignLeftBranchOrder(incoming);
                    assignRightBranchOrder(outgoing);
                } else {
                    assignRightBranchOrder(incoming.append(outgoing));
                    var mirror = branches.primarySize() - i;
                    assignLeftBranchOrder(incomingSets[mirror].append(outgoingSets[mirror]));
                }
            }
            // Treating firstOrder as the highest branch offset from the centre, this is how far a
            // top branch row's upper edge rises above the ellipse box. With nodeHeight 20,
            // circleHeight 160 and firstOrder -200: 10 + 200 - 80 = 130. The larger of this and
            // the prefix height is kept.
            var branchPrefixHeight = (int)(nodeHeight / 2.0 - branches.firstOrder() - circleHeight / 2.0);
            var branchSuffixHeight = (int)(nodeHeight / 2.0 + branches.lastOrder() - circleHeight / 2.0);
            prefixHeight = Math.max(prefixHeight, branchPrefixHeight);
            suffixHeight = Math.max(suffixHeight, branchSuffixHeight);
        }

        private void assignLeftBranchOrder(DependencyBranches.BranchSet branchSet) {
            if (branchSet.size() > 0) {
                assignBranchOrder(branchSet, leftDimensions);
                branchSet.forEach((branch, index) -> leftBranches.add(branch));
            }
        }

        private void assignRightBranchOrder(DependencyBranches.BranchSet branchSet) {
            if (branchSet.size() > 0) {
                assignBranchOrder(branchSet, rightDimensions);
                branchSet.forEach((branch, index) -> rightBranches.add(branch));
            }
        }

        /**
         * dimensions holds the side's width in pixels and the last row offset used, so sets on one
         * side stack in call order without overlapping.
         */
        private void assignBranchOrder(DependencyBranches.BranchSet branchSet, int[] dimensions) {
            if (branchSet.size() > 0) {
                var maxWidth = dimensions[0];
                var maxHeight = dimensions[1];
                var combinedHeight = (branchSet.size() - 1) * (nodeHeight + VGAP);
                var combinedWidth = branchSet.maxLength() * (nodeWidth + HGAP);
                var jointAngle = nodeAngle(branchSet.getJoint());
                var jointY = (int)(Math.cos(jointAngle) * verticalRadius);
                // Centres the set on its joint's height: three branches with nodeHeight 20 around
                // a joint at offset 0 start at -60.
                var firstY = jointY - combinedHeight / 2;
                // Starts at least one row below the previous set on this side; the initial -9999
                // leaves the first set centred.
                firstY = Math.max(firstY, maxHeight + nodeHeight + VGAP);
                // The returned offset, the last row given, bounds the next set on this side.
                maxHeight = (int)branches.assignSetOrder(branchSet, firstY, nodeHeight + VGAP);
                maxWidth = Math.max(maxWidth, combinedWidth);
                dimensions[0] = maxWidth;
                dimensions[1] = maxHeight;
            }
        }

        /**
         * With n = 4, orders 0, 1, 2 and 3 give PI, PI / 2, 0 and -PI / 2, which are top, right,
         * bottom and left.
         */
        private double nodeAngle(DependencyNode node) {
            var i = node.getOrder();
            return Math.PI - i * Math.PI * 2 / branches.primarySize();
        }

        /**
         * Searches orderings of the primary nodes for the fewest intersections counted by the
         * nodes, breaking ties by the outgoing score of the node at the bottom.
         */
        private static class OrderCalculator {

            private final DependencyNode[] nodes;
            private final int bottomIndex;
            private final long[] incomingScores;
            private final long[] outgoingScores;
            private final int[] order;
            private int[] bestOrder;
            private long bestOutgoingScore = Long.MIN_VALUE;
            /**
             * Starting at the maximum makes the first full evaluation set bestOrder, so bestOrder
             * is filled before tryAllPermutations reads it.
             */
            private int leastIntersections = Integer.MAX_VALUE;

            public OrderCalculator(DependencyBranches branches) {
                nodes = branches.primaryNodeArray();
                // The position in order that becomes order n / 2, the bottom of the ellipse, after
                // tryAllPermutations shifts orders up by one.
                bottomIndex = Math.max(nodes.length / 2 - 1, 0);
                var bestIncomingIndex = 0;
                incomingScores = new long[nodes.length];
                outgoingScores = new long[nodes.length];
                for (var i = 0; i < nodes.length; i++) {
                    var node = nodes[i];
                    long dependencyCount = node.dependencyCount();
                    long dependentCount = node.dependentCount();
                    // Branch length is weighted by 100 against the connection-count difference:
                    // longest incoming branch 3 with 2 dependents and 1 dependency scores 301.
                    incomingScores[i] = branches.maxIncomingLength(node) * 100L + dependentCount - dependencyCount;
                    outgoingScores[i] = branches.maxOutgoingLength(node) * 100L + dependencyCount - dependentCount;
                    if (incomingScores[i] > incomingScores[bestIncomingIndex]) {
                        bestIncomingIndex = i;
                    }
                }
                // start with the node with the strongest incoming connections in the top position,
                // which the permutations keep fixed
                order = IntStream.range(0, nodes.length).toArray();
                // Swaps the best incoming node into the last position, which neither search moves;
                // strict > keeps the first of equal scores.
                order[bestIncomingIndex] = order.length - 1;
                order[order.length - 1] = bestIncomingIndex;
            }

            public void tryAllPermutations() {
                // the last position stays fixed; the number of permutations grows factorially,
                // so orders longer than 8 are searched with random shuffles instead
                if (order.length <= 8) {
                    tryAllPermutations(order.length - 1);
                }
                else {
                    tryRandomShuffles();
                }
                // Shifting by one gives the fixed last position order 0, the top, where the prefix
                // chain is taken.
                for (var i = 0; i < bestOrder.length; i++) {
                    nodes[bestOrder[i]].setOrder((i + 1) % bestOrder.length);
                }
            }

            // Heap's algorithm over the first count positions
            private boolean tryAllPermutations(int count) {
                // Each complete arrangement is scored, and a true result, meaning no
                // intersections, ends the search at once.
                if (count <= 1) {
                    return validateOrder();
                }
                var last = count - 1;
                for (var i = 0; i < last; i++) {
                    if (tryAllPermutations(count - 1)) {
                        return true;
                    }
                    // Even counts swap position i with the last and odd counts swap the first,
                    // which visits every arrangement of the first count positions once.
                    var swap = (count % 2 == 0 ? i : 0);
                    var temp = order[last];
                    order[last] = order[swap];
                    order[swap] = temp;
                }
                return tryAllPermutations(count - 1);
            }

            // shuffles all but the last position with a fixed seed, for a bounded number of attempts
            private boolean tryRandomShuffles() {
                // A fixed seed makes the chosen layout repeat between runs for the same input.
                var random = new Random(0);
                for (var iteration = 0; iteration < 5000; iteration++) {
                    if (validateOrder()) {
                        return true;
                    }
                    // Shuffles positions 0 to n - 2 and leaves n - 1 in place; the unshuffled
                    // starting order is tested before the first shuffle.
                    for (var last = order.length - 2; last > 0; last--) {
                        var swap = random.nextInt(last + 1);
                        var temp = order[last];
                        order[last] = order[swap];
                        order[swap] = temp;
                    }
                }
                return false;
            }

            public boolean validateOrder() {
                for (var i = 0; i < order.length; i++) {
                    // These are 0-based positions; the shift by one happens only after the search.
                    nodes[order[i]].setOrder(i);
                }
                for (var node : nodes) {
                    // Last connections are recomputed from the new orders before intersections are
                    // counted.
                    node.calculateLastConnection();
                }
                var intersections = 0;
                for (var node : nodes) {
                    intersections += node.numberOfIntersections(nodes);
                    // Stops as soon as the running total exceeds the best so far, since this order
                    // cannot win.
                    if (intersections > leastIntersections) {
                        return false;
                    }
                }
                var score = outgoingScores[order[bottomIndex]];
                // At this point intersections are not above the best. Fewer intersections always
                // win, while an equal count wins only with a higher bottom outgoing score, so an
                // exact tie keeps the earlier order.
                if (intersections < leastIntersections || score > bestOutgoingScore) {
                    bestOutgoingScore = score;
                    bestOrder = order.clone();
                }
                leastIntersections = intersections;
                // Zero intersections cannot be beaten, so a true result stops the search.
                return leastIntersections == 0;
            }
        }
    }
}
