/*
 * Executes SQL against tables held in a caller-supplied map of name to row lists. Each resolved
 * name appends the map's list, or null, to an index-ordered table list that reads and writes later
 * address by sheet number. A writer buffers rows and, on save, replaces the contents of that same
 * list object, so changes are visible through the shared map.
 */
package com.alneren.compiler;

import com.alneren.TableConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlExecutorInMemory extends SqlExecutor {

    protected final Map<Object, List<List<Object>>> tableMap;
    /**
     * Gets one entry per resolveSheet call, including null for unknown names, so sheet indexes
     * match the order of calls.
     */
    private final List<List<List<Object>>> tableList;

    public static SqlExecutor create(SqlExpression expr, Map<Object, List<List<Object>>> tableMap) throws IOException {
        SqlExecutor executor = new SqlExecutorInMemory(expr, tableMap);
        executor.resolveTargetSheets();
        return executor;
    }

    protected SqlExecutorInMemory(SqlExpression expr, Map<Object, List<List<Object>>> tableMap) throws IOException {
        super(expr);
        this.tableMap = tableMap;
        this.tableList = new ArrayList<>();
    }

    @Override
    protected SqlExecutor createWith(SqlExpression expr) throws IOException {
        return create(expr, tableMap);
    }

    @Override
    protected void readSheet(int sheet, TableConsumer writer) throws IOException {
        for (List<Object> srcValues : tableList.get(sheet)) {
            writer.accept(srcValues);
        }
    }

    @Override
    protected TableWriter writeSheet(int sheet, boolean persist) throws IOException {
        // The map's own list is captured now; save mutates this object in place rather than
        // putting a new list into the map.
        final List<List<Object>> tableRows = tableList.get(sheet);

        return new TableWriter() {
            private final List<List<Object>> tempRows = new ArrayList<>();

            @Override
            public void accept(List<Object> destValues) throws IOException {
                tempRows.add(destValues);
            }

            @Override
            public void save() throws IOException, InterruptedException {
                // Rows are only buffered until save, so a writer dropped before saving leaves the
                // table untouched; saving replaces the whole table, for example 3 old rows with 2
                // new ones leaves exactly 2.
                tableRows.clear();
                tableRows.addAll(tempRows);
            }
        };
    }

    @Override
    protected boolean resolveSheet(Object name) {
        List<List<Object>> tableRows = tableMap.get(name);
        tableList.add(tableRows);
        return tableRows != null;
    }
}
