/*
 * Tracks pending changes to a file listing: names added, each with its attributes, and names
 * removed. Names are keyed by the string form of the Path. A later add or remove of the same name
 * cancels the earlier opposite call, so each name sits in at most one of the two collections.
 * contains tells whether the filter overrides a name. After startWithNothing, every name counts as
 * overridden.
 */
package com.alneren.resources;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class ResourceFilter {
    private final Map<String, EnumerableResource.Attributes> added = new HashMap<>();
    private final Set<String> removed = new HashSet<>();
    /**
     * Once set, this is never reset, so contains stays true for every name.
     */
    private boolean filterAll = false;

    public void startWithNothing() {
        filterAll = true;
    }

    /**
     * filterAll is ignored here, so a filter that only called startWithNothing still reports
     * itself as empty.
     */
    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty();
    }

    public void add(Path filename, EnumerableResource.Attributes attrs) {
        if (filename != null) {
            added.put(filename.toString(), attrs);
            removed.remove(filename.toString());
        }
    }

    public void remove(Path filename) {
        if (filename != null) {
            removed.add(filename.toString());
            added.remove(filename.toString());
        }
    }

    public boolean contains(String filename) {
        // Compares the exact string form of the name, as Path.toString gives it.
        return filterAll || removed.contains(filename) || added.containsKey(filename);
    }

    public void forEachAddition(BiConsumer<String, BasicFileAttributes> callback) {
        added.forEach(callback);
    }

    public void forEachAdditionMatching(String pattern, BiConsumer<String, BasicFileAttributes> callback) {
        if (!added.isEmpty()) {
            // The literal comparison comes first, so a name that contains glob characters, such as
            // "[x].txt", still matches a pattern equal to it. The matcher is built only when there
            // are additions, so a malformed glob throws only in that case.
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
            added.forEach((filename, attrs) -> {
                if (filename.equals(pattern) || matcher.matches(Path.of(filename))) {
                    callback.accept(filename, attrs);
                }
            });
        }
    }

    /**
     * Returns null for a null name, and for a name that is removed or was never added.
     */
    public EnumerableResource.Attributes getFileAttributes(Path filename) {
        if (filename != null) {
            return added.get(filename.toString());
        }
        return null;
    }
}
