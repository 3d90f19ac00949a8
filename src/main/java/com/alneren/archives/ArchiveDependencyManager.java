/*
 * Collects archive references and gives each distinct one a stable index. Resolving then swaps
 * that list for the matching managers so callers can fetch them by index. resolve must run before
 * getResolved.
 */
package com.alneren.archives;

import com.alneren.TableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ArchiveDependencyManager {

    private final List<Object> dependentArchives = new ArrayList<>();
    private List<ArchiveManager> resolvedArchives;

    /**
     * After normalization, equal references share an index: adding A, B, A returns 0, 1, 0.
     */
    public int add(Object ref) {
        ref = TableManager.normalize(ref);
        int index = dependentArchives.indexOf(ref);
        if (index == -1) {
            index = dependentArchives.size();
            dependentArchives.add(ref);
        }
        return index;
    }

    public void resolve(Map<Object,ArchiveManager> archiveMap) {
        resolvedArchives = this.dependentArchives.stream()
            .map(ref -> archiveMap.get(ref))
            .collect(Collectors.toList());
    }

    /**
     * A reference with no entry in the map resolves to null and is reported here as not found.
     */
    public ArchiveManager getResolved(int refIndex, Object ref) {
        ArchiveManager resolvedArchive = this.resolvedArchives.get(refIndex);
        if (resolvedArchive == null)
            throw new RuntimeException(String.format("%s not found.", ref));
        return resolvedArchive;
    }
}
