/*
 * Sorts each output reference into archive or table dependencies using
 * ArchiveManager.isArchiveRef, then resolves both groups together. The calls must come in order:
 * add() while an output is being opened, resolve() with the name maps, then getResolved() with the
 * index that add() returned and the same reference.
 */
package com.alneren.output;

import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.archives.ArchiveDependencyManager;
import com.alneren.archives.ArchiveManager;

import java.util.Map;

public class OutputDependencyManager {
    private TableDependencyManager tableDependencies = new TableDependencyManager();
    private ArchiveDependencyManager archiveDependencies = new ArchiveDependencyManager();

    public TableDependencyManager getTableDependencies() {
        return tableDependencies;
    }

    /**
     * The index comes from whichever sub-manager took the reference, so table and archive indexes
     * can overlap. getResolved() must get the same ref so it looks in the same sub-manager.
     */
    public int add(Object ref) {
        if (ArchiveManager.isArchiveRef(ref)) {
            return archiveDependencies.add(ref);
        } else {
            return tableDependencies.add(ref);
        }
    }

    public void resolve(Map<Object, TableManager> tableMap, Map<Object, ArchiveManager> archiveMap) {
        tableDependencies.resolve(tableMap);
        archiveDependencies.resolve(archiveMap);
    }

    /**
     * The resolved table or archive is wrapped in a new OutputDependency on every call.
     */
    public OutputDependency getResolved(int refIndex, Object ref) {
        if (ArchiveManager.isArchiveRef(ref)) {
            ArchiveManager refArchive = archiveDependencies.getResolved(refIndex, ref);
            return OutputDependency.create(refArchive);
        } else {
            TableManager refTable = tableDependencies.getResolved(refIndex, ref);
            return OutputDependency.create(refTable);
        }
    }
}
