/*
 * A graph vertex that keeps its dependencies with one type per edge, the reverse links to its
 * dependents, and its drawing data: position, icons, notes and SVG attributes. addDependency keeps
 * the dependency and type lists in step and adds the back-link once. The flags are mutable state
 * shared with layout code. used marks nodes already gathered by getNodeCluster, and inBranch marks
 * nodes taken into chains, which the count queries then ignore. order and last feed the crossing
 * count.
 */
package com.alneren.charts;

import com.alneren.charts.DependencyBranches.Branch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class DependencyNode {
    private final String name;
    private final List<DependencyType> dependencyTypes;
    private final List<DependencyNode> dependencies;
    private final List<DependencyNode> dependents;
    private boolean used = false;
    private boolean inBranch = false;
    private int order = -1;
    private int last = -1;
    private int x = 0;
    private int y = 0;
    private char leftIcon;
    private char rightIcon;
    private String leftNote;
    private String rightNote;
    private Map<String, String> attributes;

    public DependencyNode(String name) {
        this.name = name;
        dependencyTypes = new ArrayList<>();
        dependencies = new ArrayList<>();
        dependents = new ArrayList<>();
    }

    /**
     * Neighbours already taken into a branch are not counted.
     */
    public long dependencyCount() {
        return dependencies.stream().filter(n -> !n.inBranch).count();
    }

    public long dependentCount() {
        return dependents.stream().filter(n -> !n.inBranch).count();
    }

    /**
     * True when every dependent is in a branch, including when the node has no dependents.
     */
    public boolean isTerminator() {
        return dependents.stream().noneMatch(n -> !n.inBranch);
    }

    public String getName() {
        return name;
    }

    public boolean isInBranch() {
        return inBranch;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setLeftIcon(char icon) {
        this.leftIcon = icon;
    }

    public char getLeftIcon() {
        return leftIcon;
    }

    public void setRightIcon(char icon) {
        this.rightIcon = icon;
    }

    public char getRightIcon() {
        return rightIcon;
    }

    public void setLeftNote(String note) {
        this.leftNote = note;
    }

    public String getLeftNote() {
        return leftNote;
    }

    public void setRightNote(String note) {
        this.rightNote = note;
    }

    public String getRightNote() {
        return rightNote;
    }

    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    public Map<String, String> getAttributes() {
        return attributes != null ? attributes : Collections.emptyMap();
    }

    /**
     * Depth-first gathering of the connected component, following both dependencies and
     * dependents. used is never reset here, so a later call on any gathered node returns false and
     * adds nothing.
     */
    public boolean getNodeCluster(List<DependencyNode> nodes) {
        if (used) return false;
        used = true;
        nodes.add(this);
        dependencies.forEach(connection -> connection.getNodeCluster(nodes));
        dependents.forEach(connection -> connection.getNodeCluster(nodes));
        return true;
    }

    /**
     * Example: A has no dependencies and one dependent B, B has one dependency and one dependent
     * C, and C has two dependents. The walk returns [A, B, C] and marks only A and B as in a
     * branch. The loop tests raw list sizes, not the branch-filtered counts.
     */
    public Branch extractIncomingBranch() {
        // 1: node does not have dependencies
        // 2: node has only one dependent
        // 3: traverse from dependent to dependent until one of these conditions are met:
        //    dependent has more than one dependent or more than one dependency
        if (inBranch || !dependencies.isEmpty() || dependents.size() != 1)
            return null;
        DependencyNode n = this;
        Branch branch = new Branch();
        do {
            branch.add(n);
            n.inBranch = true;
            n = n.dependents.get(0);
        } while (n.dependents.size() == 1 && n.dependencies.size() == 1 && !n.inBranch);
        // The stopping node is added but not marked, so it stays a normal node joining the chain
        // to the rest of the graph.
        branch.add(n);
        return branch;
    }

    /**
     * Mirrors extractIncomingBranch, starting from a node nothing depends on and walking along
     * dependencies.
     */
    public Branch extractOutgoingBranch() {
        // 1: node does not have dependents
        // 2: node has only one dependency
        // 3: traverse from dependency to dependency until one of these conditions are met:
        //    dependency has more than one dependent or more than one dependency
        if (inBranch || !dependents.isEmpty() || dependencies.size() != 1) return null;
        DependencyNode n = this;
        Branch chain = new Branch();
        do {
            chain.add(n);
            n.inBranch = true;
            n = n.dependencies.get(0);
        } while (n.dependents.size() == 1 && n.dependencies.size() == 1 && !n.inBranch);
        chain.add(n);
        return chain;
    }

    public void removeFromBranch() {
        inBranch = false;
    }

    public void addDependency(DependencyNode node) {
        addDependency(node, DependencyType.AUTOMATIC);
    }

    /**
     * Self-edges are ignored. A repeated edge keeps a single entry and upgrades its type, so
     * adding AUTOMATIC and then DIRECT leaves DIRECT.
     */
    public void addDependency(DependencyNode node, DependencyType type) {
        if (node == this) {
            return;
        }
        int index = dependencies.indexOf(node);
        if (index < 0) {
            dependencies.add(node);
            dependencyTypes.add(type);
            node.dependents.add(this);
        }
        else {
            DependencyType currentType = dependencyTypes.get(index);
            dependencyTypes.set(index, DependencyType.best(currentType, type));
        }
    }

    public void forEachDependency(Consumer<DependencyNode> consumer) {
        dependencies.forEach(consumer);
    }

    public void forEachDependency(BiConsumer<DependencyNode, DependencyType> consumer) {
        for (int i = 0; i < dependencies.size(); i++) {
            consumer.accept(dependencies.get(i), dependencyTypes.get(i));
        }
    }

    /**
     * Matches by identity; returns null when the node is not a dependency.
     */
    public DependencyType getDependencyType(DependencyNode dependency) {
        for (int i = 0; i < dependencies.size(); i++) {
            if (dependencies.get(i) == dependency) {
                return dependencyTypes.get(i);
            }
        }
        return null;
    }

    /**
     * The highest order among all neighbours, or 0 when there are none. It must run on every node
     * after the orders are set and before numberOfIntersections.
     */
    public void calculateLastConnection() {
        last = connectionStream().mapToInt(connection -> connection.order).max().orElse(0);
    }

    /**
     * Counts neighbours whose edge is crossed. For example, with this node at order 1 and a
     * neighbour at 3, a node at order 2 whose last is 5 counts that edge. Neighbours ordered below
     * this node never count.
     */
    public long numberOfIntersections(DependencyNode[] nodes) {
        return connectionStream()
                .mapToInt(connection -> connection.order)
                .filter(target -> intersects(order, target, nodes))
                .count();
    }

    private Stream<DependencyNode> connectionStream() {
        return Stream.concat(dependencies.stream(), dependents.stream());
    }

    private static boolean intersects(int source, int target, DependencyNode[] nodes) {
        for (DependencyNode n: nodes) {
            if (n.order > source && n.order < target && n.last > target) {
                return true;
            }
        }
        return false;
    }
}
