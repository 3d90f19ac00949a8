/*
 * Concatenates several referenced tables into one. accept registers each ref with the dependency
 * manager and keeps the returned indexes in refIndexes, which is transient, so accept must run
 * before read. read first resolves every ref to merge the headers and sum the row counts. It then
 * writes the merged header and streams the rows of each ref in list order.
 */
package com.alneren.sources;

import com.alneren.ListUtils;
import com.alneren.TableCache;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class SourceCombine extends Source {

    public static final String id = "combine";

    public List<Object> refs;

    private transient int[] refIndexes;

    @DataBoundConstructor
    public SourceCombine(List<Object> refs) {
        this.refs = refs;
    }

    @DataBoundSetter
    public void setRefsAsString(String refsAsString) {
        refs = ListUtils.stringToList(refsAsString, false);
    }

    public String getRefsAsString() {
        return ListUtils.stringFromList(refs);
    }

    @Override
    public void accept(TableManager table) {
        TableDependencyManager dependencies = table.getDependencies();
        // Each index lines up with the ref at the same position in refs, and read relies on that
        // when it pairs refIndexes[i] with refs.get(i).
        refIndexes = refs.stream().mapToInt(ref -> dependencies.add(ref)).toArray();
    }

    @Override
    public void read(TableManager table) throws Exception {
        List<Object> header = new ArrayList<>();
        TableDependencyManager dependencies = table.getDependencies();
        int totalRowCount = 0;

        for (int i = 0; i < refIndexes.length; i++) {
            TableManager refTable = dependencies.getResolved(refIndexes[i], refs.get(i));
            // Refs without data add neither header columns nor rows to the progress count.
            if (refTable.hasData()) {
                // Combine header by appending new columns encountered
                refTable.verifyHasTableData();
                // Columns are matched by position, not by name: only columns past the current
                // header width are appended. For example, a first table with A,B and a second with
                // X,Y,Z gives header A,B,Z.
                refTable.columns().skip(header.size()).forEachOrdered(c -> header.add(c.name));
                totalRowCount += refTable.getTableCacheRowCount();
            }
        }

        table.addRow(header);
        // The progress count is the sum of each ref's cached row count and is set before any data
        // row is written.
        table.setProgressRowCount(totalRowCount);

        // Combine rows by concatenating ref tables
        for (int refIndex : refIndexes) {
            // Each ref's cache reader is closed by try-with-resources before the next one is
            // opened, so rows come out as all of the first ref, then all of the second, and so on.
            try (TableCache.Reader refTableReader = dependencies.getResolved(refIndex, null).getTableCache()) {
                refTableReader.forEachRow(table::addRow, false);
            }
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Combine Sheets";
        }
    }
}
