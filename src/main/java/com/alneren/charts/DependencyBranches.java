/*
 * Splits dependency nodes into primary nodes and side branches that feed into (incoming) or leave
 * from (outgoing) a primary joint node, then tracks the order range as branches are placed around
 * the primary nodes. create extracts a branch from each node, keeps the remaining nodes as primary
 * and builds the object. Branches can then be appended whole at either end with addToFront or
 * addToEnd. They can also be grouped by the order of their joint into BranchSets, which receive
 * spaced orders through assignSetOrder. firstOrder and lastOrder widen with each placement, and
 * nodes placed by addToFront or addToEnd join the primary list.
 */
package com.alneren.charts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class DependencyBranches {

    private final List<DependencyNode> primaryNodes;
    private final List<Branch> incoming;
    private final List<Branch> outgoing;

    private double firstOrder;
    private double lastOrder;

    public static DependencyBranches create(List<DependencyNode> nodes) {
        List<Branch> incoming = new ArrayList<>();
        List<Branch> outgoing = new ArrayList<>();

        for (DependencyNode node : nodes) {
            Branch incomingBranch = node.extractIncomingBranch();
            if (incomingBranch != null) {
                incoming.add(incomingBranch);
            }

            Branch outgoingBranch = node.extractOutgoingBranch();
            if (outgoingBranch != null) {
                outgoing.add(outgoingBranch);
            }
        }

        List<DependencyNode> primaryNodes = new ArrayList<>();
        for (DependencyNode node : nodes) {
            // Nodes that branch extraction marked as part of a branch are left out of the primary
            // list.
            if (!node.isInBranch()) {
                primaryNodes.add(node);
            }
        }

        // As a failsafe, if no nodes remain, revert to treating all nodes as primary
        if (primaryNodes.isEmpty()) {
            // Here the caller's own list becomes the primary list, so later addToFront and
            // addToEnd calls grow it.
            primaryNodes = nodes;
            primaryNodes.forEach(node -> node.removeFromBranch());
            incoming.clear();
            outgoing.clear();
        }

        return new DependencyBranches(primaryNodes, incoming, outgoing);
    }

    public DependencyBranches(List<DependencyNode> primaryNodes, List<Branch> incoming, List<Branch> outgoing) {
        this.primaryNodes = primaryNodes;
        this.incoming = incoming;
        this.outgoing = outgoing;

        this.firstOrder = 0.0;
        // Orders span 0..size-1 before any branch is placed; firstOrder and lastOrder then widen
        // outward.
        this.lastOrder = primaryNodes.size() - 1;
    }

    public boolean isPrimarilyLinear() {
        // True when no primary node has more than one dependency or more than one dependent, which
        // includes the case of no primary nodes.
        return primaryNodes.stream().allMatch(node -> node.dependencyCount() <= 1 && node.dependentCount() <= 1);
    }

    public double firstOrder() {
        return firstOrder;
    }

    public double lastOrder() {
        return lastOrder;
    }

    public int primarySize() {
        return primaryNodes.size();
    }

    public DependencyNode[] primaryNodeArray() {
        return primaryNodes.toArray(new DependencyNode[0]);
    }

    public DependencyNode terminatingNode() {
        // Returns the first terminator in list order, or null if there is none.
        for (int i = 0; i < primaryNodes.size(); i++) {
            DependencyNode node = primaryNodes.get(i);
            if (node.isTerminator()) {
                return node;
            }
        }

        return null;
    }

    public void forEachPrimaryNode(Consumer<DependencyNode> consumer) {
        primaryNodes.forEach(consumer);
    }

    public void forEachIncomingBranch(Consumer<Branch> consumer) {
        incoming.forEach(consumer);
    }

    public void forEachOutgoingBranch(Consumer<Branch> consumer) {
        outgoing.forEach(consumer);
    }

    public int maxIncomingLength(DependencyNode node) {
        // The longest incoming branch whose joint is this exact node, matched by identity; 0 when
        // there is none.
        return incoming.stream().filter(b -> b.joint() == node).mapToInt(Branch::size).max().orElse(0);
    }

    public int maxOutgoingLength(DependencyNode node) {
        return outgoing.stream().filter(b -> b.joint() == node).mapToInt(Branch::size).max().orElse(0);
    }

    public void addToFront(Branch branch) {
        // Branch nodes take the orders just below the old front, with the first node furthest out,
        // e.g. firstOrder 0 and size 3 give -3, -2, -1; the joint is not renumbered.
        firstOrder -= branch.size();
        branch.forEachNode((node, i) -> {
            node.setOrder((int) (firstOrder + i));
            primaryNodes.add(node);
        });

        incoming.remove(branch);
    }

    public void addToEnd(Branch branch) {
        // Mirrors addToFront beyond the end, with the first node furthest out, e.g. lastOrder 4
        // and size 2 give orders 6 and 5.
        lastOrder += branch.size();
        branch.forEachNode((node, i) -> {
            node.setOrder((int) (lastOrder - i));
            primaryNodes.add(node);
        });

        outgoing.remove(branch);
    }

    public BranchSet[] getIncomingBranchSets() {
        return BranchSet.createSets(primarySize(), incoming);
    }

    public BranchSet[] getOutgoingBranchSets() {
        return BranchSet.createSets(primarySize(), outgoing);
    }

    public double assignSetOrder(BranchSet branchSet, double order, int scale) {
        // Widens the tracked range to cover the set's first and last branch order.
        double endofSetOrder = branchSet.assignOrder(order, scale);

        firstOrder = Math.min(firstOrder, order);
        lastOrder = Math.max(lastOrder, endofSetOrder);

        return endofSetOrder;
    }

    public static class Branch {
        /**
         * Nodes from the outer end of the branch toward the joint, which is stored last.
         */
        private final List<DependencyNode> nodes = new ArrayList<>();
        /**
         * Set by BranchSet.assignOrder.
         */
        private double order;

        // The last node is the joint, which is not counted as part of the branch
        public int size() {
            return nodes.size() - 1;
        }

        public double getOrder() {
            return order;
        }

        public void add(DependencyNode node) {
            nodes.add(node);
        }

        public DependencyNode joint() {
            return nodes.get(nodes.size() - 1);
        }

        public void forEachNode(BiConsumer<DependencyNode, Integer> consumer) {
            // Skips the joint, so i runs from 0 to size()-1.
            for (int i = 0; i < size(); i++) {
                consumer.accept(nodes.get(i), i);
            }
        }
    }

    public static class BranchSet {
        private final List<Branch> branches = new ArrayList<>();
        /**
         * This set's index in createSets, which is the order of the primary joint its branches
         * share.
         */
        private final int jointOrder;

        public static BranchSet[] createSets(int setCount, List<Branch> branches) {
            BranchSet[] sets = new BranchSet[setCount];
            Arrays.setAll(sets, BranchSet::new);

            // Each branch goes to the set indexed by its joint's order, so every joint order must
            // lie in 0..setCount-1; indexes without branches get empty sets.
            branches.forEach(branch -> sets[branch.joint().getOrder()].add(branch));
            return sets;
        }

        public BranchSet(int jointOrder) {
            this.jointOrder = jointOrder;
        }

        public BranchSet append(BranchSet set2) {
            // Keeps this set's jointOrder, and the other set's branches follow this set's
            // branches.
            branches.addAll(set2.branches);
            return this;
        }

        public DependencyNode getJoint() {
            return (size() > 0) ? branches.get(0).joint() : null;
        }

        public double getJointOrder() {
            return jointOrder;
        }

        public int size() {
            return branches.size();
        }

        public int maxLength() {
            return branches.stream().mapToInt(branch -> branch.size()).max().orElse(0);
        }

        public void add(Branch branch) {
            this.branches.add(branch);
        }

        // Returns null when there is no single longest branch
        public Branch removeLongestBranch(boolean outgoing) {
            if (branches.isEmpty()) {
                return null;
            }

            BranchComparator comparator = new BranchComparator(outgoing);

            int longestIndex = 0;
            Branch longestBranch = branches.get(0);
            boolean longestUnique = true;

            // Tracks whether the current maximum has been tied: sizes [2, 3, 3] give null, while
            // [3, 3, 4] return the 4 because a strictly larger branch clears the tie.
            for (int index = 1; index < branches.size(); index++) {
                Branch branch = branches.get(index);
                int cmp = comparator.compare(branch, longestBranch);

                if (cmp > 0) {
                    longestIndex = index;
                    longestBranch = branch;
                    longestUnique = true;

                } else if (cmp == 0) {
                    longestUnique = false;
                }
            }

            if (!longestUnique) {
                return null;
            }

            return branches.remove(longestIndex);
        }

        public void forEach(BiConsumer<Branch, Integer> consumer) {
            for (int i = 0; i < branches.size(); i++) {
                consumer.accept(branches.get(i), i);
            }
        }

        public double assignOrder(double firstOrder, int scale) {
            forEach((branch, i) -> branch.order = firstOrder + i * scale);
            // Branches get firstOrder, firstOrder + scale, and so on in list order, and the last
            // of these is returned, e.g. three branches from 2 with scale 1 get 2, 3, 4 and return
            // 4.
            return firstOrder + (size() - 1) * scale;
        }

        private static class BranchComparator implements Comparator<Branch> {
            private final Function<DependencyNode, Character> primaryIcon;
            private final int jointSourceIndex;
            private final int jointTargetIndex;

            public BranchComparator(boolean outgoing) {
                // Outgoing branches are judged by the right icon and incoming ones by the left,
                // read from each branch's first node.
                this.primaryIcon = (outgoing) ? DependencyNode::getRightIcon : DependencyNode::getLeftIcon;
                // Picks the joint and its neighbour so the dependency type is read in the branch's
                // direction: for outgoing branches the joint is the source, and for incoming
                // branches the neighbour is.
                this.jointSourceIndex = (outgoing) ? 1 : 2;
                this.jointTargetIndex = (outgoing) ? 2 : 1;
            }

            @Override
            public int compare(Branch branch1, Branch branch2) {
                // Longer branches rank higher; ties go to a set icon (any char other than '\0'),
                // then to the higher DependencyType ordinal.
                int res = branch1.size() - branch2.size();
                if (res != 0) {
                    return res;
                }

                int icon1 = (primaryIcon.apply(branch1.nodes.get(0)) != '\0') ? 1 : 0;
                int icon2 = (primaryIcon.apply(branch2.nodes.get(0)) != '\0') ? 1 : 0;

                res = icon1 - icon2;
                if (res != 0) {
                    return res;
                }

                int type1 = getJointDependencyType(branch1.nodes).ordinal();
                int type2 = getJointDependencyType(branch2.nodes).ordinal();

                return type1 - type2;
            }

            private DependencyType getJointDependencyType(List<DependencyNode> nodes) {
                // Needs at least two nodes, that is, a branch of size 1 or more.
                DependencyNode source = nodes.get(nodes.size() - jointSourceIndex);
                DependencyNode target = nodes.get(nodes.size() - jointTargetIndex);

                return target.getDependencyType(source);
            }
        }
    }
}
